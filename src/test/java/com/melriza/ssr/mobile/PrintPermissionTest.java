/*
 * Drives the print-html bridge message and the WebChromeClient's media and location prompts
 * through a started MainActivity on the portal home. Two class-wide shadows stand in for the
 * system: Printer records each print job in a static list, and Renderer remembers the WebView that
 * last received HTML, so a test can report that document's load finished, which is when a job is
 * expected to appear. Media and the locate callback record the app's answers. systemAnswers plays
 * Android's runtime permission dialog by answering the activity-for-result that the app started.
 * Each test makes a request, presses the app's explanatory dialog, then checks what reached the
 * page.
 */
package com.melriza.ssr.mobile;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static com.melriza.ssr.mobile.Page.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.melriza.ssr.mobile.TransferTest.dialog;
import static com.melriza.ssr.mobile.TransferTest.message;
import static com.melriza.ssr.mobile.TransferTest.q;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintPermissionTest.Printer.class, PrintPermissionTest.Renderer.class})
public class PrintPermissionTest {
    /** The system print service: records each job's name and paper. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Holds a name and then a paper size for each job, so one job adds two entries; it is
         * static and shared across the class's tests, so each printing test clears it first.
         */
        static final List<Object> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            jobs.add(attributes.getMediaSize());
            return null;
        }
    }

    /** The renderer: keeps the WebView last given HTML. */
    @Implements(WebView.class)
    public static class Renderer extends ShadowWebView {
        /**
         * Static so the test body can reach the print WebView that the app builds itself; each
         * HTML load replaces it, so it holds only the latest.
         */
        static WebView document;
        @RealObject WebView real;

        @Implementation
        protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            // Keeps ShadowWebView's record of the load, which the first test reads through
            // getLastLoadDataWithBaseURL.
            super.loadDataWithBaseURL(base, data, mime, encoding, history);
            document = real;
        }
    }

    /** A page's media request, recording the app's answer. */
    static final class Media extends PermissionRequest {
        /**
         * answer stays null until the app calls grant or deny, so null means still pending and an
         * empty array means denied.
         */
        Uri origin;
        String[] resources, answer;

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return resources; }
        public void grant(String[] granted) { answer = granted; }
        public void deny() { answer = new String[0]; }
    }

    // Prefix of the extras under which Android's permission request intent carries the asked names
    // and the per-name results.
    static final String EXTRA = "android.content.pm.extra.REQUEST_PERMISSIONS_";

    // The trusted origin with a trailing slash, the form used here as a page's origin for both
    // media and location prompts.
    static final String ORIGIN = TrustedUrl.ORIGIN + "/";

    // JUnit builds a new instance for each test, so each test gets a freshly started activity
    // already on the portal home.
    private final Page page = Page.start().load(TrustedUrl.HOME);
    private final WebChromeClient chrome = page.web().getWebChromeClient();
    private final List<String> located = new ArrayList<>();

    private void print(String title, boolean landscape) {
        page.post(q("{'type':'print-html','html':'<p>Q1</p>','title':'" + title + "','landscape':" + landscape + "}"));
    }

    private void finishDocument() {
        WebView document = Renderer.document;
        document.getWebViewClient().onPageFinished(document, "https://ssr.reportsuite.example/");
    }

    // Hands the request straight to the app's chrome client; the caller inspects answer
    // afterwards, and it may still be null while a dialog waits.
    private Media media(String origin, String... resources) {
        Media request = new Media();
        request.origin = Uri.parse(origin);
        request.resources = resources;
        chrome.onPermissionRequest(request);
        return request;
    }

    private void locate(String origin) {
        // Each callback is recorded as origin followed by allow and retain, e.g. ORIGIN +
        // "truefalse" for allowed but not retained.
        chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> located.add(o + allow + retain));
    }

    /** Android's permission dialog: the user grants some of what was asked. */
    private String[] systemAnswers(String... granted) {
        // Precondition: the app has just started the permission request for result; the returned
        // names keep the app's order, not the order of granted.
        Intent asked = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(EXTRA + "NAMES");
        int[] results = new int[names.length];
        // 0 and -1 are PackageManager's granted and denied codes, set per asked name.
        for (int i = 0; i < results.length; i++) results[i] = List.of(granted).contains(names[i]) ? 0 : -1;
        // Also grants in the shadow application so that later permission checks agree with the
        // results delivered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        shadowOf(page.activity).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra(EXTRA + "NAMES", names).putExtra(EXTRA + "RESULTS", results));
        return names;
    }

    @Test
    public void printHtmlAsksThenPrintsLockedDownDocumentOnA4() {
        // Cleared because jobs is static and other tests in the class may have printed.
        Printer.jobs.clear();
        // The escaped tab and zero-width space in the title are expected to come out as "Q1
        // report" in the job name, and landscape true selects A4 landscape.
        print("Q1\\treport\\u200b", true);
        assertEquals("Print this document?", message());
        press(BUTTON_POSITIVE);
        // Set only once the positive button was pressed, which makes the app load the HTML into
        // its own WebView.
        WebView document = Renderer.document;
        // The document to print runs no script and loads nothing from the network, only the given
        // HTML.
        assertFalse(document.getSettings().getJavaScriptEnabled());
        assertTrue(document.getSettings().getBlockNetworkLoads());
        assertEquals("<p>Q1</p>", shadowOf(document).getLastLoadDataWithBaseURL().data);
        // No job is asserted before this point: printing follows the document's page finish.
        finishDocument();
        assertEquals(List.of("Q1 report", PrintAttributes.MediaSize.ISO_A4.asLandscape()), Printer.jobs);
    }

    @Test
    public void printRefusesSecondRequestOtherPagesAndEmptyHtml() {
        Printer.jobs.clear();
        // An empty title falls back to "SSR report", and landscape false gives portrait A4.
        print("", false);
        press(BUTTON_POSITIVE);
        // Asked while the first document has not finished, so it is refused with a toast and no
        // second dialog is pressed.
        print("again", false);
        assertEquals("Printing failed.", ShadowToast.getTextOfLatestToast());
        // Completes the first request, so jobs holds exactly one job, that is two entries.
        finishDocument();
        assertEquals(List.of("SSR report", PrintAttributes.MediaSize.ISO_A4.asPortrait()), Printer.jobs);
        // Printing is refused off the portal home and for a home message without html; each
        // refusal adds a toast, so with the "again" toast there are three, and still one job.
        page.load(TrustedUrl.ORIGIN + "/reports");
        print("x", false);
        page.load(TrustedUrl.HOME);
        page.post("{\"type\":\"print-html\"}");
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(2, Printer.jobs.size());
    }

    @Test
    public void mediaAndLocationExplainThenAnswerWhatAndroidGranted() {
        // Both capture resources from the trusted origin lead to one explanatory dialog that names
        // both devices.
        Media both = media(ORIGIN, RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        assertEquals("The portal wants to use the camera and microphone.", message());
        press(BUTTON_POSITIVE);
        // Android is asked for CAMERA then RECORD_AUDIO; since both were granted, the page gets
        // both capture resources back.
        assertArrayEquals(new String[] {CAMERA, RECORD_AUDIO}, systemAnswers(CAMERA, RECORD_AUDIO));
        assertArrayEquals(new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}, both.answer);

        locate(ORIGIN);
        assertEquals("The portal wants to use your location.", message());
        press(BUTTON_POSITIVE);
        // Location asks for fine and coarse together; granting only coarse still allows, recorded
        // as allow true and retain false.
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, systemAnswers(ACCESS_COARSE_LOCATION));
        assertEquals(List.of(ORIGIN + "truefalse"), located);
    }

    @Test
    public void webPermissionsDeniedWhenUntrustedRefusedOrLeft() {
        // Kept in its own variable because its answer is checked while its dialog is still open.
        Media mic = media(ORIGIN, RESOURCE_AUDIO_CAPTURE);
        // An untrusted host, an origin with a path, and a request that adds protected media id are
        // all expected to end denied.
        List<Media> denied = new ArrayList<>(List.of(mic, media("https://portal.example.evil/", RESOURCE_VIDEO_CAPTURE),
                media(TrustedUrl.ORIGIN + "/mobile", RESOURCE_AUDIO_CAPTURE),
                media(ORIGIN, RESOURCE_VIDEO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID)));
        assertNull(mic.answer);
        assertEquals("The portal wants to use the microphone.", message());
        press(BUTTON_POSITIVE);
        // Granting nothing makes the app deny the microphone request.
        systemAnswers();
        locate(ORIGIN);
        // Asked while the portal's location dialog is open; the untrusted origin is answered false
        // at once, which is why it heads the located list.
        locate("https://other.example/");
        // Refuses the portal's location prompt, which gives the second located entry.
        press(BUTTON_NEGATIVE);
        // Left pending: its dialog is shown and still unanswered when the page navigates away.
        denied.add(media(ORIGIN, RESOURCE_VIDEO_CAPTURE));
        assertNull(denied.get(4).answer);
        // Loading the login page answers the pending request with a deny; the request and location
        // prompt made after it are denied too, which gives six denied requests and the third
        // located entry.
        page.load(TrustedUrl.ORIGIN + "/login");
        denied.add(media(ORIGIN, RESOURCE_VIDEO_CAPTURE));
        locate(ORIGIN);
        for (Media request : denied) assertEquals(0, request.answer.length);
        assertEquals(List.of("https://other.example/falsefalse", ORIGIN + "falsefalse", ORIGIN + "falsefalse"), located);
    }
}
