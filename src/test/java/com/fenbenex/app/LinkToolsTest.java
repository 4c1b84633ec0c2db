/*
 * JUnit tests of LinkTools' text helpers with no Android runtime. They cover finding a link in
 * pasted share text, normalising or rejecting links, telling the media kind from MIME type, path,
 * query or leading bytes, comparing origins, and the display text for ratio, size and duration.
 */
package com.fenbenex.app;

import static org.junit.Assert.*;

import java.nio.charset.*;
import org.junit.*;

public class LinkToolsTest {
  @Test public void findsTheLinkInPastedShareText() {
    // Trailing full-width punctuation is left out of the link, and the query string stays.
    assertEquals("https://v.example/a.mp4?x=1", LinkTools.inputUrl("快来看 https://v.example/a.mp4?x=1。太好看了！"));
    // Parentheses balanced inside the path are kept, while the outer pair and the final period are
    // dropped.
    assertEquals("https://v.example/p_(1).mp4", LinkTools.inputUrl("(https://v.example/p_(1).mp4)."));
    assertEquals("https://v.example/a", LinkTools.inputUrl("【标题】 https://v.example/a》 复制打开"));
    assertEquals("https://video.example:8080/watch?id=1", LinkTools.inputUrl("video.example:8080/watch?id=1"));
    assertEquals("", LinkTools.inputUrl("没有链接的分享文本"));
  }

  @Test public void cleanUrlRefusesWhatIsNotAPlainHttpLink() {
    // A user-info part, port 0 or above 65535, an empty host, CR LF in the path, or a path over
    // 16,400 characters each turns the link into the empty string.
    for (String bad : new String[]{"ftp://v.example/a", "https://user:pw@v.example/a", "https://v.example:0/a", "https://v.example:70000/a", "https:///a", "https://v.example/a\r\nX: y", "https://v.example/" + "a".repeat(16_400)})
      assertEquals(bad, "", LinkTools.cleanUrl(bad));
    // Non-ASCII path characters are UTF-8 percent-encoded and the fragment is dropped.
    assertEquals("https://v.example/%E8%A7%86%E9%A2%91.mp4", LinkTools.cleanUrl("https://v.example/视频.mp4#t=3"));
  }

  @Test public void kindFromMimeThenPathThenQueryAndMagicFromBytes() {
    // The MIME type wins over a .mp4 path.
    assertEquals("WEBM", LinkTools.kind("https://v.example/a.mp4", "video/webm; codecs=vp9"));
    assertEquals("HLS", LinkTools.kind("https://v.example/x", "application/vnd.apple.mpegURL"));
    assertEquals("HLS", LinkTools.kind("https://v.example/LIVE.M3U8", ""));
    assertEquals("MP4", LinkTools.kind("https://v.example/play?mime_type=video_mp4", null));
    // A .ts path with no MIME type is not a known kind.
    assertEquals("UNKNOWN", LinkTools.kind("https://v.example/a.ts", ""));
    assertEquals("UNKNOWN", LinkTools.magic(java.util.Arrays.copyOf(Site.ts(4, 0), 751)));
    assertEquals("MOV", LinkTools.magic(bytes("\0\0\0\u0014ftypqt  ")));
    assertEquals("WEBM", LinkTools.magic(new byte[]{0x1A, 0x45, (byte) 0xDF, (byte) 0xA3}));
    // A byte-order mark and a leading space before #EXTM3U are skipped.
    assertEquals("HLS", LinkTools.magic(bytes("\uFEFF #EXTM3U\n")));
  }

  @Test public void sameOriginCountsDefaultPorts() {
    // Host case is ignored, and an explicit 443 or 80 counts as the scheme's default port.
    assertTrue(LinkTools.sameOrigin("https://V.example/a", "https://v.example:443/b"));
    assertTrue(LinkTools.sameOrigin("http://v.example/a", "http://v.example:80/b"));
    assertFalse(LinkTools.sameOrigin("https://v.example/a", "http://v.example/a"));
    assertFalse(LinkTools.sameOrigin("https://v.example/a", "https://v.example:8443/a"));
    assertFalse(LinkTools.sameOrigin("no link", "https://v.example/a"));
  }

  @Test public void ratioSizeAndDurationText() {
    // 1080×1900 rounds to 9:16 and 1000×1010 to 1:1, but 1440×1080 stays as the raw numbers; a
    // zero side gives the unknown text.
    String[] expected = {"9:16", "16:9", "1:1", "1440:1080", "比例未知"}; int[][] sizes = {{1080, 1900}, {1920, 1080}, {1000, 1010}, {1440, 1080}, {0, 1080}};
    for (int i = 0; i < sizes.length; i++) assertEquals(expected[i], LinkTools.ratio(sizes[i][0], sizes[i][1]));
    // 1572864 bytes is 1.5 MB, and 3 << 30 is shown with two decimals as 3.00 GB.
    assertEquals("大小未知 2 KB 1.5 MB 3.00 GB", LinkTools.size(-1) + " " + LinkTools.size(2048) + " " + LinkTools.size(1572864) + " " + LinkTools.size(3L << 30));
    // 3725.4 seconds becomes 62:05, so minutes do not roll over into hours; NaN and 0 both give
    // the unknown text.
    assertEquals("62:05 时长未知 时长未知", LinkTools.duration(3725.4) + " " + LinkTools.duration(Double.NaN) + " " + LinkTools.duration(0));
  }

  private static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }
}
