/*
 * Adds a header row, settings controls and a house-ad strip to an activity's layout, and checks a
 * fixed update host for a JSON config on one background thread. check lets only one run at a time
 * through busy, reads at most 64 KiB, stores lastCheck, then posts to the main looper to render
 * the ad and, when warranted, an update dialog. start limits automatic checks to one per hour, and
 * close sets closed so that late callbacks do nothing. Static helpers check a downloaded APK's
 * size, SHA-256, package metadata and signer against expected JSON and the installed package.
 */
package com.fenbenex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class Foundation {
  /**
   * open rejects any URL that is not HTTPS on this host.
   */
  public static final String BASE = "https://updates.example";
  private final Activity activity;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set while a check is queued or running and cleared in the worker's finally block.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * Volatile because the worker thread and the main thread both read it after close.
   */
  private volatile boolean closed;
  /**
   * Stays null until addHeader runs, and renderAd and the failure handler skip it while null.
   */
  private TextView ad;

  public Foundation(Activity activity) { this.activity = activity; }

  /**
   * All persisted state (automatic, lastCheck, houseAds, adDay, adCount) lives in this one private
   * preference file.
   */
  private SharedPreferences prefs() { return activity.getSharedPreferences("vh_foundation", Context.MODE_PRIVATE); }
  /**
   * No toast is shown after close or while the activity is finishing.
   */
  private void say(String value) { if (!closed && !activity.isFinishing()) Toast.makeText(activity, L.t(value), Toast.LENGTH_LONG).show(); }

  /**
   * The language button only runs the caller's refresh callback, and the ad strip exists only once
   * this has run.
   */
  public void addHeader(LinearLayout root, Runnable refresh) {
    LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL);
    Button language = new Button(activity); language.setAllCaps(false); language.setText("🌐 " + L.t("语言")); language.setTextSize(12);
    language.setOnClickListener(v -> refresh.run());
    Button update = new Button(activity); update.setAllCaps(false); update.setText(L.t("检查更新")); update.setTextSize(12);
    update.setOnClickListener(v -> check(true));
    row.addView(language, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); row.addView(update, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(row);
    ad = new TextView(activity); ad.setVisibility(View.GONE); ad.setPadding(8, 8, 8, 8); root.addView(ad);
  }

  public void addSettings(LinearLayout root) {
    CheckBox auto = new CheckBox(activity); auto.setText(L.t("自动检查更新")); auto.setChecked(prefs().getBoolean("automatic", true));
    auto.setOnCheckedChangeListener((b, checked) -> prefs().edit().putBoolean("automatic", checked).apply());
    root.addView(auto);
    TextView note = new TextView(activity); note.setText(L.t("发现新版后打开官网下载页，由浏览器下载并确认安装。")); note.setTextSize(12); root.addView(note);
    Button privacy = new Button(activity); privacy.setText(L.t("隐私选择")); privacy.setOnClickListener(v -> {
      CheckBox houseAds = new CheckBox(activity); houseAds.setText(L.t("广告")); houseAds.setChecked(prefs().getBoolean("houseAds", true));
      new AlertDialog.Builder(activity).setTitle(L.t("隐私选择")).setMessage(L.t("只使用拾影第一方汇总统计，未接入第三方广告 SDK。不上传源站 Cookie 或设备唯一标识。"))
        .setView(houseAds).setPositiveButton(L.t("知道了"), (d, i) -> { prefs().edit().putBoolean("houseAds", houseAds.isChecked()).apply(); if (!houseAds.isChecked() && ad != null) ad.setVisibility(View.GONE); }).show();
    });
    root.addView(privacy);
  }

  /**
   * Checks only when automatic is on (the default) and more than 3,600,000 ms have passed since
   * lastCheck, so a check made 59 minutes ago causes a skip. lastCheck is written only after a
   * config parses, so a failed check is retried on the next start.
   */
  public void start() { if (prefs().getBoolean("automatic", true) && System.currentTimeMillis() - prefs().getLong("lastCheck", 0) > 60L * 60L * 1000L) check(false); }

  private HttpURLConnection open(String url) throws Exception {
    URL value = new URL(url); URL base = new URL(BASE);
    // A port of -1 means the default port, so only an implicit port or an explicit 443 passes, and
    // any user info is rejected.
    if (!"https".equals(value.getProtocol()) || !base.getHost().equals(value.getHost()) || value.getUserInfo() != null || (value.getPort() != -1 && value.getPort() != 443)) throw new SecurityException("Untrusted update host");
    HttpURLConnection connection = (HttpURLConnection) value.openConnection();
    // Redirects are not followed, so a 3xx response fails the 200 test below instead of reaching
    // another host. Identity encoding keeps the bytes read equal to the payload that the size cap
    // measures.
    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12000); connection.setReadTimeout(20000); connection.setRequestProperty("Accept-Language", L.tag()); connection.setRequestProperty("Accept-Encoding", "identity");
    // getResponseCode sends the request, so a connection or timeout error is thrown from here.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) { connection.disconnect(); throw new IOException("Update server did not return 200"); }
    return connection;
  }

  public void check(boolean explicit) {
    // compareAndSet lets one check run at a time, and a second call returns without any toast,
    // even when explicit.
    if (closed || !busy.compareAndSet(false, true)) return;
    if (explicit) say("检查更新");
    // Any exception hides the ad strip and shows a failure toast for explicit checks; finally
    // always disconnects and clears busy.
    worker.execute(() -> { HttpURLConnection connection = null; try {
      connection = open(BASE + "/api/public/config");
      // Throws once the total would pass 65536 bytes: for example, 63,000 bytes already buffered
      // plus a 4,096-byte read fails.
      ByteArrayOutputStream output = new ByteArrayOutputStream(); try (InputStream input = connection.getInputStream()) { byte[] data = new byte[4096]; int count; while ((count = input.read(data)) != -1) { if (output.size() + count > 65536) throw new IOException("Configuration limit"); output.write(data, 0, count); } }
      // Only schema_version 1 with a settings object is accepted, and anything else takes the
      // failure path.
      JSONObject root = new JSONObject(output.toString("UTF-8")); if (root.optInt("schema_version") != 1 || root.optJSONObject("settings") == null) throw new IOException("Unsupported config"); prefs().edit().putLong("lastCheck", System.currentTimeMillis()).apply();
      // closed is checked again because the activity may have finished during the request. A
      // missing min_sdk counts as 999 and blocks the update, and a missing version_code counts as
      // 0, which never exceeds this build's code.
      main.post(() -> { if (closed || activity.isFinishing()) return; renderAd(root); JSONObject android = root.optJSONObject("android"); if (android == null) { if (explicit) say("尚未发布更新"); return; }
        // 10 is the version code of this build
        if (android.optInt("min_sdk", 999) > Build.VERSION.SDK_INT) { if (explicit) say("此版本不支持当前安卓系统"); return; } if (android.optLong("version_code") <= 10L) { if (explicit) say("已是最新版本"); return; }
        // An automatic check shows the dialog unless settings.update_checks is false, and an
        // explicit check always shows it.
        if (root.optJSONObject("settings").optBoolean("update_checks", true) || explicit) new AlertDialog.Builder(activity).setTitle(L.t("可用新版") + " " + android.optString("version_name")).setMessage(android.optString("notes") + "\n\n" + L.t("发现新版后打开官网下载页，由浏览器下载并确认安装。"))
          .setPositiveButton(L.t("立即更新"), (d, i) -> openUpdatePage()).setNegativeButton(L.t("稍后"), null).show(); });
    } catch (Exception e) { main.post(() -> { if (ad != null) ad.setVisibility(View.GONE); if (explicit) say("版本检查失败，不影响下载功能"); }); } finally { if (connection != null) connection.disconnect(); busy.set(false); } });
  }

  /**
   * The strip is hidden first, so every early return or caught exception leaves it hidden.
   */
  private void renderAd(JSONObject root) {
    if (ad == null) return; ad.setVisibility(View.GONE);
    try { JSONObject ads = root.getJSONObject("settings").getJSONObject("ads");
      // The ad needs enabled, provider "house" and the user's houseAds choice, which defaults to
      // true.
      if (!ads.optBoolean("enabled") || !ads.optString("provider").equals("house") || !prefs().getBoolean("houseAds", true)) return;
      // new URL throws on a malformed link, and the catch below swallows it. The text may be at
      // most 180 characters.
      String text = ads.optString("text"), link = ads.optString("link"); URL parsed = new URL(link); if (!parsed.getProtocol().equals("https") || parsed.getUserInfo() != null || text.length() > 180) return;
      // The count is keyed by the local date string, so a new day starts again from 0.
      String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()); int count = prefs().getString("adDay", "").equals(day) ? prefs().getInt("adCount", 0) : 0;
      // The cap is max_per_day clamped to 0..10: a value of 25 gives 10, and a missing value gives
      // 0, so no ad is shown.
      if (count >= Math.min(10, Math.max(0, ads.optInt("max_per_day", 0)))) return;
      ad.setText(L.t("广告") + " · " + text); ad.setOnClickListener(v -> { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } catch (Exception ignored) {} }); ad.setVisibility(View.VISIBLE);
      // The count goes up each time the ad is displayed after a check, not when it is clicked.
      prefs().edit().putString("adDay", day).putInt("adCount", count + 1).apply(); } catch (Exception ignored) {}
  }

  /**
   * From API 28 the long version code is used, and older devices fall back to the int versionCode.
   */
  public static long version(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }
  public static String[] certificates(PackageInfo info) throws Exception {
    Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.signingInfo.getApkContentsSigners() : info.signatures;
    // Exactly one signer is required, so the returned array always holds one digest.
    if (signatures == null || signatures.length != 1) throw new SecurityException("Unexpected signer count");
    String[] values = new String[signatures.length];
    for (int i = 0; i < values.length; i++) values[i] = hex(MessageDigest.getInstance("SHA-256").digest(signatures[i].toByteArray()));
    // Sorting makes the Arrays.equals comparison in verify independent of order.
    Arrays.sort(values); return values;
  }
  /**
   * Masking with 255 turns a signed byte into 0..255, so -1 formats as "ff" and not a negative
   * value.
   */
  static String hex(byte[] input) { StringBuilder value = new StringBuilder(); for (byte item : input) value.append(String.format(Locale.ROOT, "%02x", item & 255)); return value.toString(); }

  public static void verify(Context context, File file, JSONObject expected) throws Exception {
    // The expected digest must be 64 lowercase hex characters, the same form that hex produces.
    if (!expected.optString("sha256").matches("[0-9a-f]{64}")) throw new SecurityException("Invalid digest");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) { byte[] data = new byte[65536]; int count; while ((count = input.read(data)) != -1) digest.update(data, 0, count); }
    // Both the file size and the digest of the whole file must match the expected values.
    if (file.length() != expected.getLong("size") || !hex(digest.digest()).equals(expected.getString("sha256"))) throw new SecurityException("APK hash mismatch");
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags); PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    // The archive must have the same package name and exactly the expected version code and name.
    // Its version code must be strictly above the installed one, and its minSdk must fit this
    // device.
    if (archive == null || !context.getPackageName().equals(archive.packageName) || version(archive) != expected.getLong("version_code") || version(archive) <= version(installed) || !archive.versionName.equals(expected.getString("version_name")) || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) throw new SecurityException("Incompatible update metadata");
    // The archive's signer digest must equal the installed app's and also the expected
    // certificate_sha256.
    if (!Arrays.equals(certificates(archive), certificates(installed)) || !certificates(archive)[0].equals(expected.getString("certificate_sha256"))) throw new SecurityException("Signing identity mismatch");
  }

  /**
   * The browser is left to download the update, and if no app can open the URL, the failure toast
   * is shown.
   */
  private void openUpdatePage() { if (!closed && !activity.isFinishing()) try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "/android"))); } catch (Exception e) { say("版本检查失败，不影响下载功能"); } }

  /**
   * Goes through start, so the hourly limit also applies on every resume.
   */
  public void resume() { start(); }
  /**
   * shutdownNow interrupts a running check and removeCallbacksAndMessages drops posted results;
   * later check calls return at once because closed is set.
   */
  public void close() { closed = true; worker.shutdownNow(); main.removeCallbacksAndMessages(null); }
}
