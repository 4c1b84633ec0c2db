/*
 * JUnit tests of MediaCandidate and MediaIdentity. They check how merging JSON metadata treats
 * earlier values, when a candidate is selectable, how its summary reads, and how renditions in one
 * family of CDN links are grouped and scored by height.
 */
package com.fenbenex.app;

import static org.junit.Assert.*;

import org.json.*;
import org.junit.*;

public class ModelTest {
  @Test public void mergeKeepsEarlierDataAgainstSparseItems() throws Exception {
    MediaCandidate candidate = new MediaCandidate("https://cdn.example/v?id=1");
    candidate.merge(new JSONObject().put("width", 1080).put("height", 1920).put("duration", 61.2).put("tracks", 2).put("title", "标".repeat(200)).put("page", "https://page.example/w#c").put("mime", "video/mp4").put("source", "sniffer"));
    // The second merge sends zero, negative, empty, script-scheme and wrong-type values; the
    // asserts below show which are ignored and which overwrite.
    candidate.merge(new JSONObject().put("width", 0).put("duration", -1).put("title", "").put("page", "javascript:alert(1)").put("mime", "text/plain").put("tracks", "x"));
    // width and duration keep their first values, while tracks ends at -1 after the non-number
    // "x".
    assertEquals(1080, candidate.width); assertEquals(61.2, candidate.duration, 1e-9); assertEquals(-1, candidate.tracks);
    // A 200-character title is cut to 160, and the page link loses its fragment and is kept over
    // the javascript: value.
    assertEquals(160, candidate.title.length()); assertEquals("https://page.example/w", candidate.page); assertEquals("sniffer", candidate.source);
    // kind stays MP4 even though mime is overwritten with text/plain.
    assertEquals("MP4", candidate.kind); assertEquals("text/plain", candidate.mime);
  }

  @Test public void selectableSummaryAndDemoLinks() {
    assertTrue(new MediaCandidate("https://v.example/a.m3u8").selectable());
    assertTrue(new MediaCandidate("https://v.example/a").selectable());
    // A .mpd link is not selectable, and neither is a protected stream.
    assertFalse(new MediaCandidate("https://v.example/a.mpd").selectable());
    MediaCandidate locked = new MediaCandidate("https://v.example/a.mp4"); locked.protectedStream = true; assertFalse(locked.selectable());
    MediaCandidate known = new MediaCandidate("https://v.example/a.mp4"); known.width = 1080; known.height = 1920; known.duration = 61.2; known.size = 1572864;
    // 1572864 bytes shows as 1.5 MB, and 61.2 seconds as 1:01.
    assertEquals("1080 × 1920  ·  9:16\n1:01  ·  1.5 MB", known.summary());
    assertEquals("分辨率未知  ·  比例未知\n时长未知  ·  大小未知", new MediaCandidate("https://v.example/a").summary());
    // Only the known demo file name on the demo host counts as local.
    assertTrue(new MediaCandidate("https://demo.fenbenex.invalid/vertical.mp4").local());
    assertFalse(new MediaCandidate("https://demo.fenbenex.invalid/other.mp4").local());
  }

  @Test public void baiduRenditionsShareAGroupAndScoreByMarkedHeight() {
    String p720 = "https://vd3.bdstatic.com/mda-Abc1/720p_frame30/h264/1700000000/mda-abc1.mp4?auth=1", p1080 = "http://VD2.bdstatic.com/mda-abc1/1080p/h264/1700000000/mda-abc1.mp4";
    // Both links map to one group keyed by the lower-cased id, despite different hosts, schemes,
    // case and quality folders.
    assertEquals("baidu:mda-abc1", MediaIdentity.group(p720)); assertEquals(MediaIdentity.group(p720), MediaIdentity.group(p1080));
    assertEquals("baidu:mda-abc1:/mda-Abc1/720p_frame30/h264/1700000000/mda-abc1.mp4", MediaIdentity.rendition(p720));
    // Height comes from the number before the p marker, in either letter case.
    assertEquals(720, MediaIdentity.height(p720)); assertEquals(1080, MediaIdentity.height(p1080.replace("0p", "0P"))); assertEquals("1080p", MediaIdentity.label(p1080));
    // A 720p link with no width or height scores 518400.
    assertEquals(518400L, MediaIdentity.score(new MediaCandidate(p720)));
    // A different file id, a non-default port, another host, or an upper-case scheme each leave
    // the group empty.
    for (String other : new String[]{"https://vd3.bdstatic.com/mda-abc1/720p/h264/1/mda-xyz.mp4", "https://vd3.bdstatic.com:8443/mda-abc1/720p/h264/1/mda-abc1.mp4", "https://cdn.example/mda-abc1/720p/h264/1/mda-abc1.mp4", "HTTPS://vd3.bdstatic.com/mda-abc1/720p/h264/1/mda-abc1.mp4"})
      assertEquals(other, "", MediaIdentity.group(other));
    // Width times height is computed in long: 50,000 × 50,000 = 2.5 billion, which is beyond int
    // range.
    MediaCandidate plain = new MediaCandidate("https://cdn.example/v.mp4"); plain.width = 50000; plain.height = 50000; assertEquals(2_500_000_000L, MediaIdentity.score(plain));
  }
}
