/*
 * Adds a row with a support button and a hidden donation button, then fetches public settings on a
 * single-use worker thread. The donation button is labelled and shown on the UI thread only if
 * three things hold: the response is 200 and under 32 KiB, it holds settings.donation, and that
 * object passes valid. Any failure leaves it hidden. Both buttons open their link through an
 * ACTION_VIEW intent and ignore failures such as there being no app to handle it.
 */
package com.fenbenex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class SupportLinks {
    private SupportLinks() {}

    public static void add(Activity activity, LinearLayout parent) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button support = button(activity), donate = button(activity);
        // Hidden until the fetched settings confirm a usable donation link.
        donate.setVisibility(View.GONE);
        support.setText(L.t("问题反馈"));
        support.setOnClickListener(view -> open(activity, "https://portal.example/support"));
        // Zero width with weight 1 on both buttons splits the row evenly.
        row.addView(support, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(donate, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(row);

        // Shut down in the finally block after its one task, so its thread ends either way.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                String endpoint = "https://portal.example/api/public/support";
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(12_000);
                connection.setRequestProperty("Accept-Language", L.tag());
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream stream = connection.getInputStream()) {
                    byte[] buffer = new byte[2048]; int read;
                    while ((read = stream.read(buffer)) != -1) {
                        // Caps the body at 32,768 bytes; the IOException is caught below and the
                        // button stays hidden.
                        if (response.size() + read > 32_768) throw new IOException("Too large");
                        response.write(buffer, 0, read);
                    }
                }
                // getJSONObject throws when either object is missing, which also ends in the
                // silent catch.
                JSONObject donation = new JSONObject(response.toString("UTF-8"))
                        .getJSONObject("settings").getJSONObject("donation");
                // Views are touched only on the UI thread.
                activity.runOnUiThread(() -> {
                    boolean visible = valid(donation);
                    if (visible) bind(activity, donate, donation, "支持我们");
                    donate.setVisibility(visible ? View.VISIBLE : View.GONE);
                });
            } catch (Exception ignored) {
                // Support choices are optional; a failed public-settings request never blocks use.
            } finally {
                if (connection != null) connection.disconnect();
                // Shutdown here still lets this running task finish; it only stops the executor
                // from taking more work.
                worker.shutdown();
            }
        });
    }

    private static Button button(Activity activity) {
        Button button = new Button(activity); button.setAllCaps(false); button.setTextSize(13);
        button.setTextColor(0xFF087F70); return button;
    }

    private static boolean valid(JSONObject donation) {
        if (donation == null || !donation.optBoolean("enabled")) return false;
        try {
            URL value = new URL(donation.optString("url"));
            return "https".equals(value.getProtocol())
                    && value.getUserInfo() == null && !donation.optString("label").trim().isEmpty();
        } catch (Exception ignored) { return false; }
    }

    private static void bind(Activity activity, Button button, JSONObject support, String fallback) {
        String label = support.optString("label", fallback), url = support.optString("url");
        button.setText(label);
        button.setOnClickListener(view -> open(activity, url));
    }

    private static void open(Activity activity, String url) {
        // Exceptions from startActivity are swallowed, so a tap with no handler does nothing.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception ignored) {}
    }
}
