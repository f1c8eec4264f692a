/*
 * Stand-in for androidx.webkit's WebMessageCompat: a message that a page posted, as a string.
 */
package androidx.webkit;

public final class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
