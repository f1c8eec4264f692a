/*
 * Holds stateless checks that WebPermissionController uses before a page may get camera,
 * microphone or location access. trusted requires the current page to pass TrustedUrl.isTrusted
 * without being a login page, and the requesting origin to pass isTrusted too. resources reduces a
 * request to the two supported capture types.
 */
package com.melriza.ssr.mobile;

import android.webkit.PermissionRequest;

import java.net.URI;
import java.util.LinkedHashSet;

final class WebPermissionPolicy {
    static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    private WebPermissionPolicy() {
    }

    static boolean trusted(String page, String requestOrigin) {
        if (!TrustedUrl.isTrusted(page)
                || TrustedUrl.isLogin(page)
                || !TrustedUrl.isTrusted(requestOrigin)) {
            return false;
        }
        // The origin must be a bare scheme and host without path, query or fragment
        try {
            URI origin = new URI(requestOrigin);
            String path = origin.getRawPath();
            return (path == null || path.isEmpty() || "/".equals(path))
                    && origin.getRawQuery() == null
                    && origin.getRawFragment() == null;
        } catch (Exception exception) {
            return false;
        }
    }

    static String[] resources(String[] requested) {
        // Null, empty, or more than 8 entries gives an empty array, which callers treat as a
        // refusal.
        if (requested == null || requested.length == 0 || requested.length > 8) {
            return new String[0];
        }
        LinkedHashSet<String> allowed = new LinkedHashSet<>();
        for (String resource : requested) {
            // One unsupported resource rejects the whole list instead of being dropped. Duplicates
            // collapse, so VIDEO, VIDEO, AUDIO gives VIDEO, AUDIO.
            if (!VIDEO.equals(resource) && !AUDIO.equals(resource)) {
                return new String[0];
            }
            allowed.add(resource);
        }
        return allowed.toArray(new String[0]);
    }
}
