/*
 * Keeps saved-video records as one JSON array string under the key "entries" in a private
 * preferences file. add appends to the end of that array and list reads it back in reverse. Both
 * public methods are synchronized on the class, so the read, append and write in add cannot
 * interleave with another add or list in this process.
 */
package com.fenbenex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The saved videos, kept as JSON in SharedPreferences across restarts. */
public final class DownloadRepository {
    public static final class Entry {
        public final String name, uri, mime, source; public final long size, time;
        public Entry(String name, String uri, String mime, long size, String source, long time) { this.name = name; this.uri = uri; this.mime = mime; this.size = size; this.source = source; this.time = time; }
    }
    private DownloadRepository() {}

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("vh_downloads", Context.MODE_PRIVATE); }
    /**
     * A missing key parses as the empty array "[]". A stored string that fails to parse is treated
     * as empty rather than thrown, so the next add replaces it.
     */
    private static JSONArray read(Context context) { try { return new JSONArray(prefs(context).getString("entries", "[]")); } catch (JSONException e) { return new JSONArray(); } }

    public static synchronized void add(Context context, Entry entry) throws JSONException {
        JSONArray all = read(context).put(new JSONObject().put("name", entry.name).put("uri", entry.uri).put("mime", entry.mime).put("size", entry.size).put("source", entry.source).put("time", entry.time));
        // commit() writes before returning, rather than in the background as apply() would.
        prefs(context).edit().putString("entries", all.toString()).commit();
    }

    /** Newest first: entries are added as they are saved, so the list is read from the end. */
    public static synchronized List<Entry> list(Context context) {
        JSONArray all = read(context); List<Entry> out = new ArrayList<>();
        // Slots that are not objects are skipped. A missing size becomes -1, the unknown-size case
        // for LinkTools.size; missing strings become empty and a missing time becomes 0.
        for (int i = all.length() - 1; i >= 0; i--) { JSONObject o = all.optJSONObject(i); if (o != null) out.add(new Entry(o.optString("name"), o.optString("uri"), o.optString("mime"), o.optLong("size", -1), o.optString("source"), o.optLong("time"))); }
        return out;
    }
}
