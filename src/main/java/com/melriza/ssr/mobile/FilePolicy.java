package com.melriza.ssr.mobile;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class FilePolicy {
  /**
   * 25 MiB, that is 26,214,400 bytes.
   */
  public static final long MAX_BYTES = 25 * 1024 * 1024;
  public static final int CHUNK_BYTES = 32 * 1024;
  public static final int MAX_MESSAGE_CHARS = 46_000;

  private FilePolicy() {}

  public static String fileName(String input) {
    // Replaces control and format characters, path separators and reserved characters with "_".
    // Leading dots and spaces are stripped so the name cannot be hidden or "..".
    String name = input == null ? "" : input.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|\\p{Cf}]", "_").replaceAll("^[ .]+", "").trim();
    if (name.isEmpty()) name = "SSR-attachment";
    // Shorten overly long names while keeping a short extension
    if (name.getBytes(StandardCharsets.UTF_8).length > 180) {
      // The extension, including its dot, is kept only if it is 1 to 12 characters and the dot is
      // not first.
      int dot = name.lastIndexOf('.'), tail = dot > 0 ? name.length() - dot : 0;
      String ext = tail > 0 && tail <= 12 ? name.substring(dot) : "", base = ext.isEmpty() ? name : name.substring(0, dot);
      while ((base + ext).getBytes(StandardCharsets.UTF_8).length > 180) base = base.substring(0, base.offsetByCodePoints(base.length(), -1));
      name = base + ext;
    }
    return name;
  }

  public static String mime(String input) {
    // Parameters and case are dropped: "Text/HTML; charset=utf-8" becomes "text/html". Anything
    // not shaped like type/subtype becomes octet-stream.
    String value = input == null ? "" : input.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    return value.matches("[a-z0-9.+-]+/[a-z0-9.+-]+") ? value : "application/octet-stream";
  }

  public static boolean isHtml(String type) { return "text/html".equals(mime(type)) || "application/xhtml+xml".equals(mime(type)); }
}
