/*
 * Checks that the page's WebView client serves one exact static stylesheet request from the
 * bundled assets and sends the listed variations on to the network. Each case builds a request by
 * hand and calls shouldInterceptRequest directly. A non-null response means the request was
 * answered locally, and null leaves it to WebView's normal loading.
 */
package com.melriza.ssr.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticAssetsTest {
    /**
     * Ends in '?' so each case can append its query directly; this base URL is never requested on
     * its own.
     */
    static final String CSS = TrustedUrl.ORIGIN + "/mobile/static/app.css?";
    /**
     * The asset key query that the interceptor must match; one case changes a single hex digit
     * (212b to 212c), and the request then goes to the network.
     */
    static final String SHA = "ssr_asset_v1=212b4d9d78300e2fb7c6f83d3e1f1e064fb7f7a9e328424ff0f19cfefbac9625";

    /**
     * JUnit creates a new instance for each test method, so every test gets its own started page
     * and WebView.
     */
    private final WebView web = Page.start().web();

    /**
     * Wraps the arguments in a minimal WebResourceRequest with redirect and gesture fixed to
     * false, then hands it to the installed client without loading anything.
     */
    private WebResourceResponse fetch(String url, boolean main, String method, Map<String, String> headers) {
        return web.getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        });
    }

    private WebResourceResponse get(String url) {
        return fetch(url, false, "GET", Map.of());
    }

    @Test
    public void digestNamingSubresourceServedFromAsset() throws Exception {
        WebResourceResponse css = get(CSS + SHA);
        assertEquals("text/css", css.getMimeType());
        assertEquals("UTF-8", css.getEncoding());
        assertEquals(200, css.getStatusCode());
        // Map equality means these two headers must be the only ones returned.
        assertEquals(Map.of("Cache-Control", "no-store", "X-Content-Type-Options", "nosniff"), css.getResponseHeaders());
        // The body must equal the packaged asset file byte for byte, read by a path relative to
        // the test's working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/ssr-static-v1/files/mobile/static/app.css")),
                css.getData().readAllBytes());
    }

    @Test
    public void otherRequestsGoToNetwork() {
        // A single leading v parameter still counts as the asset. Two extra parameters, a changed
        // key, another file name, a main-frame load, POST, a range header or an Authorization
        // header each fall through to the network.
        assertNotNull(get(CSS + "v=0.1.28&" + SHA));
        assertNull(get(CSS + "v=1&r=2&" + SHA));
        assertNull(get(CSS + SHA.replace("212b", "212c")));
        assertNull(get(TrustedUrl.ORIGIN + "/mobile/static/other.css?" + SHA));
        assertNull(fetch(CSS + SHA, true, "GET", Map.of()));
        assertNull(fetch(CSS + SHA, false, "POST", Map.of()));
        assertNull(fetch(CSS + SHA, false, "GET", Map.of("range", "bytes=0-9")));
        assertNull(fetch(CSS + SHA, false, "GET", Map.of("Authorization", "Bearer x")));
    }
}
