/*
 * Builds the single screen in code and runs a probe-then-download flow. Pasted text is reduced to
 * a link and probed on one background thread, and only an HLS result enables Download. The hls
 * field carries that probed link from probe() to download(). Background work reports back through
 * runOnUiThread, and a finished download or cleaned copy redraws the saved list from
 * DownloadRepository. Foundation supplies the header, settings and update checks, and it is
 * started, resumed and closed together with the activity.
 */
package com.fenbenex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The one screen: header, link box, saved videos, settings and the support row. */
public final class MainActivity extends Activity {
  /**
   * Probes and downloads send no extra request headers; the shared map is immutable.
   */
  private static final Map<String, String> NO_HEADERS = Collections.emptyMap();
  /**
   * One thread runs probes and downloads in the order they are queued, so a download never
   * overlaps a probe queued before it.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private Foundation foundation;
  private EditText input;
  private TextView status;
  private Button download;
  private LinearLayout saved;
  /**
   * Link of the last probe that came back as HLS, or null; download() returns at once while it is
   * null.
   */
  private String hls;

  /**
   * Runs before onCreate, so after a language choice recreate() builds the new screen on a context
   * passed through L.wrap again.
   */
  @Override protected void attachBaseContext(Context base) { super.attachBaseContext(L.wrap(base)); }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state); foundation = new Foundation(this);
    ScrollView scroll = new ScrollView(this); LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24, 24, 24, 24); scroll.addView(root); setContentView(scroll);
    // The tag saved is the one at the same index as the chosen name, so L.NAMES and L.TAGS must
    // stay aligned. recreate() then rebuilds every label through L.t.
    foundation.addHeader(root, () -> new AlertDialog.Builder(this).setTitle(L.t("语言")).setItems(L.NAMES, (d, i) -> { L.save(this, L.TAGS[i]); recreate(); }).show());
    input = new EditText(this); input.setHint(L.t("粘贴分享文本或视频链接")); root.addView(input);
    LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
    Button probe = new Button(this); probe.setText(L.t("检测")); probe.setOnClickListener(v -> probe());
    // Starts disabled; only a probe that finds HLS turns it on.
    download = new Button(this); download.setText(L.t("下载")); download.setEnabled(false); download.setOnClickListener(v -> download());
    // Zero width with weight 1 for each button splits the row evenly.
    row.addView(probe, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); row.addView(download, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); root.addView(row);
    status = new TextView(this); status.setPadding(8, 8, 8, 8); root.addView(status);
    TextView title = new TextView(this); title.setText(L.t("已保存的视频")); title.setTextSize(16); root.addView(title);
    // refresh() fills saved, so the container must be added before its first call.
    saved = new LinearLayout(this); saved.setOrientation(LinearLayout.VERTICAL); root.addView(saved); refresh();
    // Settings and the support row go below the list, and foundation.start() runs once the whole
    // layout is in place.
    foundation.addSettings(root); SupportLinks.add(this, root); foundation.start();
  }

  @Override protected void onResume() { super.onResume(); foundation.resume(); }
  /**
   * shutdownNow drops queued tasks and interrupts the one that is running.
   */
  @Override protected void onDestroy() { foundation.close(); worker.shutdownNow(); super.onDestroy(); }

  /**
   * Can be called from the worker thread, because the text is set on the UI thread.
   */
  private void show(String text) { runOnUiThread(() -> status.setText(text)); }
  /**
   * Falls back to the exception's simple class name when it has no message; for example, a bare
   * IOException is shown as "IOException" after passing through L.message.
   */
  private void fail(Exception e) { show(L.message(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())); }

  /** A direct link is probed as a file; HLS, by its link or by its body, is probed as a playlist. */
  private void probe() {
    // inputUrl returns an empty string when the text holds no link, as LinkToolsTest shows for
    // share text without one.
    String url = LinkTools.inputUrl(input.getText().toString());
    if (url.isEmpty()) { Toast.makeText(this, L.t("没有找到视频链接"), Toast.LENGTH_LONG).show(); return; }
    // Clears the last result and disables Download first, so a stale link cannot be downloaded
    // while the new probe runs.
    hls = null; download.setEnabled(false); status.setText(L.t("检测中…"));
    worker.execute(() -> { try { MediaCandidate candidate = new MediaCandidate(url);
      // A link not already known as HLS is probed as a file; that probe may still report HLS from
      // the response, and the next check handles it.
      if (!"HLS".equals(candidate.kind)) { HttpProbe.Result file = HttpProbe.video(url, NO_HEADERS); candidate.kind = file.kind; candidate.mime = file.mime; candidate.size = file.size; }
      // For HLS the size is set to -1, meaning unknown. The duration comes from the playlist,
      // resolved against the manifest's final URL.
      if ("HLS".equals(candidate.kind)) { HttpProbe.Result manifest = HttpProbe.manifest(url, NO_HEADERS); HlsParser.Result parsed = HlsParser.parse(manifest.url, manifest.manifest); candidate.duration = parsed.duration; candidate.size = -1;
        // Keeps the variant with the highest bandwidth. On a tie the first one wins because the
        // comparison is strict, and an empty list leaves best null so width and height stay unset.
        HlsParser.Variant best = null; for (HlsParser.Variant v : parsed.variants) if (best == null || v.bandwidth > best.bandwidth) best = v;
        if (best != null) { candidate.width = best.width; candidate.height = best.height; } }
      // Stores the pasted link, not manifest.url, so download() starts from the link the user
      // gave.
      runOnUiThread(() -> { status.setText(candidate.kind + "  ·  " + L.message(candidate.summary())); hls = "HLS".equals(candidate.kind) ? url : null; download.setEnabled(hls != null); });
    } catch (Exception e) { fail(e); } });
  }

  /** HlsDownloader is the only downloader; the saved list is refreshed when it finishes. */
  private void download() {
    // Disables the button at once, so a second tap cannot queue a second download.
    String url = hls; if (url == null) return; download.setEnabled(false);
    worker.execute(() -> { try {
      // The progress callback runs on the worker, and show() moves each "done/total · size" line
      // to the UI thread.
      HlsDownloader.Result result = HlsDownloader.download(this, url, NO_HEADERS, (done, total, bytes) -> show(L.t("下载中") + " " + done + "/" + total + "  ·  " + LinkTools.size(bytes)));
      runOnUiThread(() -> { status.setText(L.t("已保存") + " " + result.entry.name); refresh(); });
    } catch (Exception e) { fail(e); } finally { runOnUiThread(() -> download.setEnabled(hls != null)); } });
  }

  private void refresh() {
    // Rebuilds the whole list each time, in the order DownloadRepository.list returns it, newest
    // first.
    saved.removeAllViews();
    for (DownloadRepository.Entry entry : DownloadRepository.list(this)) {
      TextView item = new TextView(this); item.setText(entry.name + "\n" + L.message(LinkTools.size(entry.size)) + "  ·  " + L.t(entry.source)); item.setPadding(8, 12, 8, 12);
      // Tapping an entry opens the side chooser for a cleaned copy of that file.
      item.setOnClickListener(v -> clean(entry)); saved.addView(item);
    }
  }

  /** The sides are listed in WatermarkCleaner.Side's order. */
  private void clean(DownloadRepository.Entry entry) {
    // Index i picks WatermarkCleaner.Side.values()[i], so reordering either list breaks the
    // mapping.
    String[] sides = {L.t("顶部"), L.t("底部"), L.t("左侧"), L.t("右侧")};
    new AlertDialog.Builder(this).setTitle(L.t("水印在哪一边")).setItems(sides, (d, i) -> { status.setText(L.t("处理中…"));
      WatermarkCleaner.process(this, Uri.parse(entry.uri), WatermarkCleaner.Side.values()[i], new WatermarkCleaner.Callback() {
        // The cleaned copy is its own repository entry, so refresh() lists it above the original.
        @Override public void done(DownloadRepository.Entry clean) { status.setText(L.t("已保存") + " " + clean.name); refresh(); }
        @Override public void error(String message) { status.setText(L.message(message)); }
      }); }).show();
  }
}
