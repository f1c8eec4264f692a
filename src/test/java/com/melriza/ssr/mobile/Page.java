package com.melriza.ssr.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The host's part in tests: Android starts MainActivity, the renderer (ShadowWebView) loads and
 * reports pages through the app's own clients, and the page posts on the app's bridges.
 */
public final class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * Installs the device's keystore and starts MainActivity through create, start and resume in
     * a new process: FileProvider's per-process cache of roots would keep an earlier test's folders.
     */
    public static Page start() {
        keystore.AndroidKeyStoreProvider.install();
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return new Page(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** The WebView that MainActivity put into its container, or null. */
    public WebView web() {
        FrameLayout container = activity.findViewById(R.id.web_container);
        return container.getChildCount() == 0 ? null : (WebView) container.getChildAt(0);
    }

    /** The renderer navigates to url and reports start, commit and finish. */
    public Page load(String url) {
        WebView web = web();
        web.loadUrl(url);
        web.getWebViewClient().onPageStarted(web, url, null);
        web.getWebViewClient().onPageCommitVisible(web, url);
        web.getWebViewClient().onPageFinished(web, url);
        idle();
        return this;
    }

    /** The portal page's main frame posts a JSON message on the ssrShell bridge. */
    public JavaScriptReplyProxy post(String json) {
        return post("ssrShell", TrustedUrl.ORIGIN, json);
    }

    public JavaScriptReplyProxy post(String bridge, String origin, String json) {
        JavaScriptReplyProxy reply = WebViewCompat.postFromPage(web(), bridge, origin, true, json);
        idle();
        return reply;
    }

    /** The last script that the app asked the renderer to run. */
    public String evaluated() {
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    /** A request as the renderer hands it to the app's clients. */
    public static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The user opens the top-bar menu and picks an item: 1 Home, 2 Refresh, 3 About, 4 Push, 5 Update. */
    public void menu(int item) {
        activity.findViewById(R.id.app_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** The user presses a button of the latest dialog. */
    public static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
