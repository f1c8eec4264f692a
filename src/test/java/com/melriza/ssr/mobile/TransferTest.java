package com.melriza.ssr.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /** Another app's document provider, on the files of the cache root. */
    public static class Docs extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Maps any URI to the cache file named by its last segment, so doc("saved.pdf") is written
         * to cache/saved.pdf; opening a name that does not exist for reading fails, and the
         * missing.pdf case relies on that.
         */
        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), u.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }

    static final String PDF = "application/pdf";

    /**
     * Each test starts on the portal home page, because the chooser refuses on the login page.
     */
    private final Page page = Page.start().load(TrustedUrl.HOME);
    private final WebView web = page.web();
    /**
     * The same directory Docs serves: inputs are seeded here and transfers land under
     * transfers/<id>.
     */
    private final File cache = page.activity.getCacheDir();
    /**
     * Every chooser callback value in call order; refused attempts add a null entry each.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    /**
     * Seeds the one-byte in.pdf and registers Docs as another package with its own uid under the
     * other.docs authority, so picks arrive as another app's documents.
     */
    public TransferTest() throws Exception {
        Files.write(new File(cache, "in.pdf").toPath(), new byte[] {1});
        ProviderInfo info = new ProviderInfo();
        info.authority = "other.docs";
        info.packageName = "com.other";
        info.name = "com.other.Docs";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = 4242;
        // Creating the provider with this info attaches it to the other.docs authority, and the
        // package manager entry makes that authority resolvable as a provider of com.other.
        Robolectric.buildContentProvider(Docs.class).create(info);
        shadowOf(page.activity.getPackageManager()).addOrUpdateProvider(info);
    }

    static Uri doc(String name) {
        return Uri.parse("content://other.docs/" + name);
    }

    /**
     * Lets JSON be written with single quotes; an apostrophe inside a value would become a quote
     * too.
     */
    static String q(String json) {
        return json.replace('\'', '"');
    }

    /**
     * Polls at most 500 times, sleeping 10 ms and draining the main looper each round, so it waits
     * about five seconds at most. On timeout it returns quietly, and the caller's next assertion
     * reports the failure.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Page.idle();
        }
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * onShowFileChooser must return true even when it refuses; the Intent it started is returned,
     * or null when no activity was started.
     */
    private Intent choose(int mode, String... accept) {
        assertTrue(web.getWebChromeClient().onShowFileChooser(web, answers::add, new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        var started = shadowOf(page.activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /**
     * Returns a result to the activity as RESULT_OK, the way the system does when a started
     * activity finishes.
     */
    private void pick(Intent picker, Intent result) {
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    private void ask(String name, String mime, long size) {
        page.post(q("{'type':'download-request','url':'https://portal.example/files/a','name':'" + name
                + "','mime':'" + mime + "','size':" + size + "}"));
    }

    /** Continue; returns the id given to the evaluated transfer script. */
    private String begin() throws Exception {
        Page.press(AlertDialog.BUTTON_POSITIVE);
        // Takes the object literal between 'const req = ' and ', shell' in the last evaluated
        // script; the lazy match stops at the first closing brace, so req can hold no nested
        // object.
        JSONObject request = new JSONObject(page.evaluated().replaceAll("(?s).*const req = (\\{.*?\\}), shell.*", "$1"));
        assertEquals(FilePolicy.MAX_BYTES, request.getLong("maxBytes"));
        return request.getString("id");
    }

    /** The transfer script posts a message, then waits for its ack or a toast. */
    private void send(String id, int seq, String type, String rest) throws InterruptedException {
        // Counting toasts before posting lets the wait also end on a failure toast, since a
        // refused step toasts instead of acking.
        int toasts = ShadowToast.shownToastCount();
        // For id "x" and seq 1 the expected reply is {"id":"x","seq":1,"ok":true}; replies are
        // compared as exact strings, so key order matters.
        String ack = q("{'id':'" + id + "','seq':" + seq + ",'ok':true}");
        JavaScriptReplyProxy reply = page.post(q("{'id':'" + id + "','seq':" + seq + ",'type':'" + type + "'," + rest + "}"));
        await(() -> reply.replies().contains(ack) || ShadowToast.shownToastCount() > toasts);
    }

    /**
     * A whole transfer: start declares data.length, one chunk carries all the bytes, and finish
     * claims total; the returned path is the transfer directory for that id.
     */
    private File stream(byte[] data, long total) throws Exception {
        String id = begin();
        send(id, 0, "start", "'mime':'application/pdf','declared':" + data.length);
        send(id, 1, "chunk", "'bytes':'" + Base64.encodeToString(data, Base64.NO_WRAP) + "'");
        send(id, 2, "finish", "'total':" + total);
        return new File(cache, "transfers/" + id);
    }

    /**
     * Item 0 (save) starts CREATE_DOCUMENT for a result. Items 1 and 2 (open and share) start an
     * activity whose EXTRA_INTENT holds the real target, and that target is returned.
     */
    private Intent readyThenPick(int item) {
        assertEquals("Download ready", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(item);
        Page.idle();
        return item == 0 ? shadowOf(page.activity).getNextStartedActivityForResult().intent
                : shadowOf(page.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void fileChooserHandsPickedDocumentToPage() {
        // A single ".pdf" accept becomes OPEN_DOCUMENT typed application/pdf.
        Intent picker = choose(FileChooserParams.MODE_OPEN, ".pdf");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        pick(picker, new Intent().setData(doc("in.pdf")));
        assertArrayEquals(new Uri[] {doc("in.pdf")}, answers.get(0));
    }

    @Test
    public void fileChooserAnswersNullToRefusedPicksAndModes() {
        Intent picker = choose(FileChooserParams.MODE_OPEN, "image/*, .PDF", "bad type");
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[] {"image/*", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Three refused picks follow: a URI of the app's own file provider, a missing document,
        // and two items where one was expected. Each one toasts, which gives the count of three.
        pick(picker, new Intent().setData(Uri.parse("content://com.melriza.ssr.mobile.debug.files/transfers/x")));
        pick(choose(FileChooserParams.MODE_OPEN), new Intent().setData(doc("missing.pdf")));
        Intent two = new Intent();
        two.setClipData(ClipData.newRawUri("", doc("in.pdf")));
        two.getClipData().addItem(new ClipData.Item(doc("in.pdf")));
        pick(choose(FileChooserParams.MODE_OPEN), two);
        assertEquals("The file is not available.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
        // No chooser starts on the login page or in save mode, yet each still answers null, which
        // makes five answers in all.
        page.load(TrustedUrl.ORIGIN + "/login");
        assertNull(choose(FileChooserParams.MODE_OPEN));
        page.load(TrustedUrl.HOME);
        assertNull(choose(FileChooserParams.MODE_SAVE));
        assertEquals(5, answers.size());
        for (Uri[] answer : answers) assertNull(answer);
    }

    @Test
    public void downloadStreamsIntoCacheThenSavesOpensShares() throws Exception {
        byte[] data = "%PDF-1.7 Q1".getBytes();
        // The name '../a?.pdf' comes out as '_a_.pdf' in the dialog, in the cache file and in the
        // save title.
        ask("../a?.pdf", PDF, data.length);
        assertEquals("Download _a_.pdf?", message());
        File dir = stream(data, data.length);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "_a_.pdf").toPath()));
        Intent save = readyThenPick(0);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("_a_.pdf", save.getStringExtra(Intent.EXTRA_TITLE));
        pick(save, new Intent().setData(doc("saved.pdf")));
        // The copy to the chosen document finishes asynchronously, so the test waits for the toast
        // before reading cache/saved.pdf.
        await(() -> "File saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(data, Files.readAllBytes(new File(cache, "saved.pdf").toPath()));

        // The same flow started by the WebView download listener, which takes the name from
        // Content-Disposition, then opened as item 1 and shared as item 2.
        for (int item = 1; item <= 2; item++) {
            shadowOf(web).getDownloadListener().onDownloadStart(TrustedUrl.ORIGIN + "/files/b", "agent",
                    "attachment; filename=\"b.pdf\"", PDF, data.length);
            assertEquals("Download b.pdf?", message());
            stream(data, data.length);
            Intent target = readyThenPick(item);
            Uri uri = item == 1 ? target.getData() : target.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            assertEquals(item == 1 ? Intent.ACTION_VIEW : Intent.ACTION_SEND, target.getAction());
            // Open and share both hand out a URI of the app's own debug file provider with read
            // permission, and reading it returns the streamed bytes.
            assertEquals("com.melriza.ssr.mobile.debug.files", uri.getAuthority());
            assertTrue((target.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertArrayEquals(data, page.activity.getContentResolver().openInputStream(uri).readAllBytes());
        }
    }

    @Test
    public void refusedRequestsAndBadTransfersFailAndRemovePartialFile() throws Exception {
        // text/html and a size one byte over MAX_BYTES are both refused at request time, with a
        // toast each.
        ask("a.html", "text/html; charset=utf-8", 10);
        ask("a.pdf", PDF, FilePolicy.MAX_BYTES + 1);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("The download failed.", ShadowToast.getTextOfLatestToast());
        ask("a.pdf", PDF, -1);
        // A second request while the first is still unconfirmed is refused; the first stays
        // pending for the next begin().
        ask("b.pdf", PDF, -1);
        assertEquals("Another download is in progress.", ShadowToast.getTextOfLatestToast());
        // Each case breaks one transfer: a chunk with seq 2 right after start, a start declaring
        // one byte over MAX_BYTES, and a chunk one byte over CHUNK_BYTES. A first column of "0"
        // marks the case that sends no start first.
        String[][] cases = {
            {"2", "chunk", "'bytes':'AQ=='"},
            {"0", "start", "'mime':'application/pdf','declared':" + (FilePolicy.MAX_BYTES + 1)},
            {"1", "chunk", "'bytes':'" + Base64.encodeToString(new byte[FilePolicy.CHUNK_BYTES + 1], Base64.NO_WRAP) + "'"},
        };
        // Three toasts so far: two for the refused requests and one for the busy refusal.
        int toasts = 3;
        for (String[] c : cases) {
            String id = begin();
            if (!c[0].equals("0")) send(id, 0, "start", "'mime':'application/pdf','declared':3");
            send(id, Integer.parseInt(c[0]), c[1], c[2]);
            assertEquals(++toasts, ShadowToast.shownToastCount());
            assertFalse(new File(cache, "transfers/" + id).exists());
            // Queues the request that the next begin() confirms.
            ask("a.pdf", PDF, -1);
        }
        // Sending 3 bytes but finishing with a total of 4 fails and removes the whole transfer
        // directory.
        File dir = stream(new byte[] {1, 2, 3}, 4);
        assertEquals("The download failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(dir.exists());

        ask("a.pdf", PDF, -1);
        String id = begin();
        send(id, 0, "start", "'mime':'application/pdf','declared':2");
        // Posts seq 1 and 2 directly, without waiting for an ack between them; the partial file is
        // then expected to be gone and two more toasts shown.
        for (int seq = 1; seq <= 2; seq++) {
            WebViewCompat.postFromPage(web, "ssrShell", TrustedUrl.ORIGIN, true, q("{'id':'" + id + "','seq':" + seq
                    + ",'type':'chunk','bytes':'AQ=='}"));
        }
        File partial = new File(cache, "transfers/" + id);
        await(() -> !partial.exists());
        assertFalse(partial.exists());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }
}
