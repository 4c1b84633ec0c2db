/*
 * Robolectric tests for three pieces. StreamSource reads media over HTTP with the app's user
 * agent, referer, cookies and byte ranges. Foundation.verify accepts an update archive only when
 * its digest, size, package, version and signer all match. The update content provider serves the
 * verified archive. A local Site server answers the HTTP requests, and the routes helper gives it
 * a 1000-byte body with three range behaviours the stream tests rely on. Archive metadata is faked
 * through the shadow package manager, so no real package file is parsed.
 */
package com.fenbenex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.net.*;
import android.webkit.*;
import androidx.media3.common.*;
import androidx.media3.datasource.*;
import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final Site site = new Site();
  /**
   * Shared by all three routes; routes() fills it before they are registered.
   */
  private final byte[] body = new byte[1000];
  @After public void close() { site.close(); }

  /** /v.mp4 honours Range; /plain ignores it; /wrong answers every range from byte 0. */
  private void routes() {
    // Each byte is its index mod 251, so a slice taken at a wrong offset differs from the expected
    // one and fails assertArrayEquals.
    for (int i = 0; i < body.length; i++) body[i] = (byte) (i % 251);
    site.routes.put("/v.mp4", ex -> { String range = ex.getRequestHeaders().getFirst("Range"); if (range == null) { Site.send(ex, 200, "video/mp4", body); return; }
      // Drops the leading "bytes=" (six characters) and keeps an empty end after the dash, so an
      // open range such as bytes=990- is served through byte 999.
      String[] at = range.substring(6).split("-", -1); int from = Integer.parseInt(at[0]), to = at[1].isEmpty() ? body.length - 1 : Integer.parseInt(at[1]);
      // Content-Range always reports the full length of 1000.
      ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/1000"); Site.send(ex, 206, "video/mp4", Arrays.copyOfRange(body, from, to + 1)); });
    // /wrong answers 206 with the first 50 bytes whatever range is asked, so a reader has to
    // compare the returned start with the one it requested.
    site.put("/plain", 200, "video/mp4", body).put("/wrong", 206, "video/mp4", Arrays.copyOf(body, 50), "Content-Range", "bytes 0-49/1000");
  }
  /**
   * Reads 64 bytes at a time until StreamSource returns C.RESULT_END_OF_INPUT.
   */
  private static byte[] readAll(StreamSource source) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[64]; int n;
    while ((n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) out.write(buffer, 0, n); return out.toByteArray();
  }
  /**
   * Position and length; passing C.LENGTH_UNSET as the length asks for everything from the
   * position on.
   */
  private static DataSpec spec(String url, long position, long length) { return new DataSpec(Uri.parse(url), position, length); }
  private static DataSpec spec(String url) { return new DataSpec(Uri.parse(url)); }

  @Test public void streamSourceSendsTheSessionAndReadsRanges() throws Exception {
    // The cookie goes into the WebView cookie store for the site's root, and the test then expects
    // it as the Cookie header.
    routes(); CookieManager.getInstance().setCookie(site.url("/"), "sid=abc"); String v = site.url("/v.mp4");
    StreamSource source = new StreamSource("FenbeNex/1", "http://page.example/watch", false);
    // With no range, open reports the full 1000-byte length.
    assertEquals(1000, source.open(spec(v))); assertArrayEquals(body, readAll(source)); source.close();
    assertEquals("FenbeNex/1", site.header("/v.mp4", "User-Agent")); assertEquals("http://page.example/watch", site.header("/v.mp4", "Referer")); assertEquals("sid=abc", site.header("/v.mp4", "Cookie"));
    // Position 100 with length 50 becomes bytes=100-149, because the end is position + length - 1.
    assertEquals(50, source.open(spec(v, 100, 50))); assertEquals("bytes=100-149", site.header("/v.mp4", "Range")); assertArrayEquals(Arrays.copyOfRange(body, 100, 150), readAll(source)); source.close();
    // An unset length gives an open-ended range, and 1000 - 990 = 10 bytes remain.
    assertEquals(10, source.open(spec(v, 990, C.LENGTH_UNSET))); assertEquals("bytes=990-", site.header("/v.mp4", "Range")); source.close();
    // /plain ignores Range and sends the whole body with 200, yet the source still yields bytes
    // 100 to 149, so it skips the first 100 bytes itself.
    assertEquals(50, source.open(spec(site.url("/plain"), 100, 50))); assertArrayEquals(Arrays.copyOfRange(body, 100, 150), readAll(source)); source.close();
    // The 206 from /wrong starts at 0 instead of 100, so open fails with this message.
    assertEquals("Unexpected range response", Site.message(() -> source.open(spec(site.url("/wrong"), 100, 50))));
    // Asking for 2000 bytes of a 1000-byte body opens, but reading must throw EOFException rather
    // than end quietly short.
    source.open(spec(site.url("/plain"), 0, 2000)); assertThrows(EOFException.class, () -> readAll(source)); source.close();
  }

  @Test public void streamSourceFollowsRedirectsWithTheRangeAndCookiesOfEachHop() throws Exception {
    routes(); CookieManager.getInstance().setCookie(site.url("/"), "sid=abc"); String there = site.url("/v.mp4").replace("127.0.0.1", "localhost");
    CookieManager.getInstance().setCookie(there, "hop=2"); site.put("/r", 302, null, new byte[0], "Location", there);
    StreamSource source = new StreamSource("FenbeNex/1", "", false);
    // After the redirect, getUri reports the final link, not /r.
    assertEquals(50, source.open(spec(site.url("/r"), 100, 50))); assertEquals(there, source.getUri().toString()); source.close();
    // Both hops receive the same Range, and each gets only the cookie set for its own host.
    assertEquals("bytes=100-149", site.header("/r", "Range")); assertEquals("sid=abc", site.header("/r", "Cookie"));
    assertEquals("bytes=100-149", site.header("/v.mp4", "Range")); assertEquals("hop=2", site.header("/v.mp4", "Cookie"));
    // A redirect from an HTTPS origin to a plain HTTP link is refused.
    try (Site secure = Site.https()) { secure.put("/down", 302, null, new byte[0], "Location", there); assertEquals("Unsafe redirect", Site.message(() -> source.open(spec(secure.url("/down"))))); }
  }

  @Test public void streamSourceReplaysAPlaylistAndRefusesOthers() throws Exception {
    routes(); String playlist = "#EXTM3U\n#EXTINF:4,\ns.ts\n#EXT-X-ENDLIST\n";
    site.text("/p.m3u8", playlist).text("/enc.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"k\"\n#EXTINF:4,\ns.ts\n");
    // With true as the last argument the source accepts only HLS playlists, as the /plain refusal
    // below shows.
    StreamSource source = new StreamSource("FenbeNex/1", "", true);
    // The playlist comes back byte for byte; its length equals the string length because the text
    // is ASCII.
    assertEquals(playlist.length(), source.open(spec(site.url("/p.m3u8")))); assertEquals(playlist, new String(readAll(source), StandardCharsets.UTF_8)); source.close();
    // A SAMPLE-AES key line makes open refuse the playlist.
    assertEquals("Protected playback is not supported", Site.message(() -> source.open(spec(site.url("/enc.m3u8")))));
    assertEquals("Not an HLS manifest", Site.message(() -> source.open(spec(site.url("/plain")))));
  }

  /**
   * Signing info whose shadow reports the given signatures, so a test controls how many signers an
   * archive has.
   */
  private static SigningInfo signers(Signature... signatures) { SigningInfo info = new SigningInfo(); shadowOf(info).setSignatures(signatures); return info; }
  /**
   * Registers fake metadata for the file path, which the package manager then returns for that
   * archive; minSdk 24 and version name 1.2.5 are fixed.
   */
  private void archive(File file, String pkg, long version, Signature... signatures) {
    PackageInfo info = new PackageInfo(); info.packageName = pkg; info.versionName = "1.2.5"; info.setLongVersionCode(version);
    info.applicationInfo = new ApplicationInfo(); info.applicationInfo.minSdkVersion = 24; info.signingInfo = signers(signatures);
    shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), info);
  }

  /**
   * Hex of SHA-256 through Foundation.hex; the upper-case form of the same digest is refused below
   * as invalid.
   */
  private static String sha(byte[] data) throws Exception { return Foundation.hex(MessageDigest.getInstance("SHA-256").digest(data)); }
  /**
   * Copies the expected JSON, changes one key, and returns the message of the exception verify
   * throws.
   */
  private String refusal(File apk, JSONObject expected, String key, Object value) throws Exception { JSONObject changed = new JSONObject(expected.toString()).put(key, value); return Site.message(() -> { Foundation.verify(app, apk, changed); return null; }); }

  @Test public void verifyPassesOnlyTheSameSignedNewerArchive() throws Exception {
    File apk = new File(app.getCacheDir(), "verified.apk"); byte[] bytes = "an update archive".getBytes(StandardCharsets.UTF_8); Files.write(apk.toPath(), bytes);
    Signature signer = new Signature(new byte[]{1, 2, 3, 4}), other = new Signature(new byte[]{5, 6, 7}); String pkg = app.getPackageName();
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signingInfo = signers(signer);
    // The installed app and the archive share one signer, and the metadata names the digest, size,
    // version code 11 and that signer's certificate digest, so the call on the next line passes.
    JSONObject expected = new JSONObject().put("sha256", sha(bytes)).put("size", bytes.length).put("version_code", 11).put("version_name", "1.2.5").put("certificate_sha256", sha(signer.toByteArray()));
    archive(apk, pkg, 11, signer); Foundation.verify(app, apk, expected);
    assertEquals("Invalid digest", refusal(apk, expected, "sha256", sha(bytes).toUpperCase()));
    // A size off by one is reported with the same message as a wrong digest.
    assertEquals("APK hash mismatch", refusal(apk, expected, "size", bytes.length + 1));
    assertEquals("APK hash mismatch", refusal(apk, expected, "sha256", sha(new byte[1])));
    // Version 10 is refused even when the metadata agrees with it, while 11 passed above.
    archive(apk, pkg, 10, signer); assertEquals("Incompatible update metadata", refusal(apk, expected, "version_code", 10));
    // Size is set back to its real value, so only the package name differs.
    archive(apk, "com.other.app", 11, signer); assertEquals("Incompatible update metadata", refusal(apk, expected, "size", bytes.length));
    // A different signer is refused even though the expected certificate digest matches it,
    // because the installed app has the other signer.
    archive(apk, pkg, 11, other); assertEquals("Signing identity mismatch", refusal(apk, expected, "certificate_sha256", sha(other.toByteArray())));
    // Two signers, one of them correct, are refused by their count.
    archive(apk, pkg, 11, signer, other); assertEquals("Unexpected signer count", refusal(apk, expected, "size", bytes.length));
  }

  @Test public void updateFileProviderServesOnlyTheVerifiedArchiveReadOnly() throws Exception {
    File apk = new File(app.getCacheDir(), "updates/verified.apk"); apk.getParentFile().mkdirs(); Files.write(apk.toPath(), new byte[]{4, 2});
    ContentResolver resolver = app.getContentResolver(); Uri uri = Uri.parse("content://com.fenbenex.release.updates/verified.apk"), other = Uri.parse("content://com.fenbenex.release.updates/updates/verified.apk");
    // The provider serves updates/verified.apk from the cache under the plain name verified.apk,
    // and the query reports the display name and a size of 2.
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) { assertTrue(cursor.moveToFirst()); assertEquals("FenbeNex-update.apk", cursor.getString(0)); assertEquals(2, cursor.getLong(1)); }
    try (InputStream in = resolver.openInputStream(uri)) { assertArrayEquals(new byte[]{4, 2}, in.readAllBytes()); }
    assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
    // Opening for write fails, because the archive is served read-only.
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "w"));
    // A path that names the updates folder itself is not served, and querying it returns null.
    assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other)); assertNull(resolver.query(other, null, null, null, null));
    // Once the file is deleted, the same URI no longer opens.
    apk.delete(); assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
  }
}
