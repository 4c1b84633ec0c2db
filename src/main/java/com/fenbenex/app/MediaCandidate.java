/*
 * Holds one detected media URL and what has been learned about it, with width, height, duration
 * and size feeding the text built by summary. The constructor guesses kind from the URL alone.
 * merge then folds in a JSON item, and an advertised MIME type can refine kind. selectable
 * combines kind with the protectedStream flag.
 */
package com.fenbenex.app;

import org.json.JSONObject;

public final class MediaCandidate {
    public final String url;
    public String title = "视频资源", page = "", kind = "UNKNOWN", source = "", mime = "", note = "";
    /**
     * Zero marks an unknown width, height or duration; -1 marks unknown tracks and size.
     */
    public int width, height; public double duration; public int tracks = -1; public long size = -1; public boolean selected, verified, protectedStream;

    public MediaCandidate(String url) { this.url = url; this.kind = LinkTools.kind(url, ""); }
    public boolean local() { return url.equals("https://demo.fenbenex.invalid/vertical.mp4") || url.equals("https://demo.fenbenex.invalid/landscape.mp4"); }
    /**
     * DASH and protected streams are never selectable, while unprotected direct files, HLS and
     * UNKNOWN kinds are.
     */
    public boolean selectable() { return !protectedStream && (LinkTools.isDirect(kind) || "UNKNOWN".equals(kind) || "HLS".equals(kind)); }

    /**
     * Only positive numbers and non-empty strings overwrite, so a sparse item keeps earlier
     * values; tracks is the exception and is replaced whenever its key is present. Titles are cut
     * to 160 characters, and page must pass cleanUrl. kind changes only when the MIME maps to a
     * known kind, e.g. "application/vnd.apple.mpegurl" gives HLS.
     */
    public void merge(JSONObject item) {
        if (item.optInt("width") > 0) width = item.optInt("width"); if (item.optInt("height") > 0) height = item.optInt("height");
        if (item.optDouble("duration", 0) > 0) duration = item.optDouble("duration");
        if (item.has("tracks")) tracks = item.optInt("tracks", -1);
        String pageTitle = item.optString("title"); if (!pageTitle.isEmpty()) title = pageTitle.substring(0, Math.min(160, pageTitle.length()));
        String pageUrl = LinkTools.cleanUrl(item.optString("page")); if (!pageUrl.isEmpty()) page = pageUrl;
        String listSource = item.optString("source"); if (!listSource.isEmpty()) source = listSource;
        String advertisedMime = item.optString("mime"); if (!advertisedMime.isEmpty()) { mime = advertisedMime; String advertisedKind = LinkTools.kind(url, advertisedMime); if (!advertisedKind.equals("UNKNOWN")) kind = advertisedKind; }
    }
    public String summary() { return (width > 0 && height > 0 ? width + " × " + height : "分辨率未知") + "  ·  " + LinkTools.ratio(width, height) + "\n" + LinkTools.duration(duration) + "  ·  " + LinkTools.size(size); }
}
