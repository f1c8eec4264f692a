/*
 * Launches MainActivity and checks what the user first sees: the startup status panel with name,
 * progress and credit, the initial load of HOME, a document-start script for the portal origin,
 * and a bridge that answers a ping. It then checks that the panel hides once home loads and that
 * the brand bar appears only off home.
 */
package com.melriza.ssr.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test
    public void launchShowsStartupPanelThenPortalHome() {
        Page page = Page.start();
        MainActivity activity = page.activity;
        View panel = activity.findViewById(R.id.status_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("SSR Mobile", ((TextView) activity.findViewById(R.id.startup_app_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startup_progress).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.startup_credit)).getText().length() > 0);
        assertEquals(TrustedUrl.HOME, shadowOf(page.web()).getLastLoadedUrl());
        // The first document-start script registered for the portal origin carries the app version
        // as a JSON string.
        assertTrue(WebViewCompat.documentStartScripts(page.web(), TrustedUrl.ORIGIN).get(0).contains("\"0.1.28\""));
        assertNotNull(page.post("{\"type\":\"ping\"}"));

        page.load(TrustedUrl.HOME);
        assertEquals(View.GONE, panel.getVisibility());
        // Home hides the brand bar; the /reports page below shows it.
        assertEquals(View.GONE, activity.findViewById(R.id.brand_bar).getVisibility());
        page.load(TrustedUrl.ORIGIN + "/reports");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brand_bar).getVisibility());
    }
}
