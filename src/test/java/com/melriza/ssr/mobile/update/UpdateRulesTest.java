/*
 * Checks UpdatePolicy field validation, the APK URL rule, available/required decisions and
 * identity, plus UpdateProgressState arithmetic, as plain JUnit with no Android runtime. The with
 * helper builds a policy from a valid baseline with one field replaced.
 */
package com.melriza.ssr.mobile.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateRulesTest {
    static final String ID = "0f8c2f6e-8d52-4a37-9b1e-3c2d1e0a9b7c", PKG = "com.melriza.ssr.mobile.debug";
    static final String SHA = "ab".repeat(32), CERT = "cd".repeat(32);
    static final String URL = "https://portal.example/api/mobile/update/apk?release=" + ID;
    static final long MAX = UpdatePolicy.MAX_APK_BYTES;

    /** A valid policy (versionCode 30, minimum 0) with field i replaced by value; the URL follows the id. */
    static UpdatePolicy with(int i, Object value) {
        // The fields follow the constructor order: id, revision, package, versionCode,
        // versionName, minimum, SHA-256, certificate, bytes, URL, notes; the last two constructor
        // arguments are the expected package and certificate.
        Object[] v = {ID, 1L, PKG, 30L, "0.1.29", 0L, SHA, CERT, 4096L, null, ""};
        v[i] = value;
        // The URL is rebuilt around the current id unless the URL itself is the field under test.
        if (i != 9) v[9] = URL.replace(ID, (String) v[0]);
        return new UpdatePolicy((String) v[0], (long) v[1], (String) v[2], (long) v[3], (String) v[4],
            (long) v[5], (String) v[6], (String) v[7], (long) v[8], (String) v[9], (String) v[10], PKG, CERT);
    }

    @Test
    public void policyTakesEachFieldOnlyWithinItsRule() {
        // Boundary values that must be accepted; the with call throws if any is refused.
        Object[][] edges = {{3, (long) Integer.MAX_VALUE}, {5, 30L}, {8, MAX}, {4, "A-z_.9".repeat(10)}, {10, "n".repeat(2000)}};
        for (Object[] ok : edges) with((int) ok[0], ok[1]);
        // Each entry is a field index and a value just past its rule, such as a minimum of 31
        // above version 30 or 4095 bytes.
        Object[][] bad = {{0, ID.toUpperCase()}, {0, ID + "0"}, {1, 0L}, {2, "com.melriza.ssr.mobile"},
            {3, 0L}, {3, Integer.MAX_VALUE + 1L}, {5, -1L}, {5, 31L}, {8, 4095L}, {8, MAX + 1},
            {4, "0.1 29"}, {4, "v".repeat(61)}, {6, SHA.toUpperCase()}, {6, SHA.substring(1)},
            {7, "ef".repeat(32)}, {7, null}, {10, "n".repeat(2001)}, {10, null}, {9, URL.replace("https", "http")}};
        for (Object[] no : bad) {
            assertThrows(String.valueOf(no[1]), IllegalArgumentException.class, () -> with((int) no[0], no[1]));
        }
    }

    @Test
    public void apkUrlIsOnlyThePortalsHttpsRouteForTheRelease() {
        assertTrue(UpdatePolicy.validUrl(URL, ID));
        String path = "/api/mobile/update/apk?release=" + ID;
        for (String url : new String[] {"https://updates.example" + path, "https://mobile.acme.example" + path,
            "https://portal.example:8443" + path, "https://user@portal.example" + path, URL + "#top", URL + "&x=1",
            "https://portal.example/api/mobile/update/apk/?release=" + ID, "https://portal.example/api/mobile/update?release=" + ID,
            "//portal.example" + path, "https://portal.example/api/mobile/update/apk?release=" + ID.replace('f', 'e'), "https://portal.example" + path + " "}) {
            assertFalse(url, UpdatePolicy.validUrl(url, ID));
        }
    }

    @Test
    public void requiredOnlyBelowTheMinimumOfANewerRelease() {
        // With minimum 30 and version 30, build 29 sees an update that is required, and build 30
        // sees neither.
        UpdatePolicy gate = with(5, 30L);
        assertTrue(gate.available(29) && gate.required(29));
        assertFalse(gate.available(30) || gate.required(30));
        UpdatePolicy optional = with(5, 29L);
        assertTrue(optional.available(29));
        assertFalse(optional.required(29));
        // identity joins release id, revision and APK digest with colons.
        assertEquals(ID + ":1:" + SHA, optional.identity());
    }

    @Test
    public void progressCountsWholeBytesWithinTheDownloadOnly() {
        // 1048575 of 1048576 bytes gives 99 percent and 999 permille, rounded down.
        UpdateProgressState almost = UpdateProgressState.downloading(1_048_575, 1_048_576);
        assertEquals(99, almost.percent());
        assertEquals(999, almost.permille());
        assertEquals(100, UpdateProgressState.verifying(4096).percent());
        assertEquals(0, UpdateProgressState.preparing(MAX).permille());
        // Refused pairs of bytes done and total: a zero total, negative progress, done above
        // total, and a total above MAX.
        long[][] bad = {{0, 0}, {-1, 10}, {11, 10}, {0, MAX + 1}};
        for (long[] no : bad) {
            assertThrows(IllegalArgumentException.class, () -> UpdateProgressState.downloading(no[0], no[1]));
        }
    }
}
