/*
 * Fetches a release policy from the web origin using the WebView session cookie, keeps it in
 * shared preferences keyed by a hash of that cookie, and drives a dialog flow: an offer or
 * blocking dialog, a progress panel while a single worker thread downloads the APK, then
 * verification and a handoff to the system installer. Worker results are posted to the main-thread
 * handler and dropped unless `generation` still equals the epoch captured when the work started
 * and the cookie is unchanged. `download`, `clear` and `dispose` increment `generation`, which
 * makes in-flight work stale.
 */
package com.melriza.ssr.mobile.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melriza.ssr.mobile.BuildConfig;
import com.melriza.ssr.mobile.R;
import com.melriza.ssr.mobile.TrustedUrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Coordinates the WebView-cookie based update policy with native Android
 * download progress, checksum verification and the system package installer.
 */
public final class UpdateController {
    /**
     * When supplied through the package-private constructor, replaces the default connection setup
     * in connection(); the public constructor passes null.
     */
    interface ConnectionFactory { HttpURLConnection open(String url, String cookie) throws Exception; }
    /**
     * Marks a 401 or 403 response so callers clear session-bound state instead of treating it as
     * an ordinary failure.
     */
    private static final class AuthNeeded extends Exception {}
    /**
     * Ties a progress state to the attempt's epoch and cookie so flushProgress can reject it once
     * that attempt is stale.
     */
    private static final class ProgressDelivery {
        final UpdateProgressState state; final long epoch; final String cookie;
        ProgressDelivery(UpdateProgressState state, long epoch, String cookie) {
            this.state = state; this.epoch = epoch; this.cookie = cookie;
        }
    }

    private final Activity activity;
    private final ConnectionFactory factory;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds only the newest downloading state; each set overwrites the previous one.
     */
    private final AtomicReference<ProgressDelivery> pendingProgress = new AtomicReference<>();
    /**
     * True while a flushProgress call is posted, so at most one flush is pending at a time.
     */
    private final AtomicBoolean progressQueued = new AtomicBoolean();
    /**
     * Null means no trusted policy, in which case required() is false and show() does nothing.
     */
    private UpdatePolicy policy;
    private AlertDialog dialog;
    private UpdateProgressView progressView;
    /**
     * Epoch of the download attempt that owns progressView; stale attempts compare against it
     * before rendering or dismissing.
     */
    private long progressEpoch;
    private String observedCookie;
    /**
     * Identity of the release the user postponed; automatic checks do not re-offer that optional
     * release.
     */
    private String dismissed;
    private boolean checking, downloading, waitingPermission;
    /**
     * Time of the last started check in milliseconds; automatic checks within 60 seconds of it are
     * skipped, and clear() resets it to 0.
     */
    private long lastCheck;
    /**
     * Volatile because the worker reads it inside the copy loop to detect cancellation.
     */
    private volatile long generation;
    private volatile boolean disposed;
    private File verifiedFile;
    /**
     * install() proceeds only while this equals the current policy's identity.
     */
    private String fileIdentity;

    public UpdateController(Activity activity) { this(activity, null); }

    /**
     * Restores the saved policy only when the stored session hash equals the SHA-256 of the
     * current cookie; for example, after a sign-in with a new cookie the hashes differ and the
     * policy stays null. Any failure while parsing wipes the saved state through clear().
     */
    UpdateController(Activity activity, ConnectionFactory factory) {
        this.activity = activity; this.factory = factory;
        observedCookie = cookie();
        try {
            String raw = activity.getSharedPreferences("app_update_policy", Context.MODE_PRIVATE)
                .getString("policy", null);
            String owner = activity.getSharedPreferences("app_update_policy", Context.MODE_PRIVATE)
                .getString("session", "");
            if (raw != null && !observedCookie.isEmpty() && owner.equals(cookieHash(observedCookie))) {
                this.policy = parse(new JSONObject(raw));
            }
        } catch (Exception ignored) { clear(); }
    }

    public boolean required() {
        return policy != null && policy.required(BuildConfig.VERSION_CODE);
    }

