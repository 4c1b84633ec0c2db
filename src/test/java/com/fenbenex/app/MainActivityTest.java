/*
 * Robolectric tests that launch the main screen through AppStart and drive it by the English text
 * of its views. One test checks the expected labels, the disabled Download button and the language
 * chooser. The other walks a pasted share text through probe, download, listing and watermark
 * cleaning against an HLS playlist served by the local Site.
 */
package com.fenbenex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.view.*;
import android.widget.*;
import com.fenbenex.stubs.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * English hint of the link box, used to find it.
   */
  private static final String BOX = "Paste share text or a video link";
  private final Site site = new Site();
  @After public void close() { site.close(); }

  /**
   * Collects every TextView depth-first, parents before children; buttons and edit boxes count
   * because they are TextViews.
   */
  static List<TextView> texts(View view) { List<TextView> out = new ArrayList<>(); if (view instanceof TextView) out.add((TextView) view); if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i))); return out; }
  /** The view that shows the text, or has it as a hint. */
  static TextView find(Activity activity, String text) { for (TextView view : texts(activity.getWindow().getDecorView())) if (view.getText().toString().startsWith(text) || String.valueOf(view.getHint()).equals(text)) return view; return null; }

  @Test public void opensWithItsPartsAndComesBackInTheChosenLanguage() throws Exception {
    ActivityController<? extends Activity> controller = AppStart.launch(); Activity screen = controller.get();
    for (String label : new String[]{"🌐 Language", "Check for updates", BOX, "Probe", "Download", "Saved videos", "Check for updates automatically", "Privacy choices", "Feedback"}) assertNotNull(label, find(screen, label));
    // Download stays off until a probe finds HLS.
    assertFalse(find(screen, "Download").isEnabled());
    find(screen, "🌐 Language").performClick(); AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog(); assertEquals(L.NAMES.length, chooser.getListView().getCount());
    // Idling the main looper lets recreate() finish before the new labels are checked.
    shadowOf(chooser).clickOnItem(Arrays.asList(L.NAMES).indexOf("Deutsch")); shadowOf(android.os.Looper.getMainLooper()).idle();
    // The chosen tag de is stored under language in the vh_locale preferences.
    assertEquals("de", RuntimeEnvironment.getApplication().getSharedPreferences("vh_locale", 0).getString("language", ""));
    // controller.get() is read again because recreate() replaced the activity.
    assertNotNull(find(controller.get(), "Prüfen")); assertNotNull(find(controller.get(), "Gespeicherte Videos"));
  }

  @Test public void aPastedShareLinkIsProbedDownloadedListedAndCleanedAndALinklessPasteToasts() throws Exception {
    // Two segments of 4 and 4.2 seconds give the 0:08 duration expected below.
    site.put("/v/s1.ts", 200, "video/mp2t", Site.ts(4, 1)).put("/v/s2.ts", 200, "video/mp2t", Site.ts(4, 2)).put("/v/index", 200, "text/plain", ("#EXTM3U\n#EXTINF:4,\ns1.ts\n#EXTINF:4.2,\ns2.ts\n#EXT-X-ENDLIST\n").getBytes());
    // Text with no link only shows a toast.
    Activity screen = AppStart.launch().get(); find(screen, BOX).setText("只有文字，没有链接"); find(screen, "Probe").performClick(); assertEquals("No video link found", ShadowToast.getTextOfLatestToast());
    find(screen, BOX).setText("快来看这个视频 " + site.url("/v/index") + " 复制打开"); find(screen, "Probe").performClick();
    TextView download = find(screen, "Download"); Site.await(download::isEnabled);
    // The playlist lists no variants, so resolution and ratio are unknown, and an HLS probe leaves
    // the size unknown.
    assertNotNull(find(screen, "HLS  ·  Resolution unknown  ·  Ratio unknown\n0:08  ·  Size unknown"));
    download.performClick(); Site.await(() -> find(screen, "video_hls_") != null);
    // The saved entry shows 1 KB and the server's host as its source.
    assertTrue(find(screen, "video_hls_").getText().toString().endsWith("\n1 KB  ·  127.0.0.1"));
    find(screen, "video_hls_").performClick(); AlertDialog sides = ShadowAlertDialog.getLatestAlertDialog();
    // Item 1 is the second side in the chooser, and the cleaned copy appears as a clean_ entry.
    shadowOf(sides).clickOnItem(1); Site.await(() -> find(screen, "clean_") != null);
    // The list now holds both files, with the cleaned copy first because the newest entry is
    // listed first.
    ViewGroup list = (ViewGroup) find(screen, "video_hls_").getParent(); assertEquals(2, list.getChildCount());
    assertTrue(((TextView) list.getChildAt(0)).getText().toString().endsWith("Local watermark-cleaned copy"));
  }
}
