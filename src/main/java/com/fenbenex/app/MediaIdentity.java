/*
 * Parses Baidu CDN MP4 addresses so that renditions of one video can be grouped and ranked. match
 * is the single parser every public method calls. Each method returns an empty string or 0 when
 * the URL is rejected, and score then falls back to the candidate's measured size.
 */
package com.fenbenex.app;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Identifies Baidu CDN video renditions from the URL path; the query string is not used. */
public final class MediaIdentity {
    private static final Pattern HOST = Pattern.compile("vd[0-9]+\\.bdstatic\\.com", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the mda id, group 2 the height label with an optional frame suffix, group 3 one
     * path segment and group 4 a number. The file name must repeat group 1, e.g.
     * "/mda-ab12/720p/h264/1700/mda-ab12.mp4".
     */
    private static final Pattern PATH = Pattern.compile("^/(mda-[a-z0-9]+)/([0-9]{3,4}p(?:_frame[0-9]+)?)/([^/]+)/([0-9]+)/\\1\\.mp4$", Pattern.CASE_INSENSITIVE);
    private MediaIdentity() {}

    private static Matcher match(String url) {
        try {
            URI uri = new URI(url); String host = uri.getHost();
            // The scheme is compared case-sensitively here, and only an absent port, 80 or 443 is
            // accepted.
            if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || uri.getUserInfo() != null || host == null || !HOST.matcher(host).matches() || uri.getPort() != -1 && uri.getPort() != 80 && uri.getPort() != 443) return null;
            Matcher value = PATH.matcher(uri.getPath()); return value.matches() ? value : null;
        } catch (Exception ignored) { return null; }
    }
    /**
     * Renditions of one video differ in the height segment, so they share a key such as
     * "baidu:mda-ab12".
     */
    public static String group(String url) { Matcher value = match(url); return value == null ? "" : "baidu:" + value.group(1).toLowerCase(Locale.ROOT); }
    public static String rendition(String url) { Matcher value = match(url); return value == null ? "" : group(url) + ":" + value.group(0); }
    /**
     * Takes the digits before the p: "720p_frame30" gives 720.
     */
    public static int height(String url) { Matcher value = match(url); return value == null ? 0 : Integer.parseInt(value.group(2).split("[pP]")[0]); }
    public static String label(String url) { Matcher value = match(url); return value == null ? "" : value.group(2); }
    /**
     * A path height of 720 scores 518,400. Without one, width × height is used, so 1280×720 gives
     * 921,600. Long arithmetic keeps large products from overflowing.
     */
    public static long score(MediaCandidate candidate) { int marked = height(candidate.url); return marked > 0 ? (long) marked * marked : (long) candidate.width * candidate.height; }
}
