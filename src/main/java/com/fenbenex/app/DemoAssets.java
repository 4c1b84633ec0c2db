/*
 * Reads a whole file from the app's assets into memory and returns it as a byte array; the class
 * only holds this static helper.
 */
package com.fenbenex.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Files shipped in the app's assets folder. */
public final class DemoAssets {
    private DemoAssets() {}

    public static byte[] bytes(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Copies in 8 KB chunks until read returns -1, so a 20,000-byte asset takes three
            // reads: 8192, 8192 and 3616 bytes.
            byte[] buffer = new byte[8192]; int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
