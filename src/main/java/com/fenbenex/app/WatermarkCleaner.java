/*
 * Crops about 12 percent off one chosen edge of a video using a Media3 Transformer export into a
 * cache file, then copies that file into public storage on a separate thread. Results reach the
 * callback on the main thread, either done with the recorded entry or error with a message. The
 * cache file is deleted on every path.
 */
package com.fenbenex.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.media3.common.MediaItem;
import androidx.media3.effect.Crop;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/** Crops a strip off one edge of a video and saves the result as a new file. */
public final class WatermarkCleaner {
    public enum Side { TOP, BOTTOM, LEFT, RIGHT }
    public interface Callback { void done(DownloadRepository.Entry entry); void error(String message); }
    private WatermarkCleaner() {}

    public static void process(Context context, Uri source, Side side, Callback callback) {
        Context app = context.getApplicationContext();
        // The millisecond timestamp gives each run its own cache file unless two start in the same
        // millisecond.
        File temp = new File(app.getCacheDir(), "vh_clean_" + System.currentTimeMillis() + ".mp4");
        // Crop bounds run from -1 to 1 across each axis; moving one edge to 0.76 keeps 1.76 of the
        // 2 units, so TOP drops the top 12 percent.
        float left = -1, right = 1, bottom = -1, top = 1;
        switch (side) {
            case TOP: top = .76f; break;
            case BOTTOM: bottom = -.76f; break;
            case LEFT: left = -.76f; break;
            default: right = .76f; break;
        }
        Crop crop = new Crop(left, right, bottom, top);
        EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(source))
                .setEffects(new Effects(ImmutableList.of(), ImmutableList.of(crop))).build();
        Transformer transformer = new Transformer.Builder(app).addListener(new Transformer.Listener() {
            @Override public void onCompleted(Composition composition, ExportResult result) {
                // The copy is moved off the listener's thread because it does blocking file I/O.
                new Thread(() -> copyOut(app, temp, callback)).start();
            }
            @Override public void onError(Composition composition, ExportResult result, ExportException error) {
                temp.delete();
                // A null error message is replaced by a fixed fallback text.
                postError(callback, error.getMessage() == null ? "媒体转换失败" : error.getMessage());
            }
        }).build();
        try {
            // Failures thrown by start itself are reported by exception class name, and the cache
            // file is removed.
            transformer.start(item, temp.getAbsolutePath());
        } catch (Exception error) {
            temp.delete();
            postError(callback, error.getClass().getSimpleName());
        }
    }

    private static void postError(Callback callback, String message) {
        new Handler(Looper.getMainLooper()).post(() -> callback.error(message));
    }

    private static void copyOut(Context app, File temp, Callback callback) {
        Storage.Output output = null;
        try {
            // Copy to one final public output only after the encoder has completed normally.
            output = Storage.create(app, Storage.filename("clean", "mp4"), "video/mp4", false);
            // Both streams close before commit, so the output is complete before it is committed.
            try (FileInputStream input = new FileInputStream(temp);
                 OutputStream target = new ParcelFileDescriptor.AutoCloseOutputStream(output.descriptor)) {
                byte[] buffer = new byte[262_144]; int read;
                while ((read = input.read(buffer)) > 0) target.write(buffer, 0, read);
                target.flush();
            }
            // commit runs before record, so only a fully written copy is recorded; the fixed
            // string is passed as the entry's description.
            output.commit(); DownloadRepository.Entry entry = Storage.record(app, output, "本地水印处理副本");
            new Handler(Looper.getMainLooper()).post(() -> callback.done(entry));
        } catch (Exception error) {
            // The partly written output is aborted if any step fails after it was created.
            if (output != null) output.abort();
            postError(callback, error.getClass().getSimpleName() + ": " +
                    (error.getMessage() == null ? "导出失败" : error.getMessage()));
        } finally { temp.delete(); }
    }
}
