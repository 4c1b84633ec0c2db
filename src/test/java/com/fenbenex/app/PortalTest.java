/*
 * Robolectric tests of the update, event, ad and support jobs against a local PortalServer that
 * serves JSON files from a folder. publish writes a file into a temporary folder and restarts the
 * server on that folder. Foundation keeps its state in the vh_foundation preferences: automatic,
 * lastCheck, adDay and adCount. Each test builds screens with the automatic check off and then
 * runs check, start or SupportLinks itself, waiting on Site.await or settle for the background
 * work to post its results.
 */
package com.fenbenex.app;

import static com.fenbenex.app.MainActivityTest.find;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.*;
import android.content.*;
import android.os.*;
import android.widget.*;
import com.fenbenex.stubs.*;
import java.io.*;
import java.nio.file.*;
import java.text.*;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.rules.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

/** The jobs that talk to updates.example and portal.example, through the PortalServer stand-in; JSON is written with ' for ". */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
  /**
   * V11 is a newer release for Android 24 and up. AD is an ads block left open so that a test can
   * append the daily cap and the remaining fields.
   */
  private static final String V11 = "{'min_sdk':24,'version_code':11,'version_name':'1.2.5','notes':'修复'}", AD = "'ads':{'enabled':true,'text':'指南','max_per_day':";
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("vh_foundation", 0);

  /**
   * The server starts on the shipped stubs folder; publish later points it at each test's own
   * folder.
   */
  @BeforeClass public static void server() throws Exception { PortalServer.start(new File("stubs/portal")); }

  /**
   * Single quotes become double quotes, so JSON in these tests needs no escaping.
   */
  private void publish(String name, String json) throws Exception { Files.writeString(new File(folder.getRoot(), name + ".json").toPath(), json.replace('\'', '"')); PortalServer.start(folder.getRoot()); }
  /**
   * A null android part leaves that key out of the config.
   */
  private void config(String settings, String android) throws Exception { publish("config", "{'schema_version':1,'settings':{" + settings + "}" + (android == null ? "" : ",'android':" + android) + "}"); }
  /** The screen, with the automatic check off so that each test starts the checks it means. */
  private Activity screen() throws Exception { prefs.edit().putBoolean("automatic", false).commit(); return AppStart.launch().get(); }
  /**
   * Ten rounds of a 100 ms sleep followed by a main-looper idle, about one second, give background
   * jobs time to post their UI work.
   */
  private static void settle() throws Exception { for (int i = 0; i < 10; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); } }
  private static void click(AlertDialog dialog) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
  /**
   * Takes the next started activity, requires a VIEW intent, and returns its link.
   */
  private static String opened(Activity screen) { Intent intent = shadowOf(screen).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW, intent.getAction()); return intent.getDataString(); }

  @Test public void appStartPostsTheAppOpenEvent() throws Exception {
    // The event comes from the app start itself, so the test only waits for it.
    Site.await(() -> PortalServer.events().stream().anyMatch(e -> e.contains("\"app_open\"")));
    JSONObject event = new JSONObject(PortalServer.events().stream().filter(e -> e.contains("\"app_open\"")).findFirst().get());
    assertEquals("android", event.getString("source")); assertEquals("1.2.4", event.getString("version"));
  }

  @Test public void updateButtonOffersANewerVersionAndToastsEachOtherOutcome() throws Exception {
    // update_checks set to false does not stop the button's explicit check.
    config("'update_checks':false", V11); Activity screen = screen(); String failed = "Update check failed; downloading still works";
    find(screen, "Check for updates").performClick();
    Site.await(() -> getLatestAlertDialog() != null); assertEquals("New version available 1.2.5", shadowOf(getLatestAlertDialog()).getTitle().toString());
    // Confirming opens the update page.
    click(getLatestAlertDialog()); assertEquals("https://updates.example/android", opened(screen));
    // Each case pairs an android section with the toast it should produce: an older version code,
    // a higher min_sdk, no section, an unknown schema version, and no config file.
    String[][] cases = {{"{'min_sdk':24,'version_code':10}", "You have the latest version"}, {"{'min_sdk':99,'version_code':11}", "This version does not support your Android version"},
        {null, "No update has been published yet"}, {"schema 2", failed}, {"none", failed}};
    for (String[] c : cases) {
      if (c[0] == null || c[0].startsWith("{")) config("", c[0]); else if (c[0].equals("none")) new File(folder.getRoot(), "config.json").delete(); else publish("config", "{'schema_version':2,'settings':{}}");
      // check(true) is the explicit check, which reports each outcome as a toast.
      ShadowToast.reset(); new Foundation(screen).check(true); Site.await(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
    }
  }

  @Test public void automaticCheckRunsHourlyWhenOnAndUpdateChecksFalseSilencesIt() throws Exception {
    // recent is 59 minutes ago, still inside one hour.
    config("'update_checks':true", V11); Activity screen = screen(); ActivityController<? extends Activity> resumed = Robolectric.buildActivity(MainActivity.class).setup(); long recent = System.currentTimeMillis() - 59 * 60_000;
    // A check due within the hour leaves lastCheck unchanged.
    prefs.edit().putBoolean("automatic", true).putLong("lastCheck", recent).commit(); new Foundation(screen).start(); settle(); assertEquals(recent, prefs.getLong("lastCheck", 0));
    // With automatic off, start does not check, so lastCheck stays 0.
    prefs.edit().putBoolean("automatic", false).putLong("lastCheck", 0).commit(); new Foundation(screen).start(); settle(); assertEquals(0, prefs.getLong("lastCheck", 0));
    assertNull(getLatestAlertDialog());
    // Two more minutes make the last check 61 minutes old, and resuming the activity runs a check
    // that ends in the update dialog.
    prefs.edit().putBoolean("automatic", true).putLong("lastCheck", recent - 120_000).commit(); resumed.pause().resume(); Site.await(() -> getLatestAlertDialog() != null);
    config("'update_checks':false", V11); ShadowAlertDialog.reset(); prefs.edit().putLong("lastCheck", 0).commit();
    // With update_checks false, the non-explicit check still records lastCheck but shows no
    // dialog.
    new Foundation(screen).check(false); Site.await(() -> prefs.getLong("lastCheck", 0) != 0); settle(); assertNull(getLatestAlertDialog());
  }

  /** The header's ad line after an explicit check, which ends in the update dialog. */
  private static TextView ad(Foundation foundation, LinearLayout root) throws Exception {
    // The header is added only once; its second child is the ad line.
    if (root.getChildCount() == 0) foundation.addHeader(root, () -> {});
    // Waits for a different dialog object, because the dialog from an earlier call is still the
    // latest one.
    AlertDialog before = getLatestAlertDialog(); foundation.check(true); Site.await(() -> getLatestAlertDialog() != before); settle(); return (TextView) root.getChildAt(1);
  }
  /**
   * A new Foundation and layout each time, so the ad state comes only from the preferences.
   */
  private static int fresh(Activity screen) throws Exception { return ad(new Foundation(screen), new LinearLayout(screen)).getVisibility(); }

  @Test public void houseAdIsShownUpToTheDailyCapUntilPrivacyTurnsItOff() throws Exception {
    Activity screen = screen();
    // A plain-http link or a provider other than house hides the ad.
    for (String bad : new String[]{"3,'provider':'house','link':'http://portal.example/g'}", "3,'provider':'network','link':'https://portal.example/g'}"}) { config(AD + bad, V11); assertEquals(bad, GONE, fresh(screen)); }
    config(AD + "25,'provider':'house','link':'https://portal.example/g'}", V11);
    // Starting from 8 showings today, two more bring adCount to 10, after which the ad stays
    // hidden although the config asks for 25.
    prefs.edit().putString("adDay", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date())).putInt("adCount", 8).commit();
    Foundation foundation = new Foundation(screen); LinearLayout root = new LinearLayout(screen); TextView ad = ad(foundation, root);
    assertEquals(VISIBLE, ad.getVisibility()); assertEquals("Ads · 指南", ad.getText().toString()); ad.performClick(); assertEquals("https://portal.example/g", opened(screen));
    assertEquals(VISIBLE, fresh(screen)); assertEquals(10, prefs.getInt("adCount", 0)); assertEquals(GONE, fresh(screen));
    // Resetting the count shows the ad again.
    prefs.edit().putInt("adCount", 0).commit(); assertEquals(VISIBLE, ad(foundation, root).getVisibility());
    // The last child addSettings adds is the privacy button; unchecking its box and confirming
    // hides the ad now and in later checks.
    foundation.addSettings(root); ((Button) root.getChildAt(root.getChildCount() - 1)).performClick();
    AlertDialog privacy = getLatestAlertDialog();
    ((CheckBox) shadowOf(privacy).getView()).setChecked(false); click(privacy); assertEquals(GONE, ad.getVisibility()); assertEquals(GONE, fresh(screen));
  }

  @Test public void supportRowOpensFeedbackAndShowsOnlyAValidDonation() throws Exception {
    // Feedback opens the support page.
    Activity screen = screen(); find(screen, "Feedback").performClick(); assertEquals("https://portal.example/support", opened(screen));
    String valid = "true,'label':'捐','url':'https://portal.example/d'";
    // Disabled, plain-http and blank-label donations hide the button, and only the valid one shows
    // it.
    for (String donation : new String[]{valid.replace("true", "false"), valid.replace("https", "http"), valid.replace("捐", " "), valid}) {
      publish("support", "{'settings':{'donation':{'enabled':" + donation + "}}}"); LinearLayout parent = new LinearLayout(screen); SupportLinks.add(screen, parent); settle();
      // The donate button is the second child of the first row SupportLinks adds; the identity
      // test against valid picks out the last case.
      Button donate = (Button) ((LinearLayout) parent.getChildAt(0)).getChildAt(1); assertEquals(donation, donation == valid ? VISIBLE : GONE, donate.getVisibility());
      if (donation == valid) { assertEquals("捐", donate.getText().toString()); donate.performClick(); assertEquals("https://portal.example/d", opened(screen)); }
    }
  }
}
