/*
 * Checks a release description for an app update in its constructor and exposes it as immutable
 * public fields. Any value out of bounds, or any mismatch, throws the same
 * IllegalArgumentException. The package name and signing certificate must equal the expected
 * values passed in, and the download URL must point at the fixed update path on the TrustedUrl
 * origin host for this exact release. Once built, available and required compare an installed
 * version code against versionCode and minimum.
 */
package com.melriza.ssr.mobile.update;

import com.melriza.ssr.mobile.TrustedUrl;

import java.net.URI;

public final class UpdatePolicy {
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes; UpdateProgressState also uses this as the upper bound
     * for a download total.
     */
    public static final long MAX_APK_BYTES = 20L * 1024L * 1024L;
    public final String releaseId;
    public final long revision;
    public final String packageName;
    public final long versionCode;
    public final String versionName;
    public final long minimum;
    public final String sha256;
    public final String certificate;
    public final long bytes;
    public final String url;
    public final String notes;

    public UpdatePolicy(String releaseId, long revision, String packageName, long versionCode,
                 String versionName, long minimum, String sha256, String certificate, long bytes,
                 String url, String notes, String expectedPackage, String expectedCertificate) {
        // All checks feed one condition, so any failure gives the same exception. minimum may
        // equal versionCode but not exceed it, versionCode must fit in an int, and bytes must lie
        // between 4096 and MAX_APK_BYTES inclusive.
        if (releaseId == null || !releaseId.matches("[a-f0-9-]{36}") || revision < 1
                || !expectedPackage.equals(packageName) || versionCode < 1 || versionCode > Integer.MAX_VALUE
                || minimum < 0 || minimum > versionCode || bytes < 4096 || bytes > MAX_APK_BYTES
                || versionName == null || !versionName.matches("[A-Za-z0-9._-]{1,60}")
                || sha256 == null || !sha256.matches("[a-f0-9]{64}")
                || certificate == null || !expectedCertificate.equals(certificate)
                || notes == null || notes.length() > 2000 || !validUrl(url, releaseId)) {
            throw new IllegalArgumentException("Invalid update policy");
        }
        this.releaseId = releaseId;
        this.revision = revision;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minimum = minimum;
        this.sha256 = sha256;
        this.certificate = certificate;
        this.bytes = bytes;
        this.url = url;
        this.notes = notes;
    }

    public boolean available(long installed) {
        return installed < versionCode;
    }

    /**
     * Example with versionCode 12 and minimum 10: installed 9 is required, installed 10 or 11 is
     * only available, and installed 12 is neither.
     */
    public boolean required(long installed) {
        return available(installed) && installed < minimum;
    }

    /**
     * Joins release, revision and digest with colons, so a new revision or a new digest yields a
     * different key.
     */
    public String identity() {
        return releaseId + ":" + revision + ":" + sha256;
    }

    /**
     * Accepts only an https URL on the TrustedUrl origin's host with no explicit port, user info
     * or fragment. The raw path must match exactly, and the raw query must be exactly release=
     * followed by the release id. Any parse exception returns false.
     */
    public static boolean validUrl(String value, String release) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && URI.create(TrustedUrl.ORIGIN).getHost().equals(uri.getHost())
                    && uri.getPort() == -1 && uri.getUserInfo() == null
                    && uri.getRawFragment() == null
                    && "/api/mobile/update/apk".equals(uri.getRawPath())
                    && ("release=" + release).equals(uri.getRawQuery());
        } catch (Exception ignored) {
            return false;
        }
    }
}
