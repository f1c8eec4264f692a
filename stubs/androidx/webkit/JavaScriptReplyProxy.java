/*
 * Stand-in for androidx.webkit's JavaScriptReplyProxy: the app's way back to one frame's
 * injected object. What the app posts is kept, in order, for the page's side to read.
 */
package androidx.webkit;

import java.util.ArrayList;
import java.util.List;

public final class JavaScriptReplyProxy {
    private final List<String> replies = new ArrayList<>();

    JavaScriptReplyProxy() {
    }

    public void postMessage(String message) {
        replies.add(message);
    }

    /** The page's side: every message the app has posted to this frame so far. */
    public List<String> replies() {
        return replies;
    }
}
