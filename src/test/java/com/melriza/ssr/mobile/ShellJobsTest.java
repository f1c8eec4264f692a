/*
 * Plays the shell's jobs through a started MainActivity and the Page helpers: load failures and
 * the status panel, the link policy and popups, the app menu, the unsaved-draft guard, back
 * handling, session end, and configuration and inset changes. Each test starts its own activity,
 * drives the WebView's own WebViewClient and WebChromeClient as the renderer would, and answers
 * the app's dialogs with press. panel reads the status panel, popup opens windows through
 * onCreateWindow with a WebViewTransport, and insets dispatches window insets to the root view.
 */
package com.melriza.ssr.mobile;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.melriza.ssr.mobile.Page.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-7 and 18 of JOBS.md, each played from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * A portal page other than home, used where a test needs to start away from HOME.
     */
    private static final String REPORTS = TrustedUrl.ORIGIN + "/mobile/reports";

    /** The status panel's title and whether it offers Retry, or null while the page shows. */
    private static String panel(Page page) {
        // Null when the panel is not VISIBLE; otherwise the title, e.g. "You are offline +Retry"
        // when the Retry button shows, or "Loading" when it does not.
        return page.activity.findViewById(R.id.status_panel).getVisibility() != View.VISIBLE ? null
                : ((TextView) page.activity.findViewById(R.id.status_title)).getText()
                + (page.activity.findViewById(R.id.retry).getVisibility() == View.VISIBLE ? " +Retry" : "");
    }

    /** The renderer opens a popup from a user gesture and the popup navigates to target. */
    private static void popup(WebView web, String target) {
        // The app is expected to set a WebView on this transport and send the message; the popup's
        // navigation is then played on that WebView.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        assertTrue(web.getWebChromeClient().onCreateWindow(web, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView sink = transport.getWebView();
        // The popup WebView overrides the navigation instead of loading it; the tests then find
        // the target on the main WebView, or a dialog when a draft is open.
        assertTrue(sink.getWebViewClient().shouldOverrideUrlLoading(sink, Page.request(target, true, true)));
        Page.idle();
    }

    private static void insets(Page page, int bottom, int keyboard) {
        // System bars take 60 px at the top and bottom px at the foot; the keyboard counts as
        // visible only when keyboard is above zero.
        page.activity.findViewById(R.id.root).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 60, 0, bottom))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard))
                .setVisible(WindowInsets.Type.ime(), keyboard > 0).build());
    }

    @Test
    public void loadFailuresShowPanelsAndRetryLoadsHome() {
        Page page = Page.start().load(TrustedUrl.HOME);
        WebView web = page.web();
        WebViewClient client = web.getWebViewClient();
        // A failing subresource, not the main frame, leaves the page showing.
        client.onReceivedError(web, Page.request(TrustedUrl.ORIGIN + "/app.css", false, false), null);
        assertNull(panel(page));
        client.onReceivedError(web, Page.request(TrustedUrl.HOME, true, false), null);
        assertEquals("You are offline +Retry", panel(page));
        // Moves away before Retry, which shows that Retry loads HOME rather than reloading the
        // current URL.
        web.loadUrl(TrustedUrl.ORIGIN + "/other");
        page.activity.findViewById(R.id.retry).performClick();
        assertEquals("Loading", panel(page));
        assertEquals(TrustedUrl.HOME, web.getUrl());
        page.load(TrustedUrl.HOME);
        // An HTTP error on the main frame shows the same offline panel as a network error.
        client.onReceivedHttpError(web, Page.request(TrustedUrl.HOME, true, false), null);
        assertEquals("You are offline +Retry", panel(page));

        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The handler is cancelled, so the load does not proceed past a certificate error.
        client.onReceivedSslError(web, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals("Connection not secure +Retry", panel(page));
        client.onPageStarted(web, TrustedUrl.HOME, null);
        // A main-frame load that starts and never finishes turns into the offline panel within 45
        // seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals("You are offline +Retry", panel(page));
        // A load starting on an origin other than the portal is shown as not secure.
        client.onPageStarted(web, "https://portal.example.evil/", null);
        assertEquals("Connection not secure +Retry", panel(page));

        // Returning true keeps the app running; the dead WebView is removed from the container, so
        // web() gives null until Retry builds a new one that loads HOME.
        assertTrue(client.onRenderProcessGone(web, null));
        assertNull(page.web());
        assertEquals("Page stopped +Retry", panel(page));
        page.activity.findViewById(R.id.retry).performClick();
        assertNotSame(web, page.web());
        assertEquals(TrustedUrl.HOME, page.web().getUrl());
    }

    @Test
    public void linkPolicyLoadsBlocksAsksAndRoutesPopups() {
        Page page = Page.start().load(TrustedUrl.HOME);
        WebView web = page.web();
        WebViewClient client = web.getWebViewClient();
        // Same-origin portal pages return false, which lets the WebView load them itself.
        assertFalse(client.shouldOverrideUrlLoading(web, Page.request(REPORTS, true, false)));
        // A sub-frame navigation to another host is swallowed without a toast; a main-frame one
        // without a user gesture is blocked with a toast.
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("https://evil.example/", false, true)));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("https://evil.example/", true, false)));
        assertEquals("This link was blocked.", ShadowToast.getTextOfLatestToast());

        String[] links = {"https://example.org/a", "tel:+1(555)0100", "mailto:a@example.org"};
        String[] actions = {Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_SENDTO};
        // Each external link with a gesture is asked about first, and no activity starts until the
        // positive button; https opens with ACTION_VIEW and only it carries CATEGORY_BROWSABLE,
        // tel dials and mailto uses SENDTO.
        for (int i = 0; i < links.length; i++) {
            assertTrue(client.shouldOverrideUrlLoading(web, Page.request(links[i], true, true)));
            assertNull(shadowOf(page.activity).getNextStartedActivity());
            press(BUTTON_POSITIVE);
            Intent intent = shadowOf(page.activity).getNextStartedActivity();
            assertEquals(actions[i], intent.getAction());
            assertEquals(links[i], intent.getDataString());
            assertEquals(i == 0, intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // From here Robolectric requires a matching activity, so starting the dial intent fails
        // and the app shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, Page.request(links[1], true, true));
        press(BUTTON_POSITIVE);
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
        // A mailto whose query carries a body is blocked outright, without asking.
        client.shouldOverrideUrlLoading(web, Page.request("mailto:a@example.org?body=a%0Ab", true, true));
        assertEquals("This link was blocked.", ShadowToast.getTextOfLatestToast());

        // A popup from a gesture to a portal page ends up on the main WebView.
        popup(web, REPORTS);
        assertEquals(REPORTS, web.getUrl());
    }

    @Test
    public void appMenuOffersFiveActionsFromBarAndPage() {
        Page page = Page.start().load(REPORTS);
        WebView web = page.web();
        // Item 1 is Home.
        page.menu(1);
        assertEquals(TrustedUrl.HOME, web.getUrl());
        // Counted first so the two posts can be shown to add one dialog: a second native-menu
        // message while the first is showing adds none.
        int shown = ShadowDialog.getShownDialogs().size();
        page.post("{\"type\":\"native-menu\"}");
        page.post("{\"type\":\"native-menu\"}");
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String five = "[Home, Refresh, About, Push notifications, Check for updates]";
        // The page's dialog and the top bar's popup offer the same five titles in the same order.
        assertEquals(five, Arrays.toString(shadowOf(dialog).getItems()));
        Menu bar = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(five, Arrays.toString(new Object[]{bar.getItem(0), bar.getItem(1), bar.getItem(2),
                bar.getItem(3), bar.getItem(4)}));
        // Index 2, About, shows the version dialog.
        shadowOf(dialog).clickOnItem(2);
        assertEquals("SSR Mobile version 0.1.28", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Refresh asks first; the reload happens only after the positive button.
        page.menu(2);
        assertEquals(0, shadowOf(web).getReloadInvocations());
        press(BUTTON_POSITIVE);
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void draftGuardAsksBeforeLeaving() {
        Page page = Page.start().load(REPORTS);
        WebView web = page.web();
        // Marks the page as holding an unsaved draft, so leaving needs confirmation.
        page.post("{\"type\":\"dirty\"}");
        page.menu(1);
        // Staying keeps the page at REPORTS; asking again shows the Unsaved changes dialog, and
        // leaving loads HOME.
        press(BUTTON_NEGATIVE);
        assertEquals(REPORTS, web.getUrl());
        page.menu(1);
        assertEquals("Unsaved changes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        press(BUTTON_POSITIVE);
        assertEquals(TrustedUrl.HOME, web.getUrl());
        List<Boolean> results = new ArrayList<>();
        int shown = ShadowDialog.getShownDialogs().size();
        // Right after the confirmed leave, the first beforeunload is answered true without a
        // dialog; the next one shows a dialog.
        web.getWebChromeClient().onJsBeforeUnload(web, REPORTS, "", new JsResult(r -> results.add(r.getResult())));
        assertEquals(List.of(true), results);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        web.getWebChromeClient().onJsBeforeUnload(web, REPORTS, "", new JsResult(r -> results.add(r.getResult())));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        // Without a draft, back goes back at once; with one, goBack waits for the positive button.
        shadowOf(web).setCanGoBack(true);
        page.activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        page.post("{\"type\":\"dirty\"}");
        page.activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        press(BUTTON_POSITIVE);
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        page.post("{\"type\":\"dirty\"}");
        // With a draft, a popup navigation waits as well: the WebView stays on HOME until leaving
        // is confirmed.
        popup(web, REPORTS);
        assertEquals(TrustedUrl.HOME, web.getUrl());
        press(BUTTON_POSITIVE);
        assertEquals(REPORTS, web.getUrl());

        List<String> sent = new ArrayList<>();
        Handler main = new Handler(Looper.getMainLooper());
        // 0 stands for dismissing the dialog with back; positive resends while negative and back
        // both keep, which gives resend, keep, keep.
        for (int answer : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE, 0}) {
            web.getWebViewClient().onFormResubmission(web, Message.obtain(main, () -> sent.add("keep")),
                    Message.obtain(main, () -> sent.add("resend")));
            if (answer == 0) ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
            else press(answer);
            Page.idle();
        }
        assertEquals(List.of("resend", "keep", "keep"), sent);

        // Opens the Refresh confirmation, then the renderer dies while it is open; confirming
        // afterwards calls no reload on the gone WebView.
        page.menu(2);
        assertTrue(web.getWebViewClient().onRenderProcessGone(web, null));
        press(BUTTON_POSITIVE);
        assertEquals(0, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void backHidesKeyboardThenGoesBackThenMovesTaskBack() {
        Page page = Page.start().load(TrustedUrl.HOME);
        WebView web = page.web();
        shadowOf(web).setCanGoBack(true);
        // An 800 px keyboard is shown, so the first back only closes it and goBack is not called.
        insets(page, 0, 800);
        page.activity.onBackPressed();
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        insets(page, 0, 0);
        page.activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());
        // With no history, back moves the task to the background instead of finishing the
        // activity.
        shadowOf(web).setCanGoBack(false);
        page.activity.onBackPressed();
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void loginPageAndSessionEndedEndSessionState() {
        Page page = Page.start().load(TrustedUrl.HOME);
        WebView web = page.web();
        // A download request and a print request from the portal, each leaving its own
        // confirmation dialog open.
        String download = "{\"type\":\"download-request\",\"url\":\"" + TrustedUrl.ORIGIN + "/f/a.pdf\",\"name\":\"a.pdf\"}";
        String print = "{\"type\":\"print-html\",\"html\":\"<p>a</p>\"}";
        page.post(download);
        AlertDialog downloadDialog = ShadowAlertDialog.getLatestAlertDialog();
        page.post(print);
        AlertDialog printDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(downloadDialog.isShowing() && printDialog.isShowing() && downloadDialog != printDialog);
        // Ending the session dismisses both pending confirmations.
        page.post("{\"type\":\"session-ended\"}");
        assertFalse(downloadDialog.isShowing() || printDialog.isShowing());

        // A stored identity epoch that the login page is expected to clear.
        page.activity.getSharedPreferences("ssrg_push_v1", 0).edit().putString("identityEpoch", "e").commit();
        page.load(TrustedUrl.ORIGIN + "/login");
        // Loading the login page clears the WebView's history and cache and stores an empty
        // identityEpoch; the "?" default would show if the key had been removed instead.
        assertTrue(shadowOf(web).wasClearHistoryCalled() && shadowOf(web).wasClearCacheCalled());
        assertEquals("", page.activity.getSharedPreferences("ssrg_push_v1", 0).getString("identityEpoch", "?"));
    }

    @Test
    public void configurationChangeAndInsetsRestyleWithoutRecreation() {
        Page page = Page.start().load(TrustedUrl.HOME);
        Configuration config = new Configuration(page.activity.getResources().getConfiguration());
        // Night mode and a 1.3 font scale arrive as a configuration change, and the same activity
        // instance must handle them.
        config.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        config.fontScale = 1.3f;
        page.controller.configurationChange(config);
        assertSame(page.activity, page.controller.get());
        // Text zoom follows font scale as a percentage: 1.3 gives 130.
        assertEquals(130, page.web().getSettings().getTextZoom());
        View root = page.activity.findViewById(R.id.root);
        assertEquals(0xFF121417, ((ColorDrawable) root.getBackground()).getColor());
        // Bottom padding takes the keyboard's 700 px instead of the bar's 40 while the keyboard
        // shows and returns to 40 when it closes; top padding keeps the bars' 60.
        insets(page, 40, 700);
        assertEquals(60, root.getPaddingTop());
        assertEquals(700, root.getPaddingBottom());
        insets(page, 40, 0);
        assertEquals(40, root.getPaddingBottom());
    }
}
