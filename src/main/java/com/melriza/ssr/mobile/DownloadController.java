/*
 * Copies a file that a trusted WebView page offers into the app's cache and then lets the user
 * save, open or share it. A download is first confirmed in a dialog. begin then injects a script
 * carrying a JSON request, and the page answers with numbered start, chunk and finish messages.
 * message() passes each one to receive on a single disk thread, which writes it and posts an
 * acknowledgement back on the main thread. The active session is compared by identity, and
 * sessionEpoch by value, so that late callbacks from a cancelled transfer or an ended session do
 * nothing.
 */
package com.melriza.ssr.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DownloadController {
  /**
   * Request code for the document picker started by chooseSave; a result carrying this code is
   * handled by saveResult.
   */
  static final int SAVE_REQUEST = 802;
  private final Activity activity;
  private final String script;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread keeps chunk writes, cleanup and cache purges in submission order, so cleanup
   * never runs in the middle of a write.
   */
  private final ExecutorService disk = Executors.newSingleThreadExecutor();
  private final File cacheRoot;
  /**
   * Each dialog field is non-null only while that dialog exists; request refuses a new download
   * while confirmation or choices is set.
   */
  private AlertDialog confirmation, progress, choices;
  private Session active;
  private ReadyFile ready;
  /**
   * These two are volatile because the disk thread reads them to stop work after dispose or after
   * a session change.
   */
  private volatile boolean disposed;
  private volatile long sessionEpoch;
  /**
   * Holds the sessionEpoch from when the save picker opened; saveResult refuses the result if the
   * epoch has moved since.
   */
  private long saveEpoch;

  DownloadController(Activity activity, String script) {
    this.activity = activity;
    this.script = script;
    cacheRoot = new File(activity.getCacheDir(), "transfers");
    // Clears transfer directories left over from earlier runs, off the main thread.
    disk.execute(this::purgeCache);
  }

  void request(WebView webView, String url, String disposition, String mimeType, long length) {
    request(webView, url, disposition, mimeType, length, false);
  }

  void request(WebView webView, String url, String disposition, String mimeType, long length, boolean trustedName) {
    // A length of -1 (unknown) passes this check, because the real size is enforced chunk by chunk
    // in receive. Refused blob URLs are still released so the page can free them.
    if (disposed || !TrustedUrl.isTrusted(webView.getUrl()) || !TrustedUrl.isDownload(url)
        || TrustedUrl.isLogin(webView.getUrl()) || FilePolicy.isHtml(mimeType)
        || length > FilePolicy.MAX_BYTES) {
      toast(R.string.download_failed);
      releaseBlob(webView, url);
      return;
    }
    if (active != null || confirmation != null || choices != null) {
      toast(R.string.download_busy);
      releaseBlob(webView, url);
      return;
    }
    // With trustedName, the disposition string is used as the name directly; in both cases
    // FilePolicy.fileName sanitizes it.
    String fileName = FilePolicy.fileName(trustedName ? disposition
        : URLUtil.guessFileName(url, disposition, mimeType));
    // The page URL and epoch are captured here so the confirm button can detect navigation or a
    // session change while the dialog was open.
    String originalUrl = webView.getUrl();
    long epoch = sessionEpoch;
    confirmation = new AlertDialog.Builder(activity)
        .setTitle(R.string.download_title)
        .setMessage(activity.getString(R.string.download_body, fileName))
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.continue_action, (dialog, which) -> {
          // Only start if the page and session are still the ones the user confirmed on
          if (disposed || epoch != sessionEpoch || !originalUrl.equals(webView.getUrl())) {
            toast(R.string.session_changed);
          } else begin(webView, url, fileName);
        }).create();
    // The dismiss listener also runs after Continue, when begin has already made this url active;
    // the session then owns the blob and releases it later.
    confirmation.setOnDismissListener(dialog -> {
      confirmation = null;
      if (active == null || !url.equals(active.url)) releaseBlob(webView, url);
    });
    confirmation.show();
  }

  private void begin(WebView webView, String url, String fileName) {
    Session session = new Session(webView, fileName, url);
    active = session;
    progress = new AlertDialog.Builder(activity).setTitle(R.string.downloading)
        .setMessage(fileName).setNegativeButton(R.string.cancel, (dialog, which) -> cancel())
        .setOnCancelListener(dialog -> cancel()).create();
    progress.show();
    try {
      JSONObject request = new JSONObject().put("id", session.id).put("url", url)
          .put("maxBytes", FilePolicy.MAX_BYTES);
      // The placeholder is replaced with the JSON request, which gives the page the session id,
      // the source url and the byte limit.
      webView.evaluateJavascript(script.replace("__SSR_TRANSFER_REQUEST__", request.toString()), null);
      // Caps the whole transfer at 125 seconds; the identity check makes the timer harmless once
      // this session finishes or is replaced.
      main.postDelayed(() -> { if (active == session) fail(session); }, 125_000);
    } catch (Exception ignored) { fail(session); }
  }

  void message(JSONObject message, JavaScriptReplyProxy replyProxy) {
    Session session = active;
    // Messages for a different session id, or received when no session is active, are dropped
    // silently.
    if (disposed || session == null || !session.id.equals(message.optString("id"))) return;
    if ("failed".equals(message.optString("type"))) {
      fail(session);
      return;
    }
    // The page must wait for an acknowledgement before sending the next message
    if (session.awaitingIo) {
      fail(session);
      return;
    }
    // Set here and cleared on the main thread only after the acknowledgement is sent, so each
    // message must wait for the previous reply.
    session.awaitingIo = true;
    disk.execute(() -> receive(session, message, replyProxy));
  }

  private void receive(Session session, JSONObject message, JavaScriptReplyProxy replyProxy) {
    try {
      // The session may have been cancelled while this task waited in the disk queue.
      if (session.cancelled) return;
      int sequence = message.getInt("seq");
      // The sequence numbers must run 0, 1, 2 with no gaps; a first message with seq 1 fails
      // because nextSequence is 0.
      if (sequence != session.nextSequence++) throw new IOException("Sequence refused");
      boolean complete = false;
      switch (message.getString("type")) {
        case "start":
          if (session.output != null || sequence != 0) throw new IOException("Duplicate start");
          session.mime = FilePolicy.mime(message.optString("mime"));
          long declared = message.getLong("declared");
          if (FilePolicy.isHtml(session.mime) || declared < 0 || declared > FilePolicy.MAX_BYTES) {
            throw new IOException("Metadata refused");
          }
          File directory = new File(cacheRoot, session.id);
          // The directory name is a fresh UUID, so mkdirs returning false means the cache
          // directory could not be created.
          if (!directory.mkdirs()) {
            throw new IOException("Cache unavailable");
          }
          // Requires twice MAX_BYTES free: 2 × 26,214,400 = 52,428,800 bytes.
          if (cacheRoot.getUsableSpace() < FilePolicy.MAX_BYTES * 2L) {
            throw new IOException("Insufficient cache space");
          }
          session.file = new File(directory, session.name);
          if (!session.file.createNewFile()) {
            throw new IOException("File collision");
          }
          session.output = new FileOutputStream(session.file);
          break;
        case "chunk":
          if (session.output == null) throw new IOException("No transfer");
          // Each decoded chunk must hold 1 to CHUNK_BYTES bytes, and the running total may never
          // exceed MAX_BYTES, whatever size was declared at start.
          byte[] bytes = Base64.decode(message.getString("bytes"), Base64.DEFAULT);
          if (bytes.length == 0 || bytes.length > FilePolicy.CHUNK_BYTES
              || session.bytes + bytes.length > FilePolicy.MAX_BYTES) {
            throw new IOException("Chunk refused");
          }
          session.output.write(bytes);
          session.bytes += bytes.length;
          break;
        case "finish":
          // Finish succeeds only for a non-empty file whose written byte count equals the total
          // the page reports.
          if (session.output == null || session.bytes == 0 || session.bytes != message.getLong("total")) {
            throw new IOException("Incomplete file");
          }
          session.output.close();
          session.output = null;
          complete = true;
          break;
        default:
          throw new IOException("Message refused");
      }
      boolean finished = complete;
      main.post(() -> {
        // Skips the reply if this session was replaced, cancelled or disposed while the write was
        // queued.
        if (active != session || session.cancelled || disposed) return;
        session.awaitingIo = false;
        try {
          if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            fail(session);
            return;
          }
          // The acknowledgement echoes the sequence number, which lets the page send its next
          // message.
          replyProxy.postMessage(new JSONObject()
              .put("id", session.id).put("seq", sequence).put("ok", true).toString());
          if (!finished) return;
        } catch (Exception ignored) { fail(session); return; }
        // Reached only after finish: the session gives up ownership and its closed file becomes
        // the ready file.
        active = null;
        releaseBlob(session.web, session.url);
        dismissProgress();
        ready = new ReadyFile(session.file, session.mime);
        showActions(ready);
      });
    } catch (Exception ignored) {
      // The partial file is deleted right away on the disk thread, and fail then runs on the main
      // thread only if this session is still active.
      cleanup(session);
      main.post(() -> { if (active == session) fail(session); });
    }
  }

  private void showActions(ReadyFile file) {
    if (disposed || activity.isFinishing()) return;
    choices = new AlertDialog.Builder(activity).setTitle(R.string.download_ready)
        .setItems(new CharSequence[] {activity.getString(R.string.save_file), activity.getString(R.string.open_file), activity.getString(R.string.share_file)},
            (dialog, which) -> {
              // The ready file may have been replaced by a newer download, or deleted by a cache
              // purge, while this dialog was open.
              if (ready != file || !file.file.isFile()) {
                toast(R.string.session_changed);
                return;
              }
              // Item 0 is Save, item 1 is Open and item 2 is Share.
              if (which == 0) chooseSave(file);
              else openOrShare(file, which == 2);
            }).setNegativeButton(R.string.close, null).create();
    choices.setOnDismissListener(dialog -> choices = null);
    choices.show();
  }

  private void chooseSave(ReadyFile file) {
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType(file.mime)
        .putExtra(Intent.EXTRA_TITLE, file.file.getName());
    saveEpoch = sessionEpoch;
    try { activity.startActivityForResult(intent, SAVE_REQUEST); }
    catch (RuntimeException ignored) { toast(R.string.no_app); }
  }

  void saveResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK) return;
    ReadyFile file = ready;
    // Refuses the result if the session ended after the picker opened, or if UploadController
    // rejects the returned URI.
    if (file == null || saveEpoch != sessionEpoch || data == null
        || !UploadController.isExternalContentUri(activity, data.getData())) {
      toast(R.string.session_changed); return;
    }
    Uri destination = data.getData();
    long epoch = sessionEpoch;
    disk.execute(() -> {
      boolean success = false;
      try (FileInputStream input = new FileInputStream(file.file);
           OutputStream output = activity.getContentResolver().openOutputStream(destination, "wt")) {
        if (output == null || epoch != sessionEpoch) throw new IOException("Destination unavailable");
        byte[] buffer = new byte[32 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // Stops the copy between buffers once the controller is disposed or the session changes.
          if (disposed || epoch != sessionEpoch) throw new IOException("Session ended");
          output.write(buffer, 0, count);
        }
        output.flush();
        success = true;
      } catch (Exception ignored) {}
      boolean saved = success;
      main.post(() -> { if (!disposed) toast(saved ? R.string.file_saved : R.string.save_failed); });
    });
  }

  private void openOrShare(ReadyFile file, boolean share) {
    try {
      // Exposes the cached file through FileProvider under the authority APPLICATION_ID plus
      // ".files".
      Uri uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".files", file.file);
      Intent intent = new Intent(share ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
      if (share) intent.setType(file.mime).putExtra(Intent.EXTRA_STREAM, uri);
      else intent.setDataAndType(uri, file.mime);
      // The ClipData carries the URI so the read-permission grant reaches whichever app is picked
      // in the chooser.
      intent.setClipData(ClipData.newRawUri("SSR attachment", uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(Intent.createChooser(intent,
          activity.getString(share ? R.string.share_file : R.string.open_file)));
    } catch (RuntimeException ignored) { toast(R.string.no_app); }
  }

  /**
   * Navigation closes the confirmation and stops the transfer, but a finished file stays
   * available.
   */
  void onNavigation() {
    if (confirmation != null) confirmation.dismiss();
    cancel();
  }

  /**
   * Incrementing the epoch invalidates pending confirmations, acknowledgements and saves before
   * the ready file is dropped and the cache is purged.
   */
  void onSessionEnded() {
    sessionEpoch++;
    onNavigation();
    if (choices != null) choices.dismiss();
    ready = null;
    disk.execute(this::purgeCache);
  }

  /**
   * Clearing active first turns later fail calls and timeout callbacks into no-ops; calling this
   * when nothing is active only hides the progress dialog.
   */
  private void cancel() {
    Session session = active;
    active = null;
    dismissProgress();
    if (session == null) return;
    session.cancelled = true;
    releaseBlob(session.web, session.url);
    // The page is told to stop sending only while it is still a trusted URL.
    if (TrustedUrl.isTrusted(session.web.getUrl()))
      session.web.evaluateJavascript("window.dispatchEvent(new CustomEvent('ssr-cancel-download',{detail:" + JSONObject.quote(session.id) + "}))", null);
    disk.execute(() -> cleanup(session));
  }

  /**
   * Only blob: URLs are released, and only into a trusted page, by firing an event that the page
   * listens for.
   */
  private void releaseBlob(WebView webView, String objectUrl) {
    if (objectUrl != null && objectUrl.startsWith("blob:")
        && TrustedUrl.isTrusted(webView.getUrl())) {
      webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('ssr-native-release',{detail:"
          + JSONObject.quote(objectUrl) + "}))", null);
    }
  }

  private void fail(Session session) {
    if (active != session) return;
    cancel();
    if (!disposed) toast(R.string.download_failed);
  }

  /**
   * cancel runs before shutdown, so its cleanup task is still queued and executed.
   */
  void dispose() {
    disposed = true;
    if (confirmation != null) confirmation.dismiss();
    if (choices != null) choices.dismiss();
    cancel();
    disk.shutdown();
  }

  private void dismissProgress() { if (progress != null) { progress.dismiss(); progress = null; } }
  /**
   * The parent delete removes the per-session directory, which holds only this file.
   */
  private void cleanup(Session session) {
    try { if (session.output != null) session.output.close(); } catch (IOException ignored) {}
    session.output = null;
    if (session.file != null) { session.file.delete(); session.file.getParentFile().delete(); }
  }
  // Removes leftover per-transfer directories, which are named by UUID
  private void purgeCache() {
    File[] directories = cacheRoot.listFiles();
    if (directories == null) return;
    for (File directory : directories) {
      // Only names of 36 hex digits and dashes, the UUID string form used for session directories,
      // are touched.
      if (!directory.getName().matches("[0-9a-f-]{36}")) continue;
      File[] files = directory.listFiles();
      if (files != null) for (File file : files) if (file.isFile()) file.delete();
      directory.delete();
    }
  }
  private void toast(int resource) {
    if (!disposed) Toast.makeText(activity, resource, Toast.LENGTH_LONG).show();
  }

  /**
   * The disk thread writes output, file, mime, nextSequence and bytes, while awaitingIo is read
   * and written on the main thread.
   */
  private static final class Session {
    final String id = UUID.randomUUID().toString();
    final WebView web;
    final String name, url;
    FileOutputStream output;
    File file;
    String mime;
    int nextSequence;
    long bytes;
    boolean awaitingIo;
    volatile boolean cancelled;
    Session(WebView web, String name, String url) {
      this.web = web;
      this.name = name;
      this.url = url;
    }
  }
  private static final class ReadyFile {
    final File file;
    final String mime;
    ReadyFile(File file, String mime) { this.file = file; this.mime = mime; }
  }
}
