/*
 * Prints caller-supplied HTML by loading it into a separate, locked-down WebView and passing that
 * view's print adapter to the system PrintManager. request checks the caller and shows a
 * confirmation dialog, whose positive button calls render. render's WebViewClient starts the print
 * job from onPageFinished. A generation counter serves as a ticket: callbacks compare their
 * captured copy in valid(), and invalidate() bumps it, so dialogs, timeouts and print callbacks
 * from an earlier attempt do nothing. Failures inside render call invalidate, then failed.
 */
package com.melriza.ssr.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

final class PrintController {
    private final Activity activity;
    /**
     * Main-thread handler carrying the render timeout; invalidate and onPageFinished clear all its
     * pending callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The off-screen view being printed, set by render and cleared by releaseDocument.
     */
    private WebView document;
    /**
     * Set once manager.print returns; the timeout treats null as the print dialog never being
     * reached.
     */
    private PrintJob job;
    private AlertDialog confirmation;
    /**
     * Bumped by invalidate; each attempt captures a copy as its ticket.
     */
    private long generation;
    private boolean disposed;

    PrintController(final Activity activity) {
        this.activity = activity;
    }

    void request(
        final WebView source,
        final String html,
        final String title,
        final boolean landscape) {
        // Refuses while a dialog or document is live, when TrustedUrl rejects the source page, or
        // when PrintPolicy rejects the HTML.
        if (disposed || confirmation != null || document != null
            || !TrustedUrl.isMobileFrontend(source.getUrl())
            || !PrintPolicy.document(html)) {
            failed();
            return;
        }
        // Ticket and URL are captured now, so a confirmation tapped after invalidate or after the
        // source navigated does nothing.
        final var ticket = generation;
        final var sourceUrl = source.getUrl();
        confirmation = new AlertDialog.Builder(activity)
            .setTitle(R.string.print_title)
            .setMessage(R.string.print_body)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.continue_action, (dialog, which) -> {
                if (valid(ticket) && sourceUrl.equals(source.getUrl())) {
                    render(html, PrintPolicy.title(title), ticket, landscape);
                }
            })
            .create();
        // Clears the slot on any dismissal, including cancel, so a later request can show a
        // dialog.
        confirmation.setOnDismissListener(dialog -> confirmation = null);
        confirmation.show();
    }

    private void render(
        final String html,
        final String title,
        final long ticket,
        final boolean landscape) {
        final var view = new WebView(activity);
        document = view;
        final var settings = view.getSettings();
        // Script, storage, file and content access are off and network loads blocked, so only the
        // HTML and allowed data URLs can appear.
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBlockNetworkLoads(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        view.setWebViewClient(new WebViewClient() {
            private boolean ready;

            @Override
            public boolean shouldOverrideUrlLoading(
                final WebView web,
                final WebResourceRequest request) {
                // Swallows every navigation, so the view stays on the loaded document.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                final WebView web,
                final WebResourceRequest request) {
                // Allowed data URLs load; any other subresource gets an empty text/plain body
                // instead of being fetched.
                return PrintPolicy.resource(request.getUrl().toString())
                    ? null
                    : new WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onReceivedSslError(
                final WebView web,
                final SslErrorHandler handler,
                final SslError error) {
                handler.cancel();
                // Every SSL, load or HTTP error, or a renderer crash, aborts the whole attempt.
                invalidate();
                failed();
            }

            @Override
            public void onReceivedError(
                final WebView web,
                final WebResourceRequest request,
                final WebResourceError error) {
                invalidate();
                failed();
            }

            @Override
            public void onReceivedHttpError(
                final WebView web,
                final WebResourceRequest request,
                final WebResourceResponse error) {
                invalidate();
                failed();
            }

            @Override
            public boolean onRenderProcessGone(
                final WebView web,
                final RenderProcessGoneDetail detail) {
                invalidate();
                failed();
                // True reports the crash as handled, so the app process is not killed; invalidate
                // destroys the dead view.
                return true;
            }

            @Override
            public void onPageFinished(final WebView web, final String url) {
                // onPageFinished can fire more than once; ready limits printing to the first, and
                // the other checks drop callbacks from a replaced view or stale ticket.
                if (ready || document != web || !valid(ticket)) {
                    return;
                }
                ready = true;
                // Removes the 30-second timeout now that printing has started.
                main.removeCallbacksAndMessages(null);
                final var manager =
                    (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (manager == null) {
                    invalidate();
                    failed();
                    return;
                }
                // The view's adapter does the layout and writing; the wrapper below adds ticket
                // checks around it.
                final var delegate = web.createPrintDocumentAdapter(title);
                try {
                    job = manager.print(title, new PrintDocumentAdapter() {
                        @Override
                        public void onStart() {
                            delegate.onStart();
                        }

                        @Override
                        public void onLayout(
                            final PrintAttributes oldAttributes,
                            final PrintAttributes newAttributes,
                            final CancellationSignal signal,
                            final LayoutResultCallback callback,
                            final Bundle extras) {
                            // After invalidation, layout and write report cancelled instead of
                            // using a destroyed view.
                            if (!valid(ticket)) {
                                callback.onLayoutCancelled();
                                return;
                            }
                            delegate.onLayout(oldAttributes, newAttributes, signal, callback, extras);
                        }

                        @Override
                        public void onWrite(
                            final PageRange[] pages,
                            final ParcelFileDescriptor destination,
                            final CancellationSignal signal,
                            final WriteResultCallback callback) {
                            if (!valid(ticket)) {
                                callback.onWriteCancelled();
                                return;
                            }
                            delegate.onWrite(pages, destination, signal, callback);
                        }

                        @Override
                        public void onFinish() {
                            delegate.onFinish();
                            // Posted to the main thread, and released only if this view is still
                            // current, so a newer document survives.
                            main.post(() -> {
                                if (document == web) {
                                    releaseDocument();
                                }
                            });
                        }
                    }, new PrintAttributes.Builder()
                        .setMediaSize(landscape
                            ? PrintAttributes.MediaSize.ISO_A4.asLandscape()
                            : PrintAttributes.MediaSize.ISO_A4.asPortrait())
                        .build());
                } catch (final RuntimeException ignored) {
                    // A runtime failure from print is handled like any other failure.
                    invalidate();
                    failed();
                }
            }
        });
        // Give up if the document has not reached the print dialog in time.
        main.postDelayed(() -> {
            // Fires 30 000 ms after render unless cleared; job still null means printing never
            // started.
            if (valid(ticket) && document == view && job == null) {
                invalidate();
                failed();
            }
        }, 30_000L);
        // The https base URL is only for resolving relative URLs, since network loads are blocked.
        view.loadDataWithBaseURL(
            "https://ssr.reportsuite.example/",
            html,
            "text/html",
            "UTF-8",
            null);
    }

    /**
     * A ticket is stale after dispose, after any later invalidate, or while the activity is
     * finishing.
     */
    private boolean valid(final long ticket) {
        return !disposed && ticket == generation && !activity.isFinishing();
    }

    /**
     * Runs in any state, tearing down the dialog, pending timeout, unfinished job and print view.
     */
    void invalidate() {
        generation++;
        main.removeCallbacksAndMessages(null);
        if (confirmation != null) {
            confirmation.dismiss();
        }
        // Jobs that already ended are left alone.
        if (job != null && !job.isCompleted() && !job.isCancelled() && !job.isFailed()) {
            job.cancel();
        }
        releaseDocument();
    }

    private void releaseDocument() {
        job = null;
        if (document != null) {
            final var old = document;
            // Cleared before destroy, so document == web checks already see the view as gone.
            document = null;
            old.stopLoading();
            old.destroy();
        }
    }

    /**
     * Afterwards every ticket is stale and failed shows no toast.
     */
    void dispose() {
        disposed = true;
        invalidate();
    }

    private void failed() {
        if (!disposed) {
            Toast.makeText(activity, R.string.print_failed, Toast.LENGTH_LONG).show();
        }
    }
}
