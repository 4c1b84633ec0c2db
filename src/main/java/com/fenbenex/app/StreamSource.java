/*
 * Supplies Media3 playback bytes over HttpURLConnection, sending the given user agent, an optional
 * referer and the WebView cookies for each URL. open follows redirects itself, checks the status
 * and Content-Range, and skips forward when a 200 response ignores the range. For manifests it
 * reads the whole body into memory to reject non-HLS or encrypted playlists. read then drains the
 * stream while counting down remaining. close releases the stream and connection and reports the
 * end of the transfer only if open got as far as transferStarted.
 */
package com.fenbenex.app;

import android.net.Uri;
import android.webkit.CookieManager;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Playback data source that sends the session's user agent, referer and cookies. */
public final class StreamSource extends BaseDataSource {
    private final String ua;
    private final String referer;
    private final boolean manifest;
    private InputStream input;
    private HttpURLConnection connection;
    private Uri uri;
    /**
     * Bytes still to deliver; C.LENGTH_UNSET means unknown, in which case read passes max through
     * and stops only at end of stream.
     */
    private long remaining = C.LENGTH_UNSET;
    /**
     * Set only after transferStarted, so close calls transferEnded at most once for each
     * successful open.
     */
    private boolean started;

    public StreamSource(String userAgent, String referer, boolean manifest) {
        super(true);
        this.ua = userAgent;
        this.referer = referer;
        this.manifest = manifest;
    }

    private static String safe(String value) {
        // Any value with CR or LF becomes empty, so a value cannot add extra header lines; an
        // empty cookie string is then not sent at all.
        if (value == null || value.contains("\r") || value.contains("\n")) return "";
        return value;
    }

    @Override @SuppressWarnings("deprecation")
    public long open(DataSpec spec) throws IOException {
        transferInitializing(spec);
        String current = LinkTools.cleanUrl(spec.uri.toString());
        // Only GET is served, and a URL that cleanUrl reduces to empty is refused before any
        // connection is made.
        if (current.isEmpty() || spec.httpMethod != DataSpec.HTTP_METHOD_GET) {
            throw new IOException("Unsupported playback request");
        }
        try {
            // Follow redirects manually so the requested Range is sent on every hop.
            for (int redirects = 0; redirects <= 6; redirects++) {
                URL target = new URL(current);
                connection = (HttpURLConnection) target.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(20000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", safe(ua));
                // Cookies are looked up for the current hop, so after a redirect the new host's
                // cookies are used.
                String cookies = safe(CookieManager.getInstance().getCookie(current));
                if (!cookies.isEmpty()) connection.setRequestProperty("Cookie", cookies);
                String ref = LinkTools.cleanUrl(referer);
                // The referer is left out when it is HTTPS and the target is plain HTTP.
                if (!ref.isEmpty() && !(ref.startsWith("https:") && current.startsWith("http:"))) {
                    connection.setRequestProperty("Referer", safe(ref));
                }
                // Example: position 1000 with length 500 gives bytes=1000-1499; position 1000 with
                // unset length gives bytes=1000-; position 0 with unset length sends no Range.
                if (spec.position > 0 || spec.length != C.LENGTH_UNSET) {
                    String range = "bytes=" + spec.position + "-";
                    if (spec.length != C.LENGTH_UNSET) {
                        // Rejects non-positive lengths and sums that would overflow a long before
                        // the end offset is computed.
                        if (spec.length <= 0 || spec.position > Long.MAX_VALUE - spec.length) {
                            throw new IOException("Invalid range");
                        }
                        range += spec.position + spec.length - 1L;
                    }
                    connection.setRequestProperty("Range", range);
                }
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    // A relative Location is resolved against the URL that returned it.
                    String next = location == null ? "" : LinkTools.cleanUrl(new URL(target, location).toString());
                    connection.disconnect(); connection = null;
                    // A hop from HTTPS to non-HTTPS is refused, as is a missing or unusable
                    // Location.
                    if (next.isEmpty() || current.startsWith("https:") && !next.startsWith("https:")) {
                        throw new IOException("Unsafe redirect");
                    }
                    current = next;
                    continue;
                }
                if (code != 200 && code != 206) throw new IOException("Playback HTTP " + code);
                if (code == 206) {
                    Matcher match = Pattern.compile("bytes (\\d+)-(\\d+)/(?:\\d+|\\*)")
                            .matcher(String.valueOf(connection.getHeaderField("Content-Range")));
                    if (!match.matches() || Long.parseLong(match.group(1)) != spec.position) {
                        throw new IOException("Unexpected range response");
                    }
                }
                input = connection.getInputStream(); uri = Uri.parse(current);
                long contentLength = connection.getContentLengthLong();
                // A 200 for a request with a nonzero position means the body begins at byte 0.
                if (code == 200 && spec.position > 0) {
                    // The server ignored the range; skip forward ourselves, but only up to a bounded distance.
                    if (spec.position > 16L * 1024 * 1024) throw new IOException("Server does not support seeking");
                    long toSkip = spec.position; byte[] skip = new byte[8192];
                    while (toSkip > 0) {
                        int read = input.read(skip, 0, (int) Math.min(toSkip, skip.length));
                        if (read < 0) throw new EOFException();
                        toSkip -= read;
                    }
                    // The reported length covered the whole body, so the skipped prefix is
                    // subtracted; -1 stays unknown.
                    if (contentLength >= 0) contentLength -= spec.position;
                }
                // An explicit request length takes priority; otherwise the response length is
                // used, which may be -1.
                remaining = spec.length != C.LENGTH_UNSET ? spec.length : contentLength;
                // Manifests are buffered whole, up to 2 MiB, so they can be checked; remaining
                // then becomes the buffered byte count.
                if (manifest) {
                    ByteArrayOutputStream all = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int read;
                    while ((read = input.read(buf)) != -1) {
                        if (all.size() + read > 2 * 1024 * 1024) throw new IOException("Manifest size limit");
                        all.write(buf, 0, read);
                    }
                    input.close();
                    String text = all.toString("UTF-8");
                    if (!text.trim().startsWith("#EXTM3U")) throw new IOException("Not an HLS manifest");
                    if (HlsParser.parse(current, text).encrypted) throw new IOException("Protected playback is not supported");
                    byte[] bytes = all.toByteArray(); input = new ByteArrayInputStream(bytes); remaining = bytes.length;
                }
                transferStarted(spec); started = true; return remaining;
            }
            throw new IOException("Redirect limit");
        } catch (Exception error) {
            // Every failure closes the partial connection first; non-IO exceptions are wrapped so
            // callers only see IOException.
            close();
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException("Playback request failed", error);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int max) throws IOException {
        if (max == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        // When the length is known, the read is clamped so no more than remaining bytes are
        // returned.
        int read = input.read(buffer, offset, remaining >= 0 ? (int) Math.min(max, remaining) : max);
        if (read == -1) {
            // The stream ended while bytes were still expected, so the response was cut short.
            if (remaining > 0) {
                throw new EOFException("Incomplete playback response");
            }
            return C.RESULT_END_OF_INPUT;
        }
        // remaining is reduced only when it is a known positive count; an unknown length stays
        // negative.
        if (remaining > 0) remaining -= read; bytesTransferred(read); return read;
    }

    @Override public Uri getUri() { return uri; }
    @Override public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }
    @Override public void close() throws IOException {
        // The finally block resets every field even if closing the stream throws.
        try { if (input != null) input.close(); } finally {
            input = null; if (connection != null) connection.disconnect(); connection = null; uri = null;
            if (started) { started = false; transferEnded(); }
        }
    }
}
