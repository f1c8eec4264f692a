/*
 * Serves bundled release assets to a WebView, but only after each file's bytes match the size and
 * SHA-256 digest listed in a packaged manifest. The manifest is parsed once, lazily, into an
 * immutable path-to-Resource map. fingerprint, verifiedText and intercept all read from that map.
 * intercept serves a subresource GET only when its query names that exact digest, and returns null
 * otherwise so the WebView loads the request normally. Each Resource caches its digest check, so a
 * file is hashed at most once per instance.
 */
package com.melriza.ssr.mobile;

import android.content.res.AssetManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps immutable URL identities to release assets after byte-level verification.
 */
final class PackagedStaticResources {
    /**
     * Folder holding manifest.json and, under files/, the asset tree; a manifest path is appended
     * to ROOT + "files".
     */
    private static final String ROOT = "ssr-static-v1/";
    private static final String QUERY = "ssr_asset_v1=";
    /**
     * 128 * 1024 = 131072 bytes; readManifest fails beyond this.
     */
    private static final int MAX_MANIFEST_BYTES = 128 * 1024;
    /**
     * 8 MiB cap on a declared asset size; a larger entry invalidates the whole manifest.
     */
    private static final int MAX_ASSET_BYTES = 8 * 1024 * 1024;
    /**
     * 64 lowercase hex characters, the text form of a 32-byte SHA-256 digest, which decodeHex
     * relies on.
     */
    private static final Pattern DIGEST = Pattern.compile("[0-9a-f]{64}");
    /**
     * Optional first query parameter, v= or r= with 1 to 128 characters, that may precede the
     * asset parameter.
     */
    private static final Pattern ORIGINAL_VERSION =
        Pattern.compile("(?:v|r)=[A-Za-z0-9_.-]{1,128}");
    /**
     * Each segment must start with a letter, digit, underscore or hyphen, so empty, "." and ".."
     * segments never match, and '%' never appears.
     */
    private static final Pattern PATH =
        Pattern.compile("(/[A-Za-z0-9_-][A-Za-z0-9_.-]*)+");
    /**
     * Paths under these first segments, in any letter case, are never accepted as static even if
     * listed.
     */
    private static final Pattern SERVER_PATH =
        Pattern.compile(
            "/(api|auth|login|download|downloads|upload|uploads|media|files|attachments)/.*",
            Pattern.CASE_INSENSITIVE);
    /**
     * One unmodifiable map shared by every intercepted response: no-store keeps the WebView from
     * caching and nosniff holds it to the declared MIME type.
     */
    private static final Map<String, String> RESPONSE_HEADERS;

    static {
        final var headers = new HashMap<String, String>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        RESPONSE_HEADERS = Collections.unmodifiableMap(headers);
    }

    private final AssetManager assets;
    /**
     * Null until the first manifest() call; afterwards never reassigned, even when parsing failed.
     */
    private Map<String, Resource> resources;

