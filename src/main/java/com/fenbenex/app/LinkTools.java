/*
 * Turns pasted text into normalized http(s) URLs and classifies media links. Every URL returned by
 * firstUrl, inputUrl and resolve has passed cleanUrl, which drops the fragment and gives an empty
 * string on any rejection. kind guesses a media type from a MIME type or the URL, and magic
 * guesses one from raw bytes. isDirect, extension and mime map those kind strings onward. The
 * remaining helpers build origins, short hashes and readable sizes, durations and aspect ratios.
 */
package com.fenbenex.app;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LinkTools {
    /**
     * A match ends at whitespace, angle brackets, a straight or curly double quote, or an
     * ideographic full stop, so URLs embedded in prose stop at those characters.
     */
    private static final Pattern HTTP = Pattern.compile("https?://[^\\s<>\\\"“”。]+", Pattern.CASE_INSENSITIVE);
    private LinkTools() {}

    public static String firstUrl(String text) {
        if (text == null) return "";
        String clean = cleanUrl(text.trim());
        if (!clean.isEmpty()) return clean;
        Matcher matcher = HTTP.matcher(text.trim());
        if (!matcher.find()) return "";
        String value = matcher.group();
        while (!value.isEmpty() && ".,;!。，；！、】》’\'".indexOf(value.charAt(value.length() - 1)) >= 0) value = value.substring(0, value.length() - 1);
        while (value.endsWith(")") && count(value, ')') > count(value, '(')) value = value.substring(0, value.length() - 1);
        return cleanUrl(value);
    }

    private static int count(String value, char wanted) { int n = 0; for (char c : value.toCharArray()) if (c == wanted) n++; return n; }
    public static String inputUrl(String text) {
        String found = firstUrl(text);
        if (!found.isEmpty()) return found;
        if (text == null) return "";
        String domain = text.trim();
        if (domain.matches("(?i)[a-z0-9][a-z0-9.-]+\\.[a-z]{2,}(:[0-9]+)?([/?#].*)?")) return cleanUrl("https://" + domain);
        return "";
    }

    public static String cleanUrl(String raw) {
        if (raw == null || raw.length() > 16_384 || raw.contains("\r") || raw.contains("\n")) return "";
        try {
            URI uri = new URI(raw.trim());
            if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) return "";
            if (uri.getHost() == null || uri.getHost().isEmpty() || uri.getRawUserInfo() != null || uri.getPort() == 0 || uri.getPort() > 65_535) return "";
            String text = uri.toASCIIString();
            int fragment = text.indexOf('#');
            return fragment < 0 ? text : text.substring(0, fragment);
        } catch (Exception error) {
            return "";
        }
    }

    public static String resolve(String base, String value) { try { return cleanUrl(new URI(base).resolve(value).toString()); } catch (Exception error) { return ""; } }

    /**
     * Returns "unknown" instead of throwing when the URL fails to parse or has no host.
     */
    public static String host(String url) {
        try { String host = new URI(url).getHost(); return host == null ? "unknown" : host; } catch (Exception ignored) { return "unknown"; }
    }

    public static String origin(String url) {
        try {
            URI uri = new URI(url);
            if (uri.getHost() == null || (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))) return "";
            return uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        } catch (Exception ignored) { return ""; }
    }

    public static boolean sameOrigin(String a, String b) {
        try {
            URI ua = new URI(a), ub = new URI(b);
            return ua.getScheme().equalsIgnoreCase(ub.getScheme()) && ua.getHost().equalsIgnoreCase(ub.getHost()) && port(ua) == port(ub);
        } catch (Exception ignored) { return false; }
    }
    /**
     * Any scheme other than https, http included, defaults to 80.
     */
    private static int port(URI uri) { if (uri.getPort() >= 0) return uri.getPort(); return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80; }

    public static String kind(String url, String mimeType) {
        String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
        if (mime.contains("mpegurl")) return "HLS";
        if (mime.contains("dash+xml")) return "DASH";
        if (mime.equals("video/mp2t")) return "TS";
        if (mime.equals("video/mp4")) return "MP4";
        if (mime.equals("video/webm")) return "WEBM";
        if (mime.equals("video/quicktime")) return "MOV";
        if (mime.equals("video/x-m4v")) return "MP4";
        try {
            URI uri = new URI(url); String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
            if (path.endsWith(".m3u8")) return "HLS"; if (path.endsWith(".mpd")) return "DASH"; if (path.endsWith(".mp4") || path.endsWith(".m4v")) return "MP4"; if (path.endsWith(".webm")) return "WEBM"; if (path.endsWith(".mov")) return "MOV";
            String query = uri.getRawQuery();
            if (query != null) for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2 && (parts[0].equalsIgnoreCase("mime") || parts[0].equalsIgnoreCase("mime_type") || parts[0].equalsIgnoreCase("type"))) {
                    String value = URLDecoder.decode(parts[1], "UTF-8").replace("video_", "video/");
                    if (value.equals("video/mp4")) return "MP4";
                    if (value.equals("video/webm")) return "WEBM";
                    if (value.contains("mpegurl")) return "HLS";
                }
            }
        } catch (Exception ignored) { }
        return "UNKNOWN";
    }

    /**
     * True for single-file kinds; HLS, DASH and UNKNOWN give false.
     */
    public static boolean isDirect(String kind) { return "TS".equals(kind) || "MP4".equals(kind) || "WEBM".equals(kind) || "MOV".equals(kind); }
    public static String extension(String kind) { return "TS".equals(kind) ? "ts" : "WEBM".equals(kind) ? "webm" : "MOV".equals(kind) ? "mov" : "MP4".equals(kind) ? "mp4" : "bin"; }
    /**
     * Kinds without their own entry, HLS included, map to video/mp4.
     */
    public static String mime(String kind) { return "TS".equals(kind) ? "video/mp2t" : "WEBM".equals(kind) ? "video/webm" : "MOV".equals(kind) ? "video/quicktime" : "video/mp4"; }
    /**
     * Accepts ratios within 0.015 of 9/16 = 0.5625: 1080×1920 gives 0.5625 and 1080×1900 gives
     * about 0.568, and both pass.
     */
    public static boolean vertical916(int width, int height) { return width > 0 && height > 0 && Math.abs((double) width / height - 9.0 / 16.0) <= 0.015; }
    /**
     * Checks 9:16 first, then 16:9 within 0.025 and square within 0.02. Anything else is reported
     * unreduced, so 1440×1080 gives "1440:1080" rather than 4:3. Non-positive sides give a fixed
     * unknown label.
     */
    public static String ratio(int width, int height) {
        if (width <= 0 || height <= 0) return "比例未知";
        if (vertical916(width, height)) return "9:16";
        double value = (double) width / height;
        if (Math.abs(value - 16.0 / 9.0) < 0.025) return "16:9";
        if (Math.abs(value - 1.0) < 0.02) return "1:1";
        return width + ":" + height;
    }

    /**
     * Hex-encodes the first five SHA-256 bytes into ten lowercase characters, so the same URL
     * gives the same id; a null URL or a digest failure gives "unknown".
     */
    public static String shortId(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(); for (int i = 0; i < 5; i++) out.append(String.format(Locale.US, "%02x", digest[i])); return out.toString();
        } catch (Exception ignored) { return "unknown"; }
    }

    public static String redacted(String url) { return origin(url) + "/… #" + shortId(url); }

    /**
     * Binary signatures are tried before text. First comes the MPEG-TS sync byte 0x47 at the start
     * of four consecutive 188-byte packets, which needs 752 bytes. Next is the EBML header for
     * WebM. Last is the ISO box type at offset 4: an ftyp brand starting "qt", or a leading moov
     * or wide box, means MOV, and other ftyp brands mean MP4.
     */
    public static String magic(byte[] data) {
        if (data.length >= 752 && data[0] == 0x47 && data[188] == 0x47 && data[376] == 0x47 && data[564] == 0x47) return "TS";
        if (data.length >= 4 && (data[0] & 0xFF) == 0x1A && (data[1] & 0xFF) == 0x45 && (data[2] & 0xFF) == 0xDF && (data[3] & 0xFF) == 0xA3) return "WEBM";
        if (data.length >= 12) {
            String box = new String(data, 4, 4, StandardCharsets.US_ASCII);
            if (box.equals("ftyp")) { String brand = new String(data, 8, 4, StandardCharsets.US_ASCII); return brand.startsWith("qt") ? "MOV" : "MP4"; }
            if (box.equals("moov") || box.equals("wide")) return "MOV";
        }
    // The whole buffer is decoded. trim does not remove a byte-order mark, so it is stripped
    // separately before the HLS, DASH and HTML prefix checks.
    String text = new String(data, StandardCharsets.UTF_8).trim();
        if (text.startsWith("\ufeff")) text = text.substring(1).trim();
        if (text.startsWith("#EXTM3U")) return "HLS";
        if (text.startsWith("<") && text.contains("<MPD")) return "DASH";
        if (text.toLowerCase(Locale.ROOT).startsWith("<!doctype html") || text.toLowerCase(Locale.ROOT).startsWith("<html")) return "HTML";
        return "UNKNOWN";
    }

    /**
     * Uses binary units. Below 1 MiB the value is shown as whole KB rounded half-up, so 0 gives "0
     * KB" and 1536 gives "2 KB", while 1,572,864 gives "1.5 MB". Negative sizes give a fixed
     * unknown label.
     */
    public static String size(long bytes) {
        if (bytes < 0) return "大小未知";
        if (bytes >= 1024L * 1024 * 1024) return String.format(Locale.US, "%.2f GB", bytes / 1024D / 1024 / 1024);
        if (bytes >= 1024L * 1024) return String.format(Locale.US, "%.1f MB", bytes / 1024D / 1024);
        return String.format(Locale.US, "%.0f KB", bytes / 1024D);
    }

    /**
     * Rounds to whole seconds and never splits out hours, so 3725.4 gives "62:05". NaN, infinities
     * and non-positive values give a fixed unknown label.
     */
    public static String duration(double seconds) {
        if (!Double.isFinite(seconds) || seconds <= 0) return "时长未知";
        int total = (int) Math.round(seconds);
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }
}
