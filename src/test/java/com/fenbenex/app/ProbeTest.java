/*
 * Checks HttpProbe's fetching of playlists and video files and HlsParser's reading of HLS text
 * against a local Site that JUnit starts for each test instance and closes after each test. The
 * tests cover redirects and relative URL resolution, playlist flags, refusals with fixed messages,
 * headers dropped on a redirect to another origin, and a cap on playlist size.
 */
package com.fenbenex.app;

import static org.junit.Assert.*;

import java.nio.charset.*;
import java.util.*;
import org.junit.*;

public class ProbeTest {
  /**
   * Empty header map, passed where a request needs no extra headers.
   */
  private static final Map<String, String> NONE = Map.of();
  /**
   * JUnit builds a new instance for each test, so each test gets its own server on a fresh port.
   */
  private final Site site = new Site();
  @After public void close() { site.close(); }

  @Test public void masterPlaylistVariantsResolveAgainstTheRedirectedUrl() throws Exception {
    // The redirect target is relative, and so are the variant URIs. They must resolve against
    // /m/master.m3u8 rather than /start, so low/index.m3u8 becomes /m/low/index.m3u8.
    site.put("/start", 302, null, new byte[0], "Location", "/m/master.m3u8").text("/m/master.m3u8", "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",URI=\"a.m3u8\"\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\"\nlow/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,AUDIO=\"a\"\nhigh/index.m3u8\n");
    HttpProbe.Result manifest = HttpProbe.manifest(site.url("/start"), NONE);
    assertEquals(site.url("/m/master.m3u8"), manifest.url);
    HlsParser.Result parsed = HlsParser.parse(manifest.url, manifest.manifest);
    // The playlist declares an audio rendition group. Only the second variant names it through
    // AUDIO, so the test expects the playlist-wide flag set, the second variant flagged and the
    // first not.
    assertEquals(2, parsed.variants.size()); assertTrue(parsed.separateAudio);
    HlsParser.Variant low = parsed.variants.get(0), high = parsed.variants.get(1);
    assertEquals(site.url("/m/low/index.m3u8"), low.url); assertEquals(640, low.width); assertFalse(low.separateAudio);
    assertEquals(720, high.height); assertTrue(high.separateAudio);
  }

  @Test public void mediaPlaylistFlags() {
    // The text starts with a byte-order mark. METHOD=NONE must not count as encryption. The map
    // URI resolves against the playlist folder, and /s2.m4s against the host root. The duration is
    // 4.5 + 5.5 = 10.0.
    HlsParser.Result vod = HlsParser.parse("https://v.example/a/index.m3u8", "\uFEFF#EXTM3U\n#EXT-X-KEY:METHOD=NONE\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:4.5,\ns1.m4s\n#EXT-X-DISCONTINUITY\n#EXTINF:5.5,title\n/s2.m4s\n#EXT-X-ENDLIST\n");
    assertFalse(vod.live); assertFalse(vod.encrypted); assertFalse(vod.byteRanges); assertTrue(vod.fmp4); assertTrue(vod.discontinuity);
    assertEquals("https://v.example/a/init.mp4", vod.initUrl); assertEquals("https://v.example/s2.m4s", vod.segmentUrls.get(1)); assertEquals(10.0, vod.duration, 1e-9);
    // A key tag that has a URI but no METHOD is still expected to mark the playlist encrypted.
    assertTrue(HlsParser.parse("https://v.example/", "#EXTM3U\n#EXT-X-KEY:URI=\"k\"\n").encrypted);
    // The discontinuity-sequence tag shares a prefix with the discontinuity tag but must not set
    // the flag.
    assertFalse(HlsParser.parse("https://v.example/", "#EXTM3U\n#EXT-X-DISCONTINUITY-SEQUENCE:0\n").discontinuity);
    // Text without the #EXTM3U header is rejected.
    assertThrows(IllegalArgumentException.class, () -> HlsParser.parse("https://v.example/", "<html>"));
  }

  @Test public void directFileKindAndSizeAndRefusals() throws Exception {
    // A 4-byte box size followed by "ftyp" at offset 4, the MP4 file signature. ISO-8859-1 maps
    // each char to exactly one byte.
    byte[] mp4 = "\0\0\0\u0018ftypisom-rest-of-file".getBytes(StandardCharsets.ISO_8859_1);
    // The 206 answer carries only a few bytes, but the total after the slash in Content-Range,
    // 123456, is the size the probe is expected to report.
    site.put("/v.mp4", 206, "video/mp4", mp4, "Content-Range", "bytes 0-4095/123456")
        .put("/login", 200, "text/html; charset=utf-8", "<!doctype html><form>登录</form>".getBytes(StandardCharsets.UTF_8))
        .put("/denied", 403, null, new byte[0]).put("/gone", 404, null, new byte[0]);
    HttpProbe.Result video = HttpProbe.video(site.url("/v.mp4"), NONE);
    // The probe is expected to have asked only for the first 4096 bytes.
    assertEquals("MP4", video.kind); assertEquals(123456, video.size); assertEquals("bytes=0-4095", site.header("/v.mp4", "Range"));
    // An HTML page returned with 200 must be refused both as a video and as a playlist, each with
    // its exact message.
    assertEquals("返回的是网页/登录页，不会把它伪装成 MP4", Site.message(() -> HttpProbe.video(site.url("/login"), NONE)));
    assertEquals("这不是可读取的 HLS 播放列表", Site.message(() -> HttpProbe.manifest(site.url("/login"), NONE)));
    assertEquals("站点拒绝访问（403），请回到来源重新播放；本版不绕过验证", Site.message(() -> HttpProbe.video(site.url("/denied"), NONE)));
    assertEquals("服务器返回 HTTP 404", Site.message(() -> HttpProbe.video(site.url("/gone"), NONE)));
  }

  @Test public void redirectToAnotherOriginDropsCookieAndAuthorization() throws Exception {
    try (Site other = new Site()) {
      other.text("/v.m3u8", "#EXTM3U\n#EXT-X-ENDLIST\n");
      site.put("/go", 302, null, new byte[0], "Location", other.url("/v.m3u8"));
      // The header names are in mixed case; the lowercase "authorization" is still expected to be
      // dropped.
      Map<String, String> headers = Map.of("Cookie", "sid=1", "authorization", "Bearer t", "Referer", "http://page.example/");
      assertEquals(other.url("/v.m3u8"), HttpProbe.manifest(site.url("/go"), headers).url);
      assertEquals("sid=1", site.header("/go", "Cookie"));
      assertNull(other.header("/v.m3u8", "Cookie")); assertNull(other.header("/v.m3u8", "Authorization"));
      assertEquals("http://page.example/", other.header("/v.m3u8", "Referer"));
    }
  }

  @Test public void playlistSizeIsCapped() throws Exception {
    // 2 × 1024 × 1024 + 1 = 2,097,153 bytes, one byte past 2 MiB, which must stop the read with an
    // error.
    byte[] big = new byte[2 * 1024 * 1024 + 1]; Arrays.fill(big, (byte) '#'); site.put("/big.m3u8", 200, null, big);
    assertEquals("播放列表过大，已停止读取", Site.message(() -> HttpProbe.manifest(site.url("/big.m3u8"), NONE)));
  }
}
