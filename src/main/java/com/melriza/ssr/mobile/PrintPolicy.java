/*
 * Limits on printable HTML, the inline resources it may load and its job title.
 */
package com.melriza.ssr.mobile;

final class PrintPolicy {
    static final int MAX_HTML_CHARS = 2_097_152;
    static final int MAX_MESSAGE_CHARS = 12_583_936;

    static boolean document(final String html) {
        return html != null && !html.isBlank() && html.length() <= MAX_HTML_CHARS;
    }

    /**
     * Only case-insensitive base64 data URLs of the listed image and font types pass.
     */
    static boolean resource(final String url) {
        return url != null && url.matches(
            "(?is)data:(?:image/(?:png|jpeg|webp)|"
                + "font/(?:ttf|otf|woff2?)|"
                + "application/(?:octet-stream|x-font-ttf|font-woff));base64,"
                + "[a-z0-9+/=\\r\\n]+");
    }

    /**
     * Control and format characters become spaces; null or blank gives "SSR report"; the result is
     * cut to 100 characters.
     */
    static String title(final String title) {
        final var safe = title == null
            ? "SSR report"
            : title.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").trim();
        return safe.isEmpty() ? "SSR report" : safe.substring(0, Math.min(safe.length(), 100));
    }
}
