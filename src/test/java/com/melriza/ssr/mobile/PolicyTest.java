package com.melriza.ssr.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolicyTest {
    @Test
    public void fileNamesCleanedNeverHiddenShortenedKeepingExtension() {
        assertEquals("a_b_c_d_e_f_g_h_i_j_k_l.pdf", FilePolicy.fileName("a/b\\c:d*e?f\"g<h>i|j\tk\u202el.pdf"));
        assertEquals("hidden", FilePolicy.fileName(" . .hidden "));
        assertEquals("SSR-attachment", FilePolicy.fileName(" .. "));
        assertEquals("SSR-attachment", FilePolicy.fileName(null));
        assertEquals("\ud83d\ude00".repeat(44) + ".pdf", FilePolicy.fileName("\ud83d\ude00".repeat(50) + ".pdf"));
        assertEquals("x".repeat(180), FilePolicy.fileName("x".repeat(200) + "." + "y".repeat(12)));
    }

    @Test
    public void mimeTypesNormalisedAndHtmlRecognised() {
        assertEquals("application/octet-stream", FilePolicy.mime("text/html<x>"));
        assertTrue(FilePolicy.isHtml(" Application/XHTML+XML; q=1"));
    }

    @Test
    public void printHtmlSizeInlineResourcesAndTitle() {
        assertTrue(PrintPolicy.document("x".repeat(PrintPolicy.MAX_HTML_CHARS)));
        assertFalse(PrintPolicy.document("x".repeat(PrintPolicy.MAX_HTML_CHARS + 1)));
        assertFalse(PrintPolicy.document(" \n"));
        assertTrue(PrintPolicy.resource("data:image/png;base64,iVBORw0KGgo="));
        assertTrue(PrintPolicy.resource("DATA:FONT/WOFF2;BASE64,d09G\nMg=="));
        assertFalse(PrintPolicy.resource("data:image/svg+xml;base64,PHN2Zz4="));
        assertFalse(PrintPolicy.resource("data:image/png,raw"));
        assertFalse(PrintPolicy.resource("data:image/png;base64,AA==\"><b>"));
        assertEquals("SSR report", PrintPolicy.title(null));
        assertEquals("SSR report", PrintPolicy.title("\u0007 \u200b"));
        assertEquals("x".repeat(100), PrintPolicy.title("x".repeat(101)));
    }

    @Test
    public void webPermissionsNeedBarePortalOriginAndCaptureResources() {
        String home = TrustedUrl.HOME;
        assertTrue(WebPermissionPolicy.trusted(home, TrustedUrl.ORIGIN));
        assertFalse(WebPermissionPolicy.trusted(home, TrustedUrl.ORIGIN + "/?a=1"));
        assertFalse(WebPermissionPolicy.trusted(home, TrustedUrl.ORIGIN + "/#a"));
        assertFalse(WebPermissionPolicy.trusted("https://other.example/", TrustedUrl.ORIGIN));
        String video = WebPermissionPolicy.VIDEO, audio = WebPermissionPolicy.AUDIO;
        assertArrayEquals(new String[] {video, audio}, WebPermissionPolicy.resources(new String[] {video, video, audio}));
        assertEquals(0, WebPermissionPolicy.resources((video + ",").repeat(9).split(",")).length);
        assertEquals(0, WebPermissionPolicy.resources(null).length);
    }
}
