/*
 * Stand-in for androidx.webkit's WebViewCompat, playing the Chromium WebView provider that this
 * host lacks. It keeps, per WebView, each message listener with its object name and allowed
 * origin rules and each document-start script with its rules. It runs no JavaScript: the page's
 * side (a test, the start, any run) posts through postFromPage as a frame of some origin would,
 * and reads the app's answers from the returned JavaScriptReplyProxy.
 */
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                JavaScriptReplyProxy replyProxy);
    }

    private static final class Listener {
        final Set<String> rules;
        final WebMessageListener listener;
        final Map<String, JavaScriptReplyProxy> frames = new LinkedHashMap<>();

        Listener(Set<String> rules, WebMessageListener listener) {
            this.rules = rules;
            this.listener = listener;
        }
    }

    private static final class Script {
        final String source;
        final Set<String> rules;

        Script(String source, Set<String> rules) {
            this.source = source;
            this.rules = rules;
        }
    }

    private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, List<Script>> SCRIPTS = new WeakHashMap<>();

    private WebViewCompat() {
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
            WebMessageListener listener) {
        Map<String, Listener> named = LISTENERS.computeIfAbsent(webView, ignored -> new LinkedHashMap<>());
        if (named.containsKey(jsObjectName)) {
            throw new IllegalArgumentException("Duplicate JavaScript object name " + jsObjectName);
        }
        named.put(jsObjectName, new Listener(allowedOriginRules, listener));
    }

    public static void addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        SCRIPTS.computeIfAbsent(webView, ignored -> new ArrayList<>()).add(new Script(script, allowedOriginRules));
    }

    /**
     * The page's side: a frame of the given origin posts data to the injected object. Returns that
     * frame's reply proxy, or null when the object is not injected into frames of that origin.
     */
    public static JavaScriptReplyProxy postFromPage(WebView webView, String jsObjectName, String origin,
            boolean isMainFrame, String data) {
        Map<String, Listener> named = LISTENERS.get(webView);
        Listener entry = named == null ? null : named.get(jsObjectName);
        if (entry == null || !matches(entry.rules, origin)) {
            return null;
        }
        JavaScriptReplyProxy proxy = entry.frames.computeIfAbsent(origin + (isMainFrame ? "#main" : "#sub"),
                ignored -> new JavaScriptReplyProxy());
        entry.listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), isMainFrame, proxy);
        return proxy;
    }

    /** The page's side: the scripts injected at document start into a document of the origin. */
    public static List<String> documentStartScripts(WebView webView, String origin) {
        List<String> result = new ArrayList<>();
        for (Script script : SCRIPTS.getOrDefault(webView, new ArrayList<>())) {
            if (matches(script.rules, origin)) {
                result.add(script.source);
            }
        }
        return result;
    }

    private static boolean matches(Set<String> rules, String origin) {
        return rules.contains("*") || rules.contains(origin);
    }
}
