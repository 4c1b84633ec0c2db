package com.fenbenex.app;

import static org.junit.Assert.*;

import android.content.*;
import android.database.*;
import android.net.*;
import android.os.*;
import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SavingTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = app.getContentResolver();
  private final Site site = new Site();
  @After public void close() { site.close(); }

  /**
   * Folder where saved videos are expected to land; the tests list it directly to see what was
   * written or left behind.
   */
  private static File folder() { return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "FenbeNex"); }
  /**
   * Wraps segment lines so the playlist is a finished on-demand one, ending with the end-list tag.
   */
  private static String vod(String body) { return "#EXTM3U\n#EXT-X-TARGETDURATION:4\n" + body + "#EXT-X-ENDLIST\n"; }
  /**
   * Reads through the resolver, so the bytes come from whichever provider the Uri names.
   */
  private byte[] read(Uri uri) throws Exception { try (InputStream in = resolver.openInputStream(uri)) { return in.readAllBytes(); } }
  /**
   * Concatenates in argument order, giving the bytes a merged file is expected to hold.
   */
  private static byte[] join(byte[]... parts) { ByteArrayOutputStream out = new ByteArrayOutputStream(); for (byte[] p : parts) out.writeBytes(p); return out.toByteArray(); }

  @Test public void savesAnHlsVideoThatStaysListedAndIsReadBackByUri() throws Exception {
    // Four and two TS packets: 752 and 376 bytes.
    site.put("/v/s1.ts", 200, "video/mp2t", Site.ts(4, 1)).put("/v/s2.ts", 200, "video/mp2t", Site.ts(2, 2)).text("/v/index.m3u8", vod("#EXTINF:4,\ns1.ts\n#EXTINF:4,\ns2.ts\n"));
    List<String> progress = new ArrayList<>();
    // The listener gets segments done, segment total and bytes written so far.
    HlsDownloader.Result result = HlsDownloader.download(app, site.url("/v/index.m3u8"), Map.of(), (done, total, bytes) -> progress.add(done + "/" + total + ":" + bytes));
    // One call per segment: 752 after the first, 752 + 376 = 1128 after the second.
    assertEquals(List.of("1/2:752", "2/2:1128"), progress);
    // Expected name: video_hls_, then 8, 6 and 3 digits, then .ts.
    assertTrue(result.entry.name.matches("video_hls_\\d{8}_\\d{6}_\\d{3}\\.ts")); assertTrue(new File(folder(), result.entry.name).isFile());
    DownloadRepository.Entry listed = DownloadRepository.list(app).get(0);
    // The recorded source is expected to be the playlist host.
    assertEquals(result.entry.uri, listed.uri); assertEquals("127.0.0.1", listed.source); assertEquals(1128, listed.size); assertEquals("video/mp2t", listed.mime);
    // Column 0 of the provider's row is expected to hold the name and column 1 the size.
    try (Cursor cursor = resolver.query(Uri.parse(listed.uri), null, null, null, null)) { assertTrue(cursor.moveToFirst()); assertEquals(listed.name, cursor.getString(0)); assertEquals(1128, cursor.getLong(1)); }
    assertArrayEquals(join(Site.ts(4, 1), Site.ts(2, 2)), read(Uri.parse(listed.uri)));
  }

  @Test public void savesAnFmp4PlaylistAsMp4WithTheInitSegmentFirst() throws Exception {
    // The init part begins with a 16-byte ftyp box, and the media part is 13 plain bytes.
    byte[] init = "\0\0\0\u0010ftypisom\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1), part = "moof-and-mdat".getBytes(StandardCharsets.US_ASCII);
    site.put("/f/init.mp4", 200, "video/mp4", init).put("/f/1.m4s", 200, "video/iso.segment", part).text("/f/index.m3u8", vod("#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:4,\n1.m4s\n"));
    HlsDownloader.Result result = HlsDownloader.download(app, site.url("/f/index.m3u8"), Map.of(), null);
    // The byte count is 16 + 13 = 29, with the init segment written first.
    assertTrue(result.entry.name.endsWith(".mp4")); assertEquals(init.length + part.length, result.bytes);
    assertArrayEquals(join(init, part), read(Uri.parse(result.entry.uri)));
  }

  @Test public void refusedPlaylistsLeaveNoFileAndNoEntry() throws Exception {
    // Each playlist trips one refusal: no end-list tag, AES-128 key, byte ranges, a discontinuity,
    // a separate audio group, or a segment served as text/html.
    site.put("/s.ts", 200, "video/mp2t", Site.ts(4, 1)).put("/page.ts", 200, "text/html", "<!doctype html><p>login</p>".getBytes(StandardCharsets.UTF_8))
        .text("/live.m3u8", "#EXTM3U\n#EXTINF:4,\ns.ts\n").text("/key.m3u8", vod("#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:4,\ns.ts\n"))
        .text("/range.m3u8", vod("#EXTINF:4,\n#EXT-X-BYTERANGE:500@0\ns.ts\n")).text("/cut.m3u8", vod("#EXTINF:4,\ns.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:4,\ns.ts\n"))
        .text("/audio.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,AUDIO=\"a\"\nlive.m3u8\n").text("/html.m3u8", vod("#EXTINF:4,\npage.ts\n"));
    String[][] cases = {{"/live.m3u8", "这是直播/未结束 HLS，当前只保存完整点播视频"}, {"/key.m3u8", "检测到加密 HLS；不会下载密钥或绕过保护"}, {"/range.m3u8", "该 HLS 使用字节范围分片，当前不自动合并"},
        {"/cut.m3u8", "该 HLS 含时间轴切换，当前不冒险错误拼接"}, {"/audio.m3u8", "该 HLS 使用独立音视频轨，当前安全合并器不处理"}, {"/html.m3u8", "HLS 返回的不是有效视频容器，不保存伪视频"}};
    // The path doubles as the assertion message, so a failing case names itself.
    for (String[] c : cases) assertEquals(c[0], c[1], Site.message(() -> HlsDownloader.download(app, site.url(c[0]), Map.of(), null)));
    // After all six refusals, the folder must be absent or empty and the repository must hold no
    // entry.
    String[] left = folder().list(); assertTrue(left == null || left.length == 0); assertTrue(DownloadRepository.list(app).isEmpty());
  }

  @Test public void localFilesProviderServesOnlyItsOwnFilesReadOnly() throws Exception {
    folder().mkdirs(); Files.write(new File(folder(), "clean_a.webm").toPath(), new byte[]{1, 2, 3});
    // A file in the app's private storage, reached from the public folder only through the
    // symbolic link made next.
    File outside = new File(app.getFilesDir(), "secret.mp4"); Files.write(outside.toPath(), new byte[]{9});
    Files.createSymbolicLink(new File(folder(), "video_link.mp4").toPath(), outside.toPath());
    assertArrayEquals(new byte[]{1, 2, 3}, read(LocalFilesProvider.uri("movies", "clean_a.webm")));
    // Four Uris that must be refused: a symbolic link leading out of the folder, a name without
    // the accepted prefix, another root, and an extra path segment. Each one must fail to open and
    // must return an empty cursor.
    for (Uri bad : new Uri[]{LocalFilesProvider.uri("movies", "video_link.mp4"), LocalFilesProvider.uri("movies", "photo_a.webm"), LocalFilesProvider.uri("pictures", "clean_a.webm"), Uri.parse("content://com.fenbenex.release.files/movies/x/clean_a.webm")}) {
      assertThrows(bad.toString(), FileNotFoundException.class, () -> resolver.openInputStream(bad));
      try (Cursor cursor = resolver.query(bad, null, null, null, null)) { assertEquals(0, cursor.getCount()); }
    }
    // Opening in "rw" mode must fail, so the provider is read-only.
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(LocalFilesProvider.uri("movies", "clean_a.webm"), "rw"));
    // Pairs of file suffix and expected type; a .mkv name is expected to report video/mp4.
    String[] types = {"a.webm", "video/webm", "b.ts", "video/mp2t", "c.mov", "video/quicktime", "d.mkv", "video/mp4"};
    for (int i = 0; i < types.length; i += 2) assertEquals(types[i + 1], resolver.getType(LocalFilesProvider.uri("movies", "video_" + types[i])));
  }

  @Test public void watermarkCleaningSavesANewRecordedCopyOnTheMainThread() throws Exception {
    folder().mkdirs(); Files.write(new File(folder(), "video_src.mp4").toPath(), new byte[]{7, 7, 7});
    // Slot 0 holds the entry, slot 1 the error message, and slot 2 the looper the callback ran on;
    // slot 2 stays null until a callback runs.
    Object[] got = new Object[3];
    WatermarkCleaner.Callback callback = new WatermarkCleaner.Callback() {
      @Override public void done(DownloadRepository.Entry entry) { got[0] = entry; got[2] = Looper.myLooper(); }
      @Override public void error(String message) { got[1] = message; got[2] = Looper.myLooper(); }
    };
    WatermarkCleaner.process(app, LocalFilesProvider.uri("movies", "video_src.mp4"), WatermarkCleaner.Side.RIGHT, callback);
    Site.await(() -> got[2] != null);
    // The callback is expected to arrive on the main looper.
    DownloadRepository.Entry entry = (DownloadRepository.Entry) got[0]; assertNull(got[1]); assertSame(Looper.getMainLooper(), got[2]);
    assertTrue(entry.name.matches("clean_\\d{8}_\\d{6}_\\d{3}\\.mp4")); assertEquals("本地水印处理副本", entry.source); assertEquals(entry.uri, DownloadRepository.list(app).get(0).uri);
    assertArrayEquals(new byte[]{7, 7, 7}, read(Uri.parse(entry.uri)));
    // Clearing slot 2 makes the second await wait for the new callback; the source file does not
    // exist.
    got[2] = null; WatermarkCleaner.process(app, LocalFilesProvider.uri("movies", "video_gone.mp4"), WatermarkCleaner.Side.TOP, callback);
    Site.await(() -> got[2] != null);
    // The failed run adds no entry and no file: the folder holds only the source and the first
    // copy.
    assertTrue(((String) got[1]).startsWith("Source could not be read")); assertEquals(1, DownloadRepository.list(app).size()); assertEquals(2, folder().list().length);
    // No temporary file starting with vh_clean_ may remain in the cache folder.
    assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("vh_clean_")).length);
  }
}
