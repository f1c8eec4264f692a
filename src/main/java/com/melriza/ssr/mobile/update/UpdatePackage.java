/*
 * Hex-encodes digests, reads the running app's signing-certificate digest, and verifies a
 * downloaded APK against an UpdatePolicy. verify runs the cheap checks first: size, then the
 * file's SHA-256, then the package name, version and signer that PackageManager parses from the
 * archive, compared with both the policy and the installed app. Each mismatch throws
 * IllegalArgumentException, and callers treat any exception as a failed update.
 */
package com.melriza.ssr.mobile.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;

/** Integrity helpers for downloaded release APKs. */
public final class UpdatePackage {
    private UpdatePackage() {
    }

    /**
     * Two lowercase digits per byte; masking with 0xff stops sign extension, so byte -1 becomes
     * "ff" rather than "ffffffff".
     */
    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) {
            out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return out.toString();
    }

    /**
     * SHA-256 hex of the installed app's one signing certificate.
     */
    public static String signer(Context context) throws Exception {
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        return certificate(context.getPackageManager().getPackageInfo(context.getPackageName(), flags));
    }

    /**
     * On API 28 and later, missing signing info or multiple signers are rejected; in every case
     * exactly one signature is required, so two signatures throw.
     */
    private static String certificate(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) {
                throw new IllegalArgumentException();
            }
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length != 1) throw new IllegalArgumentException();
        return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    /** Throws unless the size, SHA-256, package, version and signer all match. */
    public static void verify(Context context, File file, UpdatePolicy policy)
        throws Exception {
        // Checked before hashing so a wrong-sized file is rejected without reading it.
        if (file.length() != policy.bytes) throw new IllegalArgumentException("Size mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!policy.sha256.equals(hex(digest.digest()))) {
            throw new IllegalArgumentException("Checksum mismatch");
        }
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo info = context.getPackageManager()
            .getPackageArchiveInfo(file.getAbsolutePath(), flags);
        // A null result means the archive could not be parsed as a package.
        if (info == null || !context.getPackageName().equals(info.packageName)) {
            throw new IllegalArgumentException("Different app");
        }
        long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode()
            : info.versionCode;
        PackageInfo installedInfo = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0);
        long installedCode = Build.VERSION.SDK_INT >= 28 ? installedInfo.getLongVersionCode()
            : installedInfo.versionCode;
        // The archive's version must equal the policy's and exceed the installed one; with 41
        // installed and a policy of 42, an archive of 42 passes and 41 throws.
        if (code != policy.versionCode || code <= installedCode
            || !policy.versionName.equals(info.versionName)) {
            throw new IllegalArgumentException("Invalid version");
        }
        // The archive's signer must match both the policy certificate and the installed app's
        // signer.
        if (!policy.certificate.equals(certificate(info))
            || !policy.certificate.equals(signer(context))) {
            throw new IllegalArgumentException("Different signer");
        }
    }
}
