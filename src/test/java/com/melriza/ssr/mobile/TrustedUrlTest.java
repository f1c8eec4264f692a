/*
 * Table tests for the URL rules. check feeds every value to one predicate and expects the same
 * answer for all of them, passing the value as the assertion message so a failure names the
 * offending input.
 */
package com.melriza.ssr.mobile;

import static org.junit.Assert.assertEquals;

import java.util.function.Predicate;

import org.junit.Test;

public class TrustedUrlTest {
    private static void check(Predicate<String> rule, boolean expected, String... values) {
        for (String value : values) {
            assertEquals(value, expected, rule.test(value));
        }
    }

    @Test
    public void onlyHttpsOnThePortalHostIsTrusted() {
        // Scheme and host compare case-insensitively, and an explicit port 443 is accepted. Null,
        // empty input, plain http, look-alike hosts, userinfo, other ports, spaces, backslashes,
        // control characters, bad percent escapes and an 8192-character path are all refused.
        check(TrustedUrl::isTrusted, true, TrustedUrl.HOME, "HTTPS://Portal.Example:443/a?b#c");
        check(TrustedUrl::isTrusted, false, null, "", "http://portal.example/", "https://portal.example.evil/",
                "https://evil.example/", "https://u@portal.example/", "https://portal.example:8443/",
                "https://portal.example/a b", "https://portal.example/a\\b", "https://portal.example/\u007f",
                "https://portal.example/%zz", TrustedUrl.ORIGIN + "/" + "a".repeat(8192));
    }

    @Test
    public void loginAndMobilePathsNeedTheTrustedHost() {
        // Login covers /login with an optional trailing slash and query, plus the /p/ path shown;
        // deeper paths, longer names and plain http are not login.
        check(TrustedUrl::isLogin, true, TrustedUrl.ORIGIN + "/login", TrustedUrl.ORIGIN + "/login/?next=x",
                TrustedUrl.ORIGIN + "/p/dc5a821f");
        check(TrustedUrl::isLogin, false, TrustedUrl.ORIGIN + "/login/x", TrustedUrl.ORIGIN + "/loginx",
                "http://portal.example/login");
        // The mobile frontend is /mobile and paths under the home URL, on the trusted host only.
        check(TrustedUrl::isMobileFrontend, true, TrustedUrl.ORIGIN + "/mobile", TrustedUrl.HOME + "reports");
        check(TrustedUrl::isMobileFrontend, false, TrustedUrl.ORIGIN + "/mobile2", TrustedUrl.ORIGIN,
                "https://evil.example/mobile/");
    }

    @Test
    public void downloadsComeFromTrustedNonLoginPagesOrTheirBlobs() {
        // Downloads come from trusted non-login URLs or from blob URLs of the trusted origin; data
        // URLs are refused.
        check(TrustedUrl::isDownload, true, TrustedUrl.ORIGIN + "/f/a.pdf", "blob:" + TrustedUrl.ORIGIN + "/4f1c");
        check(TrustedUrl::isDownload, false, null, TrustedUrl.ORIGIN + "/login", "blob:https://evil.example/4f1c",
                "data:text/plain,a");
    }

    @Test
    public void externalLinksAndTheirLabels() {
        // External means http(s) with a host and no userinfo, tel with digits and dialling
        // punctuation (41 digits is too long), or mailto without encoded CR or LF in its query.
        check(TrustedUrl::isExternal, true, "https://example.org/a", "HTTP://example.org", "tel:+1(555)010-0.1",
                "mailto:a@example.org?subject=hi");
        check(TrustedUrl::isExternal, false, null, "relative/path", "https://u@example.org/", "https:///a",
                "tel:12a", "tel:" + "1".repeat(41), "mailto:a@example.org?body=a%0Db", "mailto:a@x?cc=%0ab@y",
                "javascript:alert(1)", "intent://x#Intent;end", "file:///etc/hosts");
        // The label is the host even when userinfo is present, the scheme for mailto and tel, and
        // empty when the URL cannot be parsed.
        assertEquals("example.org", TrustedUrl.externalLabel("https://u@example.org/a"));
        assertEquals("mailto", TrustedUrl.externalLabel("mailto:a@example.org"));
        assertEquals("tel", TrustedUrl.externalLabel("tel:123"));
        assertEquals("", TrustedUrl.externalLabel("https://example.org/a b"));
    }
}
