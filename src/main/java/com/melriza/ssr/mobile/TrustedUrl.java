/*
 * Classifies URL strings against one fixed HTTPS host, so callers can decide whether to load a
 * link, download it, or hand it to another app. Every check starts with the private parse step,
 * which refuses null, empty, over-long or space-bearing input before java.net.URI sees it; a null
 * result means the string is refused. isTrusted is the base test. isLogin, isMobileFrontend and
 * isDownload each require it and then look at the path, while isExternal applies its own rules for
 * each scheme.
 */
package com.melriza.ssr.mobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class TrustedUrl {
    private TrustedUrl() {
    }

    public static final String ORIGIN = "https://portal.example";
    public static final String HOME = "https://portal.example/mobile/";

    private static final String HOST = "portal.example";

    /**
     * Requires https, the exact HOST (case ignored), no user-info, no port or port 443, and an
     * authority with no percent escapes. For example, a URL on HOST with port 8443 fails on the
     * port, and one with a user@ prefix fails on the user-info.
     */
    public static boolean isTrusted(String value) {
        URI uri = parse(value);
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && HOST.equalsIgnoreCase(uri.getHost())
                && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getRawAuthority() != null
                && !uri.getRawAuthority().contains("%");
    }

    public static boolean isLogin(String value) {
        if (!isTrusted(value)) {
            return false;
        }
        // parse cannot return null here because isTrusted already parsed the same string. getPath
        // is the decoded path, so a percent-escaped spelling of a login path also matches.
        String path = parse(value).getPath();
        return "/login".equals(path) || "/login/".equals(path) || "/p/dc5a821f".equals(path);
    }

    public static boolean isMobileFrontend(String value) {
        if (!isTrusted(value)) {
            return false;
        }
        // The raw path is used, so escaped characters are not decoded into a match. /mobile and
        // /mobile/x pass, but /mobilex does not.
        String path = parse(value).getRawPath();
        return "/mobile".equals(path) || (path != null && path.startsWith("/mobile/"));
    }

    /**
     * Login URLs are never downloads. A blob: URL counts only when the text after its
     * five-character prefix passes isTrusted.
     */
    public static boolean isDownload(String value) {
        if (isTrusted(value)) {
            return !isLogin(value);
        }
        return value != null
                && value.startsWith("blob:")
                && isTrusted(value.substring(5));
    }

    public static boolean isExternal(String value) {
        URI uri = parse(value);
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if ("https".equals(scheme) || "http".equals(scheme)) {
            return uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && uri.getRawAuthority() != null
                    && !uri.getRawAuthority().contains("%");
        }
        if ("tel".equals(scheme)) {
            // Allows 1 to 40 characters made of digits, plus, parentheses, dots, hyphens and
            // spaces. Spaces are already rejected by parse.
            return uri.getRawSchemeSpecificPart().matches("[+0-9(). -]{1,40}");
        }
        if ("mailto".equals(scheme)) {
            // Reject encoded line breaks that could inject mail headers
            return !uri.getRawSchemeSpecificPart().isEmpty()
                    && !value.toLowerCase(Locale.ROOT).matches(".*%0[ad].*");
        }
        // Any other scheme is not handed out.
        return false;
    }

    public static String externalLabel(String value) {
        URI uri = parse(value);
        if (uri == null) {
            return "";
        }
        // Gives the host for web links and the scheme for hostless links such as tel or mailto.
        // Unparseable input gives an empty string.
        return uri.getHost() == null ? uri.getScheme() : uri.getHost();
    }

    private static URI parse(String value) {
        // The 8192-character cap is applied before the per-character scan.
        if (value == null || value.isEmpty() || value.length() > 8192) {
            return null;
        }
        // Control characters, spaces and backslashes are never accepted
        for (int index = 0; index < value.length(); index++) {
            char item = value.charAt(index);
            if (item <= 0x20 || item == 0x7f || item == '\\') {
                return null;
            }
        }
        try {
            return new URI(value);
        } catch (URISyntaxException exception) {
            return null;
        }
    }
}