    PackagedStaticResources(final AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Returns the manifest digest without reading the asset, so this succeeds even for a file that
     * would fail verification.
     */
    String fingerprint(final String path) throws IOException {
        final var resource = manifest().get(path);
        if (resource == null) {
            throw new IOException("Preview resource is missing");
        }
        return resource.sha256;
    }

    String verifiedText(final String path) throws IOException {
        final var resource = manifest().get(path);
        if (resource == null || !resource.mime.startsWith("text/")) {
            throw new IOException("Preview text resource is missing");
        }
        try (final var input = resource.openVerified(assets)) {
            if (input == null) {
                throw new IOException("Preview text resource integrity mismatch");
            }
            // Sized to the declared length, which openVerified has just confirmed equals the real
            // length.
            final var out = new ByteArrayOutputStream(resource.bytes);
            final var buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    WebResourceResponse intercept(final WebResourceRequest request) {
        // Null leaves the request to normal loading; main-frame navigations and non-GET methods
        // are never served from assets.
        if (request.isForMainFrame() || !"GET".equals(request.getMethod())) {
            return null;
        }
        // Partial-content and credentialed requests fall through, since the response is always a
        // full 200 body.
        for (final var header : request.getRequestHeaders().keySet()) {
            if ("Range".equalsIgnoreCase(header) || "Authorization".equalsIgnoreCase(header)) {
                return null;
            }
        }
        final var url = request.getUrl().toString();
        // Cheap substring test first; the URI is parsed only if TrustedUrl.isTrusted also accepts
        // it.
        if (!url.contains(QUERY) || !TrustedUrl.isTrusted(url)) {
            return null;
        }
        final var parsed = URI.create(url);
        if (parsed.getRawFragment() != null) {
            return null;
        }
        // The raw, still percent-encoded path is the key, so an encoded path never matches because
        // PATH excludes '%'.
        final var resource = manifest().get(parsed.getRawPath());
        if (resource == null || !matchesQuery(parsed.getRawQuery(), resource.sha256)) {
            return null;
        }
        try {
            // The open stream becomes the response body; this method does not close it.
            final var input = resource.openVerified(assets);
            if (input == null) {
                return null;
            }
            return new WebResourceResponse(
                resource.mime,
                resource.textEncoding(),
                200,
                "OK",
                RESPONSE_HEADERS,
                input);
        } catch (final IOException ignored) {
            return null;
        }
    }

    /**
     * Accepts "ssr_asset_v1=<digest>" alone, or one version parameter then it: for
     * "v=3.1&ssr_asset_v1=<digest>" the '&' is at index 5, "v=3.1" matches ORIGINAL_VERSION and
     * the rest equals probe. Other orders or extra parameters fail.
     */
    private static boolean matchesQuery(final String query, final String sha256) {
        if (query == null) {
            return false;
        }
        final var probe = QUERY + sha256;
        if (probe.equals(query)) {
            return true;
        }
        final var separator = query.indexOf('&');
        return separator > 0
            && ORIGINAL_VERSION.matcher(query.substring(0, separator)).matches()
            && probe.equals(query.substring(separator + 1));
    }

    /**
     * Synchronized so concurrent first calls parse once; a wrong schema, a missing or oversized
     * file, or any bad entry leaves the map empty for this instance's life, so nothing is served.
     */
    private synchronized Map<String, Resource> manifest() {
        if (resources != null) {
            return resources;
        }
        try (final var input = assets.open(ROOT + "manifest.json")) {
            final var manifest =
                new String(readManifest(input), StandardCharsets.UTF_8);
            final var root = new JSONObject(manifest);
            if (root.getInt("schema") != 1) {
                throw new JSONException("Unsupported asset schema");
            }
            final var entries = root.getJSONArray("resources");
            final var parsed = new HashMap<String, Resource>();
            for (int i = 0; i < entries.length(); i++) {
                final var entry = entries.getJSONObject(i);
                final var path = entry.getString("path");
                final var digest = entry.getString("sha256");
                final var size = entry.getInt("bytes");
                // Text after the last '.'; a path with no dot yields the whole path, which has no
                // MIME type and rejects the manifest.
                final var mime = mimeType(path.substring(path.lastIndexOf('.') + 1));
                // Duplicates, malformed digests, unknown types and sizes outside 1 to
                // MAX_ASSET_BYTES fail the whole manifest instead of skipping the entry.
                if (!isStaticPath(path) || !DIGEST.matcher(digest).matches()
                    || mime == null || size <= 0 || size > MAX_ASSET_BYTES
                    || parsed.containsKey(path)) {
                    throw new JSONException("Invalid packaged asset");
                }
                parsed.put(path, new Resource(ROOT + "files" + path, digest, mime, size));
            }
            resources = Collections.unmodifiableMap(parsed);
        } catch (final IOException | JSONException ignored) {
            resources = Collections.emptyMap();
        }
        return resources;
    }

    private static boolean isStaticPath(final String path) {
        return PATH.matcher(path).matches() && !SERVER_PATH.matcher(path).matches();
    }

    private static String mimeType(final String extension) {
        return switch (extension) {
            case "css" -> "text/css";
            case "js", "mjs" -> "text/javascript";
            case "svg" -> "image/svg+xml";
            case "png" -> "image/png";
            case "webp" -> "image/webp";
            case "woff" -> "font/woff";
            case "woff2" -> "font/woff2";
            case "ttf" -> "font/ttf";
            default -> null;
        };
    }

    private static byte[] readManifest(final InputStream input) throws IOException {
        final var out = new ByteArrayOutputStream();
        final var buffer = new byte[4096];
        for (int n; (n = input.read(buffer)) != -1;) {
            // Checked before each write, so no more than MAX_MANIFEST_BYTES is ever buffered.
            if (out.size() + n > MAX_MANIFEST_BYTES) {
                throw new IOException("Asset manifest too large");
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * One manifest entry: asset path, expected digest, MIME type and exact byte count.
     */
    private static final class Resource {
        final String assetPath;
        final String sha256;
        final String mime;
        final int bytes;
        /**
         * Null means not yet checked.
         */
        private Boolean verified;

        Resource(
            final String assetPath,
            final String sha256,
            final String mime,
            final int bytes) {
            this.assetPath = assetPath;
            this.sha256 = sha256;
            this.mime = mime;
            this.bytes = bytes;
        }

        /**
         * Text types and SVG are decoded as UTF-8; binary types get no encoding.
         */
        String textEncoding() {
            return mime.startsWith("text/") || "image/svg+xml".equals(mime)
                ? "UTF-8" : null;
        }

        /**
         * Hashes under the object lock, then opens a fresh streaming copy only if the file
         * matched. Returns null on a size or digest mismatch or missing SHA-256; an IOException
         * while hashing propagates.
         */
        InputStream openVerified(final AssetManager assets) throws IOException {
            synchronized (this) {
                // The digest check runs once; its result is cached for later opens.
                if (verified == null) {
                    // Set before reading, so an early return or exception leaves a cached failure.
                    verified = false;
                    try (final var input = assets.open(assetPath)) {
                        final var digest = MessageDigest.getInstance("SHA-256");
                        final var buffer = new byte[8192];
                        var copied = 0;
                        for (int n; (n = input.read(buffer)) != -1;) {
                            copied += n;
                            // Stops once the file exceeds its declared size, so an oversized file
                            // is never fully read.
                            if (copied > bytes) {
                                return null;
                            }
                            digest.update(buffer, 0, n);
                        }
                        verified = copied == bytes
                            && MessageDigest.isEqual(digest.digest(), decodeHex(sha256));
                    } catch (final NoSuchAlgorithmException error) {
                        return null;
                    }
                }
                // Reopens because the hashing stream was consumed and closed.
                return verified ? assets.open(assetPath, AssetManager.ACCESS_STREAMING) : null;
            }
        }

        /**
         * Two hex characters per byte, so "ff" at index 0 becomes byte -1; input already matched
         * DIGEST, so parseInt cannot throw.
         */
        private static byte[] decodeHex(final String hex) {
            final var bytes = new byte[32];
            for (var i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return bytes;
        }
    }
}
