/*
 * Drives the in-app update flow end to end through MainActivity via Page, with every https
 * java.net.URL connection answered by Portal from the ROUTES table. Each request is logged to SENT
 * together with its Cookie header, so tests can check what was asked and under which session.
 * Before each test, host loads two signed test APKs, attaches their jarsigner certificates to the
 * package info that Robolectric reports, gives the installed app the first APK's signer, and
 * registers that info for the download path. Each test then serves a policy JSON and an APK body,
 * works the menu and dialogs, and polls with until, which alternates real sleeps with idling the
 * main looper so that off-thread work and UI callbacks both advance.
 */
package com.melriza.ssr.mobile.update;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.melriza.ssr.mobile.Page.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.melriza.ssr.mobile.Page;
import com.melriza.ssr.mobile.R;
import com.melriza.ssr.mobile.TrustedUrl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 16 through MainActivity's own UpdateController. MainActivity builds it with the public
 * constructor (no ConnectionFactory), so it opens java.net.URL connections; the portal server is
 * played on the host's network layer, the JVM's URLStreamHandlerFactory hook (set once per JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    /**
     * The one release id appears in the policy JSON, the APK URL and the downloaded file's name.
     */
    static final String RELEASE = "0f8c2f6e-8d52-4a37-9b1e-3c2d1e0a9b7c";
    /**
     * Routes are matched as exact URL strings, so the APK URL must equal the downloadUrl the
     * policy carries.
     */
    static final String POLICY = TrustedUrl.ORIGIN + "/api/mobile/update", APK = POLICY + "/apk?release=" + RELEASE;
    /**
     * Each entry holds status, content type, body bytes and a latch, keyed by full URL; the
     * concurrent map lets the request thread and the test read and write it at the same time.
     */
    static final Map<String, Object[]> ROUTES = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list lets the request thread append while the test reads and compares it.
     */
    static final List<String> SENT = new CopyOnWriteArrayList<>();
    /**
     * A latch with count zero never blocks, so bodies served with it flow at once.
     */
    static final CountDownLatch OPEN = new CountDownLatch(0);

    static {
        try {
            // Only https gets the fake handler; returning null leaves other protocols to the JVM
            // defaults. A second setURLStreamHandlerFactory call throws an Error, which is
            // swallowed, and the factory that is already set still works because it reads only
            // static fields.
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) { return new Portal(u); }
            });
        } catch (Error alreadySet) { }
    }

    /** Answers ROUTES: status, type, body, and a latch that holds back the body's second half. */
    static final class Portal extends HttpURLConnection {
        /**
         * reply is set in getResponseCode, and getContentType and getInputStream read it, so they
         * depend on the response code being requested first.
         */
        Object[] reply;
        Portal(URL u) { super(u); }
        @Override public int getResponseCode() {
            // The log line is the URL, a space and the Cookie request header, which reads "null"
            // when none was set.
            SENT.add(url + " " + getRequestProperty("Cookie"));
            // An unknown URL gets 404, text/plain and an empty body that is never held back.
            reply = ROUTES.getOrDefault(url.toString(), new Object[] {404, "text/plain", new byte[0], OPEN});
            return (int) reply[0];
        }
        @Override public String getContentType() { return (String) reply[1]; }
        @Override public InputStream getInputStream() {
            // Integer division splits the body, so for 11 bytes the first 5 are available at once
            // and the other 6 wait on the latch.
            byte[] body = (byte[]) reply[2]; int half = body.length / 2;
            CountDownLatch gate = (CountDownLatch) reply[3];
            return new SequenceInputStream(new ByteArrayInputStream(body, 0, half),
                new ByteArrayInputStream(body, half, body.length - half) {
                    // Only the bulk read waits, and for at most 5 seconds, so a latch that is
                    // never released delays a test but does not hang it.
                    @Override public synchronized int read(byte[] to, int at, int n) {
                        try { gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
                        return super.read(to, at, n);
                    }
                });
        }
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
    }

    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    /**
     * The path where the app is expected to save the release: the cache dir's updates folder,
     * named after the release id.
     */
    String download = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/release-" + RELEASE + ".apk").getPath();
    byte[] apk, other;
    PackageInfo mine, theirs;
    /**
     * SHA-256 hex of the signer certificate from the latest archive call, which the policy JSON
     * sends as certificateSha256.
     */
    String cert;

    /**
     * The test APKs are real (aapt, jarsigner). Robolectric parses their package and version, but
     * cannot read a jarsigner (v1) signature, so the signer the JDK verifies is added to what the
     * host's package manager reports; the installed app gets the same certificate.
     */
    PackageInfo archive(String name, byte[] body) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), body);
        PackageInfo info = pm.getPackageArchiveInfo(file.getPath(), 0);
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            // A JarFile reports an entry's certificates only after the entry has been read to its
            // end, so the bytes are read and discarded.
            jar.getInputStream(entry).readAllBytes();
            byte[] der = entry.getCertificates()[0].getEncoded();
            info.signingInfo = new SigningInfo();
            // The shadow sets the signatures that Robolectric could not read from the v1-signed
            // archive.
            shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(der)});
            cert = sha(der);
        }
        return info;
    }

    @Before
    public void host() throws Exception {
        // The routes and the request log are static, so they are emptied before each test.
        ROUTES.clear(); SENT.clear();
        apk = getClass().getResourceAsStream("/update-30.apk").readAllBytes();
        other = getClass().getResourceAsStream("/other-30.apk").readAllBytes();
        mine = archive("update-30.apk", apk); theirs = archive("other-30.apk", other);
        // The installed app reports the same signer as update-30.apk, so the certificate check in
        // the good case matches.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signingInfo = mine.signingInfo;
        // The info the app gets when it parses the downloaded file; the bad-download test swaps it
        // for each case.
        shadowOf(pm).setPackageArchiveInfo(download, mine);
    }

    static String sha(byte[] data) throws Exception {
        // Uses the app's own hex encoder, so the digests in the policy have the format that the
        // app compares.
        return UpdatePackage.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * versionName is "0.1." plus code minus one, so code 30 yields "0.1.29", the version the
     * dialog shows; minimum, digest and bytes set the required floor and the expected APK hash and
     * length.
     */
    String policy(long code, long minimum, String digest, long bytes) {
        return "{\"schemaVersion\":1,\"enabled\":true,\"releaseId\":\"" + RELEASE + "\",\"revision\":1,"
            + "\"packageName\":\"com.melriza.ssr.mobile.debug\",\"versionCode\":" + code + ",\"versionName\":\"0.1."
            + (code - 1) + "\",\"minimumVersionCode\":" + minimum + ",\"apkSha256\":\"" + digest
            + "\",\"certificateSha256\":\"" + cert + "\",\"apkBytes\":" + bytes + ",\"downloadUrl\":\"" + APK
            + "\",\"notesEn\":\"Faster sync\",\"notesBn\":\"দ্রুত সিঙ্ক\"}";
    }

    static void serve(int status, String json) {
        // A policy reply is never held back.
        ROUTES.put(POLICY, new Object[] {status, "application/json", json.getBytes(StandardCharsets.UTF_8), OPEN});
    }

    static void serve(String json, Object body, CountDownLatch gate) {
        serve(200, json);
        ROUTES.put(APK, new Object[] {200, "application/vnd.android.package-archive", body, gate});
    }

    /**
     * Up to 250 rounds of a 20 ms sleep plus 100 ms of main-looper time; the closing assert fails
     * the test if the condition never becomes true.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The latest dialog Robolectric has seen, which may already be closed, hence the isShowing
     * check below.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static boolean showing(String title) {
        return dialog() != null && dialog().isShowing() && title.contentEquals(shadowOf(dialog()).getTitle());
    }

    static int verifyStepColor(AlertDialog card) {
        ArrayList<View> found = new ArrayList<>();
        // The text color of the first view containing "Verify" tells whether the verify step is
        // shown as active.
        card.getWindow().getDecorView().findViewsWithText(found, "Verify", View.FIND_VIEWS_WITH_TEXT);
        return ((TextView) found.get(0)).getCurrentTextColor();
    }

    @Test
    public void updateMenuDownloadsVerifiesAndInstallsAfterUnknownSourcesSettings() throws Exception {
        // A closed gate holds back the APK's second half so progress can be observed mid-download.
        CountDownLatch gate = new CountDownLatch(1);
        serve(policy(30, 0, sha(apk), apk.length), apk, gate);
        Page page = Page.start();
        CookieManager.getInstance().setCookie(TrustedUrl.ORIGIN, "sid=s1");
        page.load(TrustedUrl.HOME); // the automatic check after onPageFinished
        until(() -> showing("Update available"));
        // Later dismisses the prompt; menu item 5 then runs a manual check that shows it again.
        press(BUTTON_NEGATIVE); // Later
        page.menu(5);
        until(() -> showing("Update available"));
        // The message joins version name, English notes and a reminder, separated by blank lines.
        assertEquals("Version 0.1.29\n\nFaster sync\n\nSave your work before updating.", shadowOf(dialog()).getMessage().toString());

        // Update swaps in the progress card, which becomes the latest dialog.
        press(BUTTON_POSITIVE);
        AlertDialog card = dialog();
        TextView percent = card.findViewById(R.id.update_progress_percent);
        // The percent expected after the first half arrives: for a 10001-byte APK, 5000*100/10001
        // gives 49.
        int half = apk.length / 2 * 100 / apk.length;
        until(() -> percent.getText().toString().equals(half + "%"));
        // Byte counts show two decimals of megabytes, so a test APK this small reads as 0.00 on
        // both sides.
        assertEquals("0.00 MB of 0.00 MB", ((TextView) card.findViewById(R.id.update_progress_bytes)).getText().toString());
        assertEquals(page.activity.getColor(R.color.muted), verifyStepColor(card));
        gate.countDown();
        View install = card.findViewById(R.id.update_progress_install);
        until(() -> install.getVisibility() == View.VISIBLE);
        assertEquals(page.activity.getColor(R.color.accent), verifyStepColor(card));
        // The saved file holds exactly the served APK bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(download).toPath()));
        String asked = POLICY + " sid=s1";
        // Three policy requests come before the single APK request, and each carries the session
        // cookie.
        assertEquals(List.of(asked, asked, asked, APK + " sid=s1"), SENT);

        // Without permission to install packages, Install opens the unknown-sources settings for
        // this package.
        install.performClick();
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.melriza.ssr.mobile.debug", settings.getDataString());
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // After the permission is granted, pausing and resuming stands for returning from
        // settings, and the app then starts the installer.
        page.controller.pause().resume(); // back from the settings screen
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The APK is handed over through a content URI of the app's files authority, with a read
        // grant.
        assertEquals("content://com.melriza.ssr.mobile.debug.files/updates/release-" + RELEASE + ".apk", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void manualCheckNeedsTheSessionCookieAndSaysUpToDateOrFailed() throws Exception {
        // A disabled policy counts as up to date.
        serve(200, "{\"schemaVersion\":1,\"enabled\":false}");
        Page page = Page.start();
        // Without a session cookie, the manual check sends no request at all.
        page.menu(5);
        Page.idle();
        assertTrue(SENT.isEmpty());
        CookieManager.getInstance().setCookie(TrustedUrl.ORIGIN, "sid=s1");
        page.menu(5);
        until(() -> "The app is up to date.".equals(ShadowToast.getTextOfLatestToast()));
        // A 500 reply gives the failure toast.
        serve(500, "{}");
        page.menu(5);
        until(() -> "The update check failed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(qualifiers = "bn")
    public void requiredUpdateBlocksHomeAndCloseFinishes() throws Exception {
        // A minimum equal to the offered version makes the update required for the older installed
        // build.
        serve(policy(30, 30, sha(apk), apk.length), apk, OPEN);
        CookieManager.getInstance().setCookie(TrustedUrl.ORIGIN, "sid=s1");
        Page page = Page.start();
        until(() -> showing("Update required"));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("দ্রুত সিঙ্ক"));
        // The required prompt cannot be cancelled.
        assertFalse(shadowOf(dialog()).isCancelable());
        page.load(TrustedUrl.ORIGIN + "/mobile/reports");
        page.menu(1);
        // The menu action at index 1 loads nothing new while the required prompt is showing.
        assertEquals(TrustedUrl.ORIGIN + "/mobile/reports", shadowOf(page.web()).getLastLoadedUrl());
        // The close button finishes the activity.
        press(BUTTON_NEGATIVE);
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void badDownloadsShowRetryAndLeaveNoFileAnd401ClearsStoredPolicy() throws Exception {
        CookieManager.getInstance().setCookie(TrustedUrl.ORIGIN, "sid=s1");
        Page page = Page.start();
        // Each case holds the policy, the APK body served, and the package info reported for the
        // saved file.
        Object[][] cases = {
            {policy(30, 0, sha(apk), apk.length + 1), apk, mine}, // wrong length
            {policy(30, 0, sha(other), apk.length), apk, mine}, // wrong digest
            {policy(30, 0, sha(other), other.length), other, theirs}, // another package
            {policy(31, 0, sha(apk), apk.length), apk, mine}}; // older than the policy's version
        for (Object[] bad : cases) {
            serve((String) bad[0], bad[1], OPEN);
            shadowOf(pm).setPackageArchiveInfo(download, (PackageInfo) bad[2]);
            page.menu(5);
            until(() -> showing("Update available"));
            press(BUTTON_POSITIVE);
            TextView retry = dialog().findViewById(R.id.update_progress_install);
            until(() -> retry.getVisibility() == View.VISIBLE && "Retry".contentEquals(retry.getText()));
            // The last request was the APK, so the failure came from checking the download, not
            // from the policy request.
            assertEquals(APK + " sid=s1", SENT.get(SENT.size() - 1));
            // Every failure leaves the updates folder empty.
            assertEquals(0, new File(download).getParentFile().list().length);
        }
        // Earlier successful checks left a stored policy.
        SharedPreferences stored = page.activity.getSharedPreferences("app_update_policy", 0);
        assertFalse(stored.getAll().isEmpty());
        // A 401 reply empties the stored policy.
        serve(401, "{}");
        page.menu(5);
        until(() -> stored.getAll().isEmpty());
    }
}
