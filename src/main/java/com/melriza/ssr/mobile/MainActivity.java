/*
 * Hosts one WebView shell for the trusted site and connects it to native controllers for uploads,
 * downloads, printing, push, web permissions and updates. createWebView applies restrictive
 * settings and injects a document-start guard script. It also registers a message listener that
 * turns page events into printing, download, draft-state and menu actions. PageClient's lifecycle
 * callbacks drive the shared flags dirty, failed, shellReady and loginDocument and the startup
 * status panel. Timeouts, load errors, TLS errors and renderer loss all end in a retry panel after
 * pending native work is cancelled. Navigations that could discard a draft go through guarded,
 * which may ask first and then opens a five-second window that onJsBeforeUnload honours.
 */
package com.melriza.ssr.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.melriza.ssr.mobile.push.PushController;
import com.melriza.ssr.mobile.update.UpdateController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private View root;
    private ProgressBar progress;
    private View statusPanel;
    private TextView statusTitle;
    private TextView statusBody;
    private Button retry;
    private WebView web;
    private PushController push;
    private UploadController uploads;
    private DownloadController downloads;
    private PrintController printing;
    private WebPermissionController webPermissions;
    private UpdateController updates;
    private String guardScript;
    /**
     * Set only by a "dirty" message from the page. Cleared on every main-view page start, on
     * retry, on renderer loss and when the user confirms in guarded.
     */
    private boolean dirty;
    /**
     * Set by failPage and cleared by onPageStarted. While it is true, the message listener,
     * progress updates, commit and finish callbacks, and back navigation are all ignored.
     */
    private boolean failed;
    /**
     * Becomes true only on the last line of createWebView. It stays or turns false when the
     * WebView cannot be built, lacks the required features, or loses its renderer, and retry and
     * menu navigation check it.
     */
    private boolean shellReady;
    /**
     * Kept current by the inset or layout listener in configureInsets. handleBack reads it so that
     * back closes the keyboard before doing anything else.
     */
    private boolean imeVisible;
    private boolean leaveDialogVisible;
    /**
     * Stays true across consecutive login page starts, so the session wipe in onPageStarted runs
     * once per entry into login rather than on every redirect inside it.
     */
    private boolean loginDocument;
    private boolean compactWebHeader;
    /**
     * A deadline in elapsedRealtime milliseconds, 0 when unset. For example, Continue pressed at
     * 100000 sets 105000, and a beforeunload arriving at 102000 is confirmed silently and resets
     * the value to 0.
     */
    private long approvedLeaveUntil;
    /**
     * These three fields mirror the last showStatus call, so applyPalette can restore the panel's
     * text and retry visibility after a configuration change.
     */
    private int currentTitle = R.string.loading_title;
    private int currentBody = R.string.loading_body;
    private boolean currentRetry;
    private boolean appActionsVisible;
    /**
     * At most one auxiliary window exists at a time. A new onCreateWindow closes the previous one
     * before creating its own.
     */
    private WebView popup;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Posted 45 seconds after each trusted page start and removed on commit, finish, failure or
     * the next start. If it fires, the load is stopped and the offline panel with retry is shown.
     */
    private final Runnable loadTimeout = () -> {
        if (web != null) {
            web.stopLoading();
            failPage(R.string.offline_title, R.string.offline_body);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        root = findViewById(R.id.root);
        statusPanel = findViewById(R.id.status_panel);
        statusTitle = findViewById(R.id.status_title);
        statusBody = findViewById(R.id.status_body);
        retry = findViewById(R.id.retry);
        progress = findViewById(R.id.progress);
        uploads = new UploadController(this);
        // The URL supplier reads the web field each time it is called, so it follows the current
        // WebView and yields null once the renderer is gone.
        webPermissions = new WebPermissionController(this, () -> web == null ? null : web.getUrl());
        // A deep link goes through guarded without an override, so an unsaved draft prompts first.
        // The stillBound check runs when the action actually executes, possibly after the dialog,
        // and drops links whose generation no longer matches.
        push = new PushController(this, (deepLink, generation) -> guarded(() -> {
            if (web != null && push.stillBound(generation)) {
                web.loadUrl(deepLink);
            }
        }, false));
        try {
            // The placeholder is replaced with a JSON-quoted literal, so the script receives the
            // version name including the quotes. The same version appears in the user agent and
            // the About text.
            guardScript = asset("document-guard.js").replace("__SSR_NATIVE_VERSION__", JSONObject.quote(BuildConfig.VERSION_NAME));
            // If either asset read fails, onCreate stops here on the update panel. No WebView,
            // menu listener or back callback is registered, and updates stays null.
            printing = new PrintController(this);
            downloads = new DownloadController(this, asset("download-transfer.js"));
        } catch (java.io.IOException e) {
            showStatus(R.string.offline_title, R.string.update_webview, false);
            return;
        }
        updates = new UpdateController(this);
        updateBrandTitle();
        configureInsets();
        findViewById(R.id.app_menu).setOnClickListener(this::showAppMenu);
        // Retry rebuilds the WebView when renderer loss has nulled it, then reloads home only if
        // the rebuild succeeded. The draft flag is cleared because the page is replaced.
        retry.setOnClickListener(v -> {
            if (web == null) {
                createWebView();
            }
            if (shellReady) {
                dirty = false;
                showStatus(R.string.loading_title, R.string.loading_body, false);
                web.loadUrl(TrustedUrl.HOME);
            }
        });
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later, back arrives through the dispatcher; onBackPressed routes older
            // versions to the same handleBack. Recents screenshots are disabled on these versions
            // as well.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
            setRecentsScreenshotEnabled(false);
        }
        createWebView();
        // A failed createWebView leaves shellReady false and its status panel in place, so no load
        // is attempted.
        if (shellReady) {
            web.loadUrl(TrustedUrl.HOME);
        }
        push.tap(getIntent());
    }

    @SuppressWarnings("SetJavaScriptEnabled")
    private void createWebView() {
        try {
            // The constructor can throw when no usable WebView provider is installed. That case
            // shows the update message and leaves web null.
            web = new WebView(this);
        } catch (RuntimeException e) {
            showStatus(R.string.offline_title, R.string.update_webview, false);
            return;
        }
        // Saved view state is disabled, so an activity recreation starts from the home URL rather
        // than restoring history.
        web.setSaveEnabled(false);
        web.setBackgroundColor(getColor(R.color.surface));
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // The text zoom is a percentage derived from the system font scale. For example, fontScale
        // 1.3 gives 130, and onConfigurationChanged repeats this calculation.
        settings.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100));
        // The native version is appended to the existing user agent, so the server can tell it is
        // talking to this shell.
        settings.setUserAgentString(settings.getUserAgentString() + " SSRMobile/" + BuildConfig.VERSION_NAME);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Message bridging, downloads and printing depend on both WebView features.
            web.destroy();
            web = null;
            shellReady = false;
            showStatus(R.string.offline_title, R.string.update_webview, false);
            return;
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The listener is only exposed to frames on TrustedUrl.ORIGIN. The lambda still
            // rechecks that the message is from the main frame of the current view, that both
            // source and current URL are trusted, and that no failure panel is up.
            WebViewCompat.addWebMessageListener(web, "ssrShell", Collections.singleton(TrustedUrl.ORIGIN),
                    (view, message, source, isMainFrame, reply) -> {
                if (!isMainFrame || view != web || !TrustedUrl.isTrusted(source.toString()) || !TrustedUrl.isTrusted(view.getUrl())
                        || failed) {
                    return;
                }
                String text;
                // getData can throw for non-string payloads; such messages are dropped.
                try {
                    text = message.getData();
                } catch (RuntimeException ignored) {
                    return;
                }
                // Print HTML may be large, so the first cap is PrintPolicy.MAX_MESSAGE_CHARS. Every
                // other event type is limited to FilePolicy.MAX_MESSAGE_CHARS at the check below.
                if (text == null || text.length() > PrintPolicy.MAX_MESSAGE_CHARS) {
                    return;
                }
                try {
                    JSONObject event = new JSONObject(text);
                    String eventType = event.optString("type");
                    // Printing is dispatched before the smaller size check, so only print-html may
                    // use the larger limit.
                    if ("print-html".equals(eventType)) {
                        printing.request(view, event.optString("html"), event.optString("title"),
                                event.optBoolean("landscape"));
                        return;
                    }
                    if (text.length() > FilePolicy.MAX_MESSAGE_CHARS) {
                        return;
                    }
                    // Ending the session resets download state and invalidates any pending print
                    // job.
                    if ("session-ended".equals(eventType)) {
                        downloads.onSessionEnded();
                        if (printing != null) printing.invalidate();
                    } else if ("download-request".equals(eventType)) {
                        // Page-initiated downloads use the six-argument request with a trailing
                        // true, which separates them from the five-argument DownloadListener path
                        // below.
                        downloads.request(view, event.optString("url"), event.optString("name"), event.optString("mime"),
                                event.optLong("size", -1), true);
                    } else if ("dirty".equals(eventType)) {
                        dirty = true;
                    } else if ("native-menu".equals(eventType)) {
                        // The menu is posted to the main looper rather than shown from inside the
                        // listener callback, and only on the mobile frontend.
                        if (TrustedUrl.isMobileFrontend(view.getUrl())) main.post(this::showAppActionsDialog);
                    } else {
                        // Any other event type, including an unknown one, is handed to downloads
                        // together with the reply proxy.
                        downloads.message(event, reply);
                    }
                } catch (Exception ignored) {
                }
            });
        }
        // The guard script runs before page scripts in every document from the trusted origin, so
        // its hooks are in place before the page posts messages.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(web, guardScript, Collections.singleton(TrustedUrl.ORIGIN));
        }
        web.setWebViewClient(new PageClient());
        try {
            // An IOException from attaching push is ignored, and the shell continues without it.
            push.attach(web);
        } catch (java.io.IOException ignored) {
        }
        web.setWebChromeClient(new ChromeClient());
        web.setDownloadListener((url, agent, disposition, mime, length) ->
                downloads.request(web, url, disposition, mime, length));
        ((FrameLayout) findViewById(R.id.web_container)).addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Set last so that every early return above leaves shellReady false.
        shellReady = true;
    }

    /**
     * Item ids 1 to 5 are the codes performAppAction understands. The order here matches the list
     * in showAppActionsDialog.
     */
    private void showAppMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, R.string.home);
        menu.getMenu().add(0, 2, 1, R.string.refresh);
        menu.getMenu().add(0, 3, 2, R.string.about);
        menu.getMenu().add(0, 4, 3, R.string.push_menu);
        menu.getMenu().add(0, 5, 4, R.string.update_menu);
        menu.setOnMenuItemClickListener(item -> {
            performAppAction(item.getItemId());
            return true;
        });
        menu.show();
    }

    private void showAppActionsDialog() {
        // The flag stops repeated native-menu messages from stacking dialogs. The dismiss listener
        // resets it.
        if (appActionsVisible || isFinishing() || isDestroyed()) return;
        appActionsVisible = true;
        String[] items = new String[]{getString(R.string.home), getString(R.string.refresh),
                getString(R.string.about), getString(R.string.push_menu), getString(R.string.update_menu)};
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_options)
                .setItems(items, (dialogInterface, which) -> performAppAction(which + 1)).create();
        dialog.setOnDismissListener(dialogInterface -> appActionsVisible = false);
        dialog.show();
    }

    private void performAppAction(int itemId) {
        // Update (5), push (4) and About (3) run even without a WebView. Home (1) and refresh (2)
        // need a ready web, and refresh always asks because it passes the draft override.
        if (itemId == 5) updates.check(true);
        else if (itemId == 4) push.menu();
        else if (itemId == 3) new AlertDialog.Builder(this).setTitle(R.string.about)
                .setMessage(getString(R.string.about_body, BuildConfig.VERSION_NAME))
                .setPositiveButton(R.string.close, null).show();
        else if (web != null && shellReady && itemId == 1) guarded(() -> web.loadUrl(TrustedUrl.HOME), false);
        else if (web != null && shellReady && itemId == 2) guarded(() -> web.reload(), true);
    }

    /**
     * Does nothing while a leave dialog is already open or an update is required. It runs the
     * action immediately only when there is no draft and no override; otherwise Continue clears
     * dirty first, and runs it only if the renderer has not gone meanwhile.
     */
    private void guarded(Runnable action, boolean explicitDraftOverride) {
        // While updates reports an update as required, all guarded navigations are silently
        // dropped, including back and deep links.
        if (leaveDialogVisible || (updates != null && updates.required())) return;
        if (!dirty && !explicitDraftOverride) {
            action.run();
            return;
        }
        leaveDialogVisible = true;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(dirty ? R.string.draft_title : R.string.refresh_title)
                .setMessage(dirty ? R.string.draft_body : R.string.refresh_body)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.continue_action, (d, which) -> {
                    dirty = false;
                    // Opens the five-second window so the page's own beforeunload, triggered by
                    // this action, is confirmed without a second prompt.
                    approvedLeaveUntil = SystemClock.elapsedRealtime() + 5000;
                    // web can become null if the renderer died while the dialog was open; the
                    // action is then skipped.
                    if (web != null) action.run();
                }).create();
        dialog.setOnDismissListener(ignored -> leaveDialogVisible = false);
        dialog.show();
    }

    private void handleBack() {
        // Back first hides an open keyboard and does nothing else.
        if (imeVisible) {
            if (Build.VERSION.SDK_INT >= 30) {
                // API 30 and later hide the keyboard through the insets controller; older versions
                // ask InputMethodManager with the root window token.
                getWindow().getInsetsController().hide(WindowInsets.Type.ime());
            } else {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(root.getWindowToken(), 0);
            }
            return;
        }
        // History navigation is used only on a healthy page with a back entry. Otherwise the task
        // is moved to the background instead of finishing the activity.
        if (web != null && shellReady && !failed && web.canGoBack()) {
            guarded(() -> web.goBack(), false);
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        handleBack();
    }

    /**
     * The user sees a readable label for the target before anything leaves the app.
     */
    private void openExternal(String raw) {
        new AlertDialog.Builder(this).setTitle(R.string.external_title)
                .setMessage(getString(R.string.external_body, TrustedUrl.externalLabel(raw)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.continue_action, (dialog, which) -> {
                    Uri uri = Uri.parse(raw);
                    String action = Intent.ACTION_VIEW;
                    // tel opens the dialer and mailto opens a compose target. Everything else is a
                    // VIEW intent restricted to the browsable category.
                    if ("tel".equalsIgnoreCase(uri.getScheme())) action = Intent.ACTION_DIAL;
                    else if ("mailto".equalsIgnoreCase(uri.getScheme())) action = Intent.ACTION_SENDTO;
                    try {
                        Intent intent = new Intent(action, uri);
                        if (Intent.ACTION_VIEW.equals(action)) intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(intent);
                    } catch (RuntimeException ignored) {
                        // A missing handler app raises a RuntimeException, which becomes a toast.
                        toast(R.string.no_app);
                    }
                }).show();
    }

    /**
     * This is the shared teardown for any main-frame failure. It stops the timeout and cancels
     * permission prompts, uploads, downloads and printing before showing the panel with retry.
     */
    private void failPage(int title, int body) {
        main.removeCallbacks(loadTimeout);
        if (webPermissions != null) webPermissions.cancel();
        failed = true;
        uploads.cancel();
        downloads.onNavigation();
        if (printing != null) printing.invalidate();
        showStatus(title, body, true);
    }

    private void showStatus(int title, int body, boolean showRetry) {
        currentTitle = title;
        currentBody = body;
        // The values are stored before being applied, so applyPalette can replay them after a
        // theme change.
        currentRetry = showRetry;
        statusTitle.setText(title);
        statusBody.setText(body);
        retry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        setStatusVisible(true);
        // The page progress bar is hidden whenever the status panel covers the page.
        progress.setVisibility(View.GONE);
    }

    private void setStatusVisible(boolean visible) {
        statusPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateStartupAppearance();
    }

    private void setCompactWebHeaderFor(String url) {
        boolean compact = TrustedUrl.isMobileFrontend(url);
        if (compactWebHeader != compact) {
            compactWebHeader = compact;
            updateStartupAppearance();
        }
    }

    /**
     * Recomputes the startup and error appearance from the panel's visibility, the stored body and
     * compactWebHeader. Both showStatus and page callbacks rely on this, so it must run after any
     * change to those three.
     */
    private void updateStartupAppearance() {
        boolean startupVisible = statusPanel.getVisibility() == View.VISIBLE;
        // The generic loading body is the only state where the title and body text are hidden,
        // leaving just the logo and spinner.
        boolean genericLoading = currentBody == R.string.loading_body;
        // The brand bar and divider are hidden while the panel shows or when the mobile frontend
        // draws its own compact header.
        int chrome = startupVisible || compactWebHeader ? View.GONE : View.VISIBLE;
        findViewById(R.id.brand_bar).setVisibility(chrome);
        findViewById(R.id.divider).setVisibility(chrome);
        root.setBackgroundColor(getColor(startupVisible ? R.color.startup_surface : R.color.surface));
        statusPanel.setBackgroundColor(getColor(R.color.startup_surface));
        statusTitle.setVisibility(genericLoading ? View.GONE : View.VISIBLE);
        statusBody.setVisibility(genericLoading ? View.GONE : View.VISIBLE);
        statusTitle.setTextColor(getColor(R.color.startup_ink));
        statusBody.setTextColor(getColor(R.color.startup_muted));
        TextView appName = findViewById(R.id.startup_app_name);
        TextView credit = findViewById(R.id.startup_credit);
        appName.setText(R.string.app_name);
        appName.setTextColor(getColor(R.color.startup_ink));
        credit.setText(R.string.powered_by);
        credit.setTextColor(getColor(R.color.startup_muted));
        View logo = findViewById(R.id.startup_logo);
        logo.setBackgroundResource(R.drawable.startup_logo_panel);
        float density = getResources().getDisplayMetrics().density;
        // The logo is square, using the smaller of the configured size and the screen width minus
        // 56 dp. For example, a 1080-pixel screen at density 2.75 gives 1080 minus 154, which is
        // 926, so a 600-pixel dimension wins.
        int maximum = Math.min(getResources().getDimensionPixelSize(R.dimen.startup_logo_size),
                getResources().getDisplayMetrics().widthPixels - Math.round(56 * density));
        ViewGroup.LayoutParams logoParams = logo.getLayoutParams();
        logoParams.width = maximum;
        logoParams.height = maximum;
        logo.setLayoutParams(logoParams);
        ProgressBar startupProgress = findViewById(R.id.startup_progress);
        startupProgress.setIndeterminateTintList(ColorStateList.valueOf(getColor(R.color.startup_accent)));
        startupProgress.setContentDescription(getString(R.string.loading_body));
        startupProgress.setVisibility(startupVisible && genericLoading ? View.VISIBLE : View.GONE);
    }

    private void configureInsets() {
        if (Build.VERSION.SDK_INT >= 30) {
            // On API 30 and later the window is drawn edge to edge, and root padding takes over
            // from system fitting.
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                imeVisible = insets.isVisible(WindowInsets.Type.ime());
                // The bottom padding is the larger of the bar inset and the keyboard inset. For
                // example, a 48-pixel navigation bar with an 800-pixel keyboard gives 800, so the
                // page shrinks above the keyboard.
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
                // Returning CONSUMED stops children from applying the same insets a second time.
                return WindowInsets.CONSUMED;
            });
        } else {
            root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect inset = new Rect();
                root.getWindowVisibleDisplayFrame(inset);
                // Before API 30, the keyboard counts as visible when the hidden part below the
                // visible frame exceeds 180 dp. At density 3 that threshold is 540 pixels.
                imeVisible = root.getRootView().getHeight() - inset.bottom
                        > getResources().getDisplayMetrics().density * 180;
            });
        }
        applyPalette();
    }

    private void applyPalette() {
        // Light system bar icons are requested unless the configuration is explicitly in night
        // mode.
        boolean light = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                != android.content.res.Configuration.UI_MODE_NIGHT_YES;
        root.setBackgroundColor(getColor(R.color.surface));
        findViewById(R.id.brand_bar).setBackgroundColor(getColor(R.color.bar));
        findViewById(R.id.divider).setBackgroundColor(getColor(R.color.divider));
        ((TextView) findViewById(R.id.brand_title)).setTextColor(getColor(R.color.ink));
        updateBrandTitle();
        ((TextView) findViewById(R.id.brand_title)).setTextSize(16);
        statusTitle.setTextSize(22);
        statusBody.setTextSize(15);
        retry.setTextSize(14);
        ((android.widget.ImageButton) findViewById(R.id.app_menu)).setImageTintList(ColorStateList.valueOf(getColor(R.color.ink)));
        findViewById(R.id.app_menu).setContentDescription(getString(R.string.app_options));
        // The status panel's text is restored from the stored fields, because a configuration
        // change may reload string and colour resources.
        statusTitle.setText(currentTitle);
        statusBody.setText(currentBody);
        retry.setText(R.string.retry);
        retry.setVisibility(currentRetry ? View.VISIBLE : View.GONE);
        updateStartupAppearance();
        progress.setProgressTintList(ColorStateList.valueOf(getColor(R.color.accent)));
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 30) {
            // The second argument is the mask of both light flags, so a dark configuration
            // actively clears them rather than leaving the old state.
            getWindow().getInsetsController().setSystemBarsAppearance(light
                    ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(light
                    ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        }
    }

    private void updateBrandTitle() {
        TextView title = findViewById(R.id.brand_title);
        title.setText(R.string.app_name);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration config) {
        super.onConfigurationChanged(config);
        // The theme, colours, text zoom and insets are all recomputed in place instead of
        // recreating the activity and its WebView.
        setTheme(R.style.Theme_SSR);
        applyPalette();
        if (web != null) {
            web.getSettings().setTextZoom(Math.round(config.fontScale * 100));
        }
        // Root padding depends on insets, so a fresh inset pass is requested after the changes
        // above.
        root.requestApplyInsets();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request codes route picker results to uploads and downloads respectively.
        if (request == UploadController.PICK_REQUEST && uploads != null) {
            uploads.result(result, data);
        } else if (request == DownloadController.SAVE_REQUEST && downloads != null) {
            downloads.saveResult(result, data);
        }
    }

    @Override
    protected void onPause() {
        if (web != null) {
            web.onPause();
            // Cookies are flushed to storage on every pause, so a session cookie survives if the
            // process is killed in the background.
            CookieManager.getInstance().flush();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        // Push is told the view is ready on each resume as well as on each finished page.
        if (push != null && web != null) push.ready(web);
        if (updates != null) updates.resume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current before the new intent goes to push.
        setIntent(intent);
        if (push != null) push.tap(intent);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Every permission result goes to both push and the web permission controller along with
        // its request code.
        if (push != null) push.permissionResult(request, results);
        if (webPermissions != null) webPermissions.result(request);
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks are dropped first, including the load timeout and popup close timers,
        // so none of them runs against destroyed views.
        main.removeCallbacksAndMessages(null);
        if (webPermissions != null) webPermissions.cancel();
        closePopup();
        if (uploads != null) uploads.cancel();
        if (downloads != null) downloads.dispose();
        if (printing != null) printing.dispose();
        if (push != null) push.dispose();
        if (updates != null) updates.dispose();
        if (web != null) {
            ((FrameLayout) findViewById(R.id.web_container)).removeView(web);
            web.stopLoading();
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    private String asset(String name) throws java.io.IOException {
        // The whole asset is read in 4 KB chunks and decoded as UTF-8. try-with-resources closes
        // the stream even if reading fails.
        try (InputStream input = getAssets().open(name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void closePopup() {
        if (popup != null) {
            WebView view = popup;
            // The field is cleared before destroying, so pending popup == sink checks in posted
            // callbacks see it is gone.
            popup = null;
            view.stopLoading();
            view.destroy();
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message message) {
            // Only a user-initiated request from the current main view on a trusted page gets a
            // window; returning false refuses it.
            if (!user || view != web || !TrustedUrl.isTrusted(view.getUrl())) return false;
            closePopup();
            // The sink is never attached to the layout and has JavaScript off. It exists only to
            // catch the first real URL the new window navigates to.
            WebView sink = new WebView(MainActivity.this);
            popup = sink;
            sink.getSettings().setJavaScriptEnabled(false);
            sink.getSettings().setAllowFileAccess(false);
            sink.getSettings().setAllowContentAccess(false);
            sink.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(sink, false);
            sink.setWebViewClient(new WebViewClient() {
                private boolean consumed;

                @Override
                public android.webkit.WebResourceResponse shouldInterceptRequest(WebView v,
                        android.webkit.WebResourceRequest request) {
                    return null;
                }

                private boolean take(String target) {
                    // The initial about:blank is let through. The first other URL is captured
                    // once, and every later load is blocked.
                    if ("about:blank".equals(target)) return false;
                    if (consumed) return true;
                    consumed = true;
                    // Handling is posted so it runs outside the WebView callback. It closes the
                    // sink, rechecks that the main view is still current and trusted, then sorts
                    // the target like PageClient: blob download, trusted load through guarded,
                    // external confirmation, or a blocked toast.
                    main.post(() -> {
                        if (popup == sink) closePopup();
                        if (view != web || isFinishing() || !TrustedUrl.isTrusted(view.getUrl())) return;
                        if (target.startsWith("blob:") && TrustedUrl.isDownload(target)) {
                            downloads.request(view, target, null, null, -1);
                        } else if (TrustedUrl.isTrusted(target)) {
                            guarded(() -> view.loadUrl(target), false);
                        } else if (TrustedUrl.isExternal(target)) {
                            openExternal(target);
                        } else {
                            toast(R.string.blocked_link);
                        }
                    });
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView v, android.webkit.WebResourceRequest request) {
                    // Subframe loads in the sink are always blocked, and main-frame loads are sent
                    // to take.
                    return !request.isForMainFrame() || take(request.getUrl().toString());
                }

                @Override
                public void onPageStarted(WebView v, String url, android.graphics.Bitmap icon) {
                    // Page starts also feed take, so a URL that begins loading in the sink is
                    // captured and stopped; the consumed flag prevents handling it twice.
                    if (take(url)) v.stopLoading();
                }

                @Override
                public void onReceivedSslError(WebView v, android.webkit.SslErrorHandler handler,
                        SslError error) {
                    handler.cancel();
                }

                @Override
                public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                    if (popup == v) closePopup();
                    return true;
                }
            });
            // Handing the sink back through the transport message completes the window creation
            // the page asked for.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
            transport.setWebView(sink);
            message.sendToTarget();
            // If the window never navigates anywhere, the sink is closed after five seconds.
            main.postDelayed(() -> {
                if (popup == sink) closePopup();
            }, 5000);
            return true;
        }

        @Override
        public void onProgressChanged(WebView v, int value) {
            if (v == web && !failed) {
                progress.setProgress(value);
                // The bar hides at 100 percent or while the status panel is up.
                progress.setVisibility(value == 100 || statusPanel.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
            return uploads.choose(v, callback, params);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Permission requests and their cancellations are handed to the controller on the UI
            // thread.
            runOnUiThread(() -> webPermissions.media(request));
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            runOnUiThread(() -> webPermissions.cancelled(request));
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                android.webkit.GeolocationPermissions.Callback callback) {
            webPermissions.location(origin, callback);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            webPermissions.cancelLocation();
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            // For an untrusted URL the unload is cancelled without a dialog.
            if (!TrustedUrl.isTrusted(url)) {
                result.cancel();
                return true;
            }
            // A recent Continue in guarded confirms this unload once and clears the window, so the
            // user is not asked twice.
            if (SystemClock.elapsedRealtime() < approvedLeaveUntil) {
                approvedLeaveUntil = 0;
                result.confirm();
                return true;
            }
            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.draft_title)
                    .setMessage(R.string.draft_body).setNegativeButton(R.string.cancel,
                            (dialog, which) -> result.cancel())
                    .setPositiveButton(R.string.continue_action, (dialog, which) -> result.confirm())
                    .setOnCancelListener(dialog -> result.cancel()).show();
            return true;
        }
    }

    private final class PageClient extends WebViewClient {
        private final PackagedStaticResources staticResources =
                new PackagedStaticResources(getAssets());

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view,
                android.webkit.WebResourceRequest request) {
            // Every request is first offered to the packaged static resources before the network
            // is used.
            return staticResources.intercept(request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
            String raw = request.getUrl().toString();
            // Trusted URLs load in place. Untrusted subframe loads are blocked silently.
            if (TrustedUrl.isTrusted(raw)) return false;
            if (!request.isForMainFrame()) return true;
            // Untrusted main-frame targets act only with a user gesture. For example, a scripted
            // redirect to a tel link without a gesture only shows the blocked toast.
            if (raw.startsWith("blob:") && TrustedUrl.isDownload(raw) && request.hasGesture()) {
                downloads.request(view, raw, null, null, -1);
            } else if (TrustedUrl.isExternal(raw) && request.hasGesture()) {
                openExternal(raw);
            } else {
                toast(R.string.blocked_link);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
            // Callbacks from any view other than the current main one, such as a destroyed
            // predecessor, are ignored.
            if (view != web) return;
            push.navigation(url);
            webPermissions.cancel();
            uploads.cancel();
            downloads.onNavigation();
            if (printing != null) printing.invalidate();
            // Per-page state is reset before the trust check, so even a rejected start clears the
            // draft, the failure flag, the leave approval and pending native work.
            dirty = false;
            failed = false;
            approvedLeaveUntil = 0;
            main.removeCallbacks(loadTimeout);
            // A start on an untrusted URL is stopped immediately and shown as a TLS failure.
            if (!TrustedUrl.isTrusted(url)) {
                view.stopLoading();
                failPage(R.string.tls_title, R.string.tls_body);
                return;
            }
            setCompactWebHeaderFor(url);
            progress.setProgress(0);
            // The timeout is armed only for trusted starts.
            main.postDelayed(loadTimeout, 45_000);
            // While the startup or error panel is showing, the page progress bar stays hidden.
            progress.setVisibility(statusPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            if (TrustedUrl.isLogin(url)) {
                showStatus(R.string.loading_title, R.string.loading_body, false);
                // The first login page start wipes session traces: download state, print jobs,
                // history, the HTTP cache and all web storage.
                if (!loginDocument) {
                    loginDocument = true;
                    downloads.onSessionEnded();
                    if (printing != null) printing.invalidate();
                    view.clearHistory();
                    view.clearCache(true);
                    WebStorage.getInstance().deleteAllData();
                }
            } else {
                loginDocument = false;
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (view != web || failed || !TrustedUrl.isTrusted(url)) return;
            setCompactWebHeaderFor(url);
            main.removeCallbacks(loadTimeout);
            // Clearing history again at commit and at finish leaves the login page with no back
            // entries, so handleBack moves the task away instead.
            if (TrustedUrl.isLogin(url)) view.clearHistory();
            // The panel is hidden at first visible paint, without waiting for the page to finish.
            setStatusVisible(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (view != web || failed || !TrustedUrl.isTrusted(url)) return;
            setCompactWebHeaderFor(url);
            main.removeCallbacks(loadTimeout);
            progress.setVisibility(View.GONE);
            if (TrustedUrl.isLogin(url)) view.clearHistory();
            setStatusVisible(false);
            push.ready(view);
            // Each finished trusted page triggers a non-forced update check.
            if (updates != null) updates.check(false);
        }

        @Override
        public void onReceivedError(WebView view, android.webkit.WebResourceRequest request,
                WebResourceError error) {
            // Only main-frame failures replace the page; subresource errors are ignored. Any HTTP
            // error status on the main frame shows the offline panel.
            if (view == web && request.isForMainFrame()) failPage(R.string.offline_title, R.string.offline_body);
        }

        @Override
        public void onReceivedHttpError(WebView view, android.webkit.WebResourceRequest request,
                WebResourceResponse response) {
            if (view == web && request.isForMainFrame()) failPage(R.string.offline_title, R.string.offline_body);
        }

        @Override
        public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler,
                SslError error) {
            // The TLS error is always cancelled, and the panel appears only when the error is for
            // the main view.
            handler.cancel();
            if (view == web) failPage(R.string.tls_title, R.string.tls_body);
        }

        @Override
        public void onSafeBrowsingHit(WebView view, android.webkit.WebResourceRequest request,
                int hitType, SafeBrowsingResponse response) {
            // A Safe Browsing hit always navigates back to safety, with reporting turned on.
            response.backToSafety(true);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Cancel and back both send dontResend, so exactly one of the two messages is always
            // sent.
            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.submit_title)
                    .setMessage(R.string.submit_body)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dontResend.sendToTarget())
                    .setPositiveButton(R.string.continue_action, (dialog, which) -> resend.sendToTarget())
                    .setOnCancelListener(dialog -> dontResend.sendToTarget())
                    .show();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true for every view tells WebView the loss was handled, so the app process
            // is not terminated.
            if (view != web) return true;
            webPermissions.cancel();
            main.removeCallbacks(loadTimeout);
            uploads.cancel();
            downloads.onNavigation();
            if (printing != null) printing.invalidate();
            ((FrameLayout) findViewById(R.id.web_container)).removeView(view);
            web = null;
            shellReady = false;
            view.destroy();
            dirty = false;
            showStatus(R.string.renderer_title, R.string.renderer_body, true);
            return true;
        }
    }
}