    /**
     * Never returns null; yields an empty string when the origin has no cookie.
     */
    private String cookie() {
        String v = CookieManager.getInstance().getCookie(TrustedUrl.ORIGIN);
        return v == null ? "" : v;
    }

    /**
     * First finishes a return from the unknown-sources settings screen by installing or showing a
     * toast, then keeps a READY installer panel untouched; otherwise re-shows a blocking dialog
     * and runs a throttled check.
     */
    public void resume() {
        if (disposed) return;
        if (waitingPermission) {
            waitingPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) install();
            else error(R.string.update_install_permission);
        }
        // Keep a ready installer on screen instead of re-checking.
        if (verifiedFile != null && progressView != null && progressView.currentState() != null
            && progressView.currentState().stage == UpdateProgressState.Stage.READY) return;
        if (required() && !downloading && !waitingPermission) show();
        check(false);
    }

    /**
     * A manual check skips the 60-second throttle and reports "already current" or failure with a
     * toast; automatic checks stay silent. A missing or changed cookie first wipes all state, and
     * a missing cookie ends the check.
     */
    public void check(boolean manual) {
        if (disposed) return;
        String current = cookie();
        if (current.isEmpty() || (observedCookie != null && !observedCookie.equals(current))) {
            clear();
            observedCookie = current;
            if (current.isEmpty()) return;
        }
        observedCookie = current;
        // For example, an automatic check 30 seconds after the last one returns here, while a
        // manual one proceeds unless a check or download is already running.
        if (checking || downloading || (!manual && System.currentTimeMillis() - lastCheck < 60000)) return;
        lastCheck = System.currentTimeMillis(); checking = true;
        // Captured so a clear, a new download or a dispose during the request turns this result
        // stale.
        long epoch = generation;
        worker.execute(() -> {
            try {
                JSONObject body = readPolicy(current);
                UpdatePolicy next = parse(body);
                main.post(() -> {
                    checking = false;
                    if (!current(epoch, current)) return;
                    // A response whose revision is lower than the held policy's is ignored; a held
                    // revision 5 with a response of 4 keeps revision 5. A missing revision counts
                    // as 0.
                    if (policy != null && body.optLong("revision", 0) < policy.revision) {
                        if (required()) show(); return;
                    }
                    policy = next;
                    // Stores the raw body with only the cookie's digest, so the constructor can
                    // restore it for the same session; write failures are ignored.
                    try { activity.getSharedPreferences("app_update_policy", Context.MODE_PRIVATE).edit()
                        .putString("policy", body.toString()).putString("session", cookieHash(current)).apply(); }
                    catch (Exception ignored) {}
                    // Both branches close whatever dialog is open so the next one reflects the new
                    // policy; a disabled policy (parse returns null) lands here.
                    if (next == null || !next.available(BuildConfig.VERSION_CODE)) {
                        dismissDialog();
                        if (manual) error(R.string.update_current);
                    } else {
                        dismissDialog();
                        // Shown on a manual check, for a required update, or when the release
                        // differs from the one the user postponed.
                        if (manual || next.required(BuildConfig.VERSION_CODE) || !next.identity().equals(dismissed))
                            show();
                    }
                });
            } catch (AuthNeeded ignored) { main.post(() -> { checking = false; if (current(epoch, current)) clear(); }); }
            catch (Exception ignored) {
                // Covers network errors, non-JSON or oversized bodies and parse failures; an
                // already held required policy still blocks.
                main.post(() -> {
                    checking = false;
                    if (!current(epoch, current)) return;
                    // Never show a blocking screen until a trusted policy exists.
                    if (required()) show();
                    else if (manual) error(R.string.update_check_failed);
                });
            }
        });
    }

    private boolean current(long epoch, String expectedCookie) {
        return !disposed && generation == epoch && expectedCookie.equals(cookie());
    }

    /**
     * Lowercase hex SHA-256 of the cookie; only this digest is written to preferences.
     */
    private String cookieHash(String value) throws Exception {
        return UpdatePackage.hex(MessageDigest.getInstance("SHA-256")
            .digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Redirects are not followed, so a 3xx response is a non-200 status that both callers reject.
     */
    private HttpURLConnection connection(String url, String cookie) throws Exception {
        if (factory != null) return factory.open(url, cookie);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(15000); conn.setReadTimeout(30000);
        conn.setRequestProperty("Cookie", cookie);
        conn.setRequestProperty("Cache-Control", "no-store");
        conn.setRequestProperty("X-SSRG-App-Version", String.valueOf(BuildConfig.VERSION_CODE));
        return conn;
    }

    /**
     * Maps 401 or 403 to AuthNeeded and any other non-200 or non-JSON response to
     * IllegalArgumentException, and caps the body at 20,000 bytes. For example, with 18,500 bytes
     * read a further 2,048-byte chunk gives 20,548 and throws before it is written.
     */
    private JSONObject readPolicy(String cookie) throws Exception {
        HttpURLConnection conn = connection(TrustedUrl.ORIGIN + "/api/mobile/update", cookie);
        conn.setRequestProperty("Accept", "application/json");
        try {
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
                throw new AuthNeeded();
            if (status != HttpURLConnection.HTTP_OK || conn.getContentType() == null
                || !conn.getContentType().startsWith("application/json")) throw new IllegalArgumentException();
            try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048]; int n;
                while ((n = in.read(buffer)) != -1) {
                    if (out.size() + n > 20_000) throw new IllegalArgumentException();
                    out.write(buffer, 0, n);
                }
                return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            }
        } finally { conn.disconnect(); }
    }

    /**
     * Requires schemaVersion 1 and returns null when enabled is false; a missing required key
     * throws from the JSONObject getters. Notes come from notesBn when the device's first locale
     * is Bengali ("bn"), otherwise from notesEn, defaulting to empty.
     */
    public UpdatePolicy parse(JSONObject j) throws Exception {
        if (j.getInt("schemaVersion") != 1) throw new IllegalArgumentException();
        if (!j.getBoolean("enabled")) return null;
        String language = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return new UpdatePolicy(j.getString("releaseId"), j.getLong("revision"),
            j.getString("packageName"), j.getLong("versionCode"), j.getString("versionName"),
            j.getLong("minimumVersionCode"), j.getString("apkSha256"),
            j.getString("certificateSha256"), j.getLong("apkBytes"), j.getString("downloadUrl"),
            j.optString("bn".equals(language) ? "notesBn" : "notesEn", ""),
            activity.getPackageName(), UpdatePackage.signer(activity));
    }

    /**
     * Does nothing while a dialog is already showing. A required update gets a non-cancelable
     * dialog whose negative button finishes the activity; an optional one records the release as
     * postponed on "later" or cancel.
     */
    private void show() {
        if (disposed || policy == null || activity.isFinishing() || (dialog != null && dialog.isShowing()))
            return;
        // The displayed policy is captured so the callbacks record this release even if policy is
        // replaced later.
        boolean mandatory = required(); UpdatePolicy shown = policy;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(mandatory ? R.string.update_required : R.string.update_available)
            .setMessage(activity.getString(R.string.update_version, shown.versionName) + "\n\n"
                + shown.notes + "\n\n" + activity.getString(R.string.update_preserve_draft))
            .setPositiveButton(R.string.update_now, (d, w) -> download());
        if (mandatory) builder.setNegativeButton(R.string.update_close, (d, w) -> activity.finish());
        else builder.setNegativeButton(R.string.update_later, (d, w) -> dismissed = shown.identity());
        dialog = builder.create();
        dialog.setCancelable(!mandatory); dialog.setCanceledOnTouchOutside(!mandatory);
        dialog.setOnCancelListener(d -> dismissed = shown.identity());
        dialog.show();
    }

    /**
     * Incrementing generation makes any in-flight check result stale. The worker re-fetches the
     * policy and aborts unless the fresh release has the same identity and is still available,
     * then streams it to cache/updates/release-<releaseId>.apk.
     */
    private void download() {
        if (disposed || downloading || policy == null) return;
        UpdatePolicy requested = policy; String currentCookie = cookie();
        long epoch = ++generation; downloading = true;
        showProgress(requested, epoch);
        worker.execute(() -> {
            File part = null;
            try {
                UpdatePolicy fresh = parse(readPolicy(currentCookie));
                if (fresh == null || !fresh.identity().equals(requested.identity()) || !fresh.available(BuildConfig.VERSION_CODE))
                    throw new IllegalArgumentException("Release changed");
                File directory = new File(activity.getCacheDir(), "updates");
                if (!directory.exists() && !directory.mkdirs()) throw new IllegalArgumentException();
                part = new File(directory, "release-" + fresh.releaseId + ".apk");
                HttpURLConnection conn = connection(fresh.url, currentCookie);
                try {
                    int status = conn.getResponseCode();
                    if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
                        throw new AuthNeeded();
                    String mime = conn.getContentType();
                    if (status != HttpURLConnection.HTTP_OK || mime == null
                        || !mime.startsWith("application/vnd.android.package-archive"))
                        throw new IllegalArgumentException();
                    long advertised = conn.getContentLengthLong();
                    // A length of -1 means the server sent none and is allowed; any other value
                    // must equal the policy size.
                    if (advertised != -1 && advertised != fresh.bytes) throw new IllegalArgumentException();
                    progress(UpdateProgressState.downloading(0, fresh.bytes), epoch, currentCookie);
                    try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192]; long copied = 0; int n;
                        while ((n = in.read(buffer)) != -1) {
                            // Checked per chunk, so clear(), dispose() or a newer attempt stops
                            // the copy within one 8 KB buffer.
                            if (disposed || generation != epoch || Thread.currentThread().isInterrupted())
                                throw new InterruptedException("Update closed");
                            copied += n;
                            // Stops at the smaller of the policy size and MAX_APK_BYTES, before
                            // the extra bytes are written.
                            if (copied > fresh.bytes || copied > UpdatePolicy.MAX_APK_BYTES)
                                throw new IllegalArgumentException();
                            out.write(buffer, 0, n);
                            progress(UpdateProgressState.downloading(copied, fresh.bytes), epoch, currentCookie);
                        }
                        // Rejects a short body; a 1,000,000-byte policy whose stream ends at
                        // 999,000 bytes throws here.
                        if (copied != fresh.bytes) throw new IllegalArgumentException();
                    }
                } finally { conn.disconnect(); }
                progress(UpdateProgressState.verifying(fresh.bytes), epoch, currentCookie);
                UpdatePackage.verify(activity, part, fresh);
                File ready = part;
                main.post(() -> {
                    downloading = false;
                    // A stale attempt deletes its verified file and closes only its own panel.
                    if (!current(epoch, currentCookie)) { ready.delete(); dismissProgress(epoch); return; }
                    verifiedFile = ready; fileIdentity = fresh.identity();
                    if (progressView != null && progressEpoch == epoch)
                        progressView.render(UpdateProgressState.ready(fresh.bytes));
                });
            } catch (Exception e) {
                // Any failure, including cancellation, removes the partial file.
                if (part != null) part.delete();
                main.post(() -> {
                    downloading = false;
                    if (!current(epoch, currentCookie)) { dismissProgress(epoch); return; }
                    // An authorization failure wipes session state, which also closes the panel.
                    if (e instanceof AuthNeeded) { clear(); error(R.string.update_download_failed); return; }
                    // Leave the progress panel open so it can offer a retry.
                    if (progressView != null && progressEpoch == epoch) progressView.failure();
                    else { error(R.string.update_download_failed); if (required()) show(); }
                });
            }
        });
    }

    /**
     * Replaces any open dialog with a non-cancelable panel whose callbacks install, retry the
     * download or finish the activity.
     */
    private void showProgress(UpdatePolicy release, long epoch) {
        dismissDialog();
        progressEpoch = epoch;
        progressView = new UpdateProgressView(activity, release.versionName,
            this::install, this::download, () -> activity.finish());
        progressView.render(UpdateProgressState.preparing(release.bytes));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(progressView);
        dialog = new AlertDialog.Builder(activity).setView(scroll).create();
        dialog.setCancelable(false); dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int sideMargin = Math.round(40 * activity.getResources().getDisplayMetrics().density);
            int maximum = Math.round(420 * activity.getResources().getDisplayMetrics().density);
            // Width is min(420 dp, screen width − 40 dp); at density 2.0 on a 720 px screen that
            // is min(840, 640) = 640 px.
            dialog.getWindow().setLayout(Math.min(maximum,
                activity.getResources().getDisplayMetrics().widthPixels - sideMargin),
                android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Non-downloading states such as verifying are posted at once and clear any pending
     * downloading state so it cannot render after them. Downloading states are coalesced so at
     * most one render runs per 80 ms, always with the newest byte count.
     */
    private void progress(UpdateProgressState state, long epoch, String cookie) {
        if (state.stage != UpdateProgressState.Stage.DOWNLOADING) {
            pendingProgress.set(null);
            main.post(() -> {
                if (!current(epoch, cookie) || !downloading || progressView == null
                    || progressEpoch != epoch) return;
                progressView.render(state);
            });
            return;
        }
        pendingProgress.set(new ProgressDelivery(state, epoch, cookie));
        // Coalesce high-frequency transfer events without losing the final byte
        // count or flushing updates for a cancelled attempt.
        if (progressQueued.compareAndSet(false, true)) {
            main.postDelayed(this::flushProgress, 80);
        }
    }

    /**
     * Takes and clears the pending state before resetting the flag, so a state set after the take
     * is caught by the re-post check below.
     */
    private void flushProgress() {
        ProgressDelivery next = pendingProgress.getAndSet(null);
        progressQueued.set(false);
        if (next != null && current(next.epoch, next.cookie) && downloading
            && progressView != null && progressEpoch == next.epoch)
            progressView.render(next.state);
        // A newer attempt or close may have raced between the read and
        // acknowledgement. If it raced during processing, schedule its state
        // too; a newer epoch is still rejected by current(epoch, cookie).
        if (pendingProgress.get() != null && progressQueued.compareAndSet(false, true))
            main.postDelayed(this::flushProgress, 80);
    }

    /**
     * Closes the panel only if it belongs to the given attempt, so a stale attempt never closes a
     * newer one's panel.
     */
    private void dismissProgress(long epoch) {
        if (progressView != null && progressEpoch == epoch) dismissDialog();
    }

    UpdateProgressView progressForTests() { return progressView; }

    /**
     * Requires a verified file whose identity matches the current policy. Without install
     * permission it opens the unknown-sources settings and sets waitingPermission so resume()
     * retries. The file is verified again before the installer receives it.
     */
    private void install() {
        if (disposed || verifiedFile == null || policy == null || !policy.identity().equals(fileIdentity)) {
            if (required()) show(); return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            waitingPermission = true;
            try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()))); }
            catch (Exception e) { waitingPermission = false; error(R.string.update_install_permission); }
            return;
        }
        try {
            UpdatePackage.verify(activity, verifiedFile, policy);
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws and the install-failed toast is shown.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", verifiedFile);
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            error(R.string.update_install_failed); if (required()) show();
        }
    }

    private void error(int text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }
    /**
     * Also drops progressView, so later progress renders and epoch checks find no panel.
     */
    private void dismissDialog() { if (dialog != null) { dialog.dismiss(); dialog = null; } progressView = null; }

    /**
     * Incrementing generation cancels in-flight checks and downloads; the reset throttle lets the
     * next check run at once.
     */
    private void clear() {
        generation++; pendingProgress.set(null); policy = null; dismissed = null; fileIdentity = null; waitingPermission = false;
        activity.getSharedPreferences("app_update_policy", Context.MODE_PRIVATE).edit().clear().apply();
        dismissDialog();
        if (verifiedFile != null) { verifiedFile.delete(); verifiedFile = null; }
        lastCheck = 0;
    }

    /**
     * After this every public entry point returns early; shutdownNow interrupts the worker, and
     * the copy loop also sees disposed.
     */
    public void dispose() {
        disposed = true; generation++; pendingProgress.set(null); dismissDialog();
        if (verifiedFile != null) { verifiedFile.delete(); verifiedFile = null; }
        worker.shutdownNow();
    }
}
