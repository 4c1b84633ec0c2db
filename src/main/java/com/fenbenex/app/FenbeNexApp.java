/*
 * Sends a fire-and-forget analytics event over HTTPS when the application starts, and lets other
 * code report events the same way. event builds a small JSON body by hand on a fresh background
 * thread, passing each value through safe so quotes, backslashes and newlines cannot break the
 * JSON, and posts it. Every failure is swallowed, so reporting can never crash or block the
 * caller.
 */
package com.fenbenex.app;

import android.app.Application;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Application entry point; reports an app-open event on start. */
public final class FenbeNexApp extends Application {
    private static final String ENDPOINT =
            "https://portal.example/api/analytics/event";

    @Override
    public void onCreate() {
        super.onCreate();
        // Called on the main thread during startup, but the network work runs on the thread that
        // event starts, so startup does not wait for it; this event has no placement.
        event("app_open", "");
    }

    public static void event(String event, String placement) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // Quotes are stripped from the language tag here; safe would otherwise turn them
                // into underscores.
                String language = Locale.getDefault().toLanguageTag().replace("\"", "");
                byte[] body = ("{\"event\":\"" + safe(event) + "\",\"source\":\"android\",\"language\":\""
                        + safe(language) + "\",\"version\":\"" + safe("1.2.4")
                        + "\",\"placement\":\"" + safe(placement) + "\",\"provider\":\"\",\"value\":1}")
                        .getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-VH-Request", "1");
                // Fixed-length mode sends a Content-Length equal to the UTF-8 byte count rather
                // than the character count.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                // Reading the status code forces the request to complete; the code itself is not
                // checked.
                connection.getResponseCode();
            } catch (Exception ignored) {
                // Analytics failures are ignored.
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "vh-analytics").start();
    }

    private static String safe(String value) {
        if (value == null) return "";
        // For example a\"b becomes a_b; the result is then cut to its first 32 characters, so a
        // 40-character value loses its last 8.
        value = value.replace("\\", "_").replace("\"", "_").replace("\n", " ");
        return value.substring(0, Math.min(value.length(), 32));
    }
}
