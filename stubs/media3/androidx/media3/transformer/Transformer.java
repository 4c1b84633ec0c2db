// Stand-in for androidx.media3's Transformer. A renderer is not rebuilt: start() copies the item's bytes,
// read through the content resolver off the calling thread, unchanged to the output path (frames are not
// cropped), then reports to the listener on the looper of the thread that built the Transformer.
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
  public interface Listener {
    default void onCompleted(Composition composition, ExportResult result) {}
    default void onError(Composition composition, ExportResult result, ExportException error) {}
  }

  private final Context context;
  private final List<Listener> listeners;
  private final Handler handler = new Handler(Looper.myLooper());
  private Transformer(Context context, List<Listener> listeners) { this.context = context; this.listeners = listeners; }

  public void start(EditedMediaItem item, String path) {
    Composition composition = new Composition();
    new Thread(() -> {
      try (InputStream input = context.getContentResolver().openInputStream(item.mediaItem.localConfiguration.uri); OutputStream output = new FileOutputStream(path)) {
        byte[] buffer = new byte[65536]; int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      } catch (Exception error) {
        ExportException failure = new ExportException("Source could not be read: " + error.getMessage(), error);
        handler.post(() -> { for (Listener listener : listeners) listener.onError(composition, new ExportResult(), failure); });
        return;
      }
      ExportResult result = new ExportResult();
      handler.post(() -> { for (Listener listener : listeners) listener.onCompleted(composition, result); });
    }, "transformer-stand-in").start();
  }

  public static final class Builder {
    private final Context context;
    private final List<Listener> listeners = new ArrayList<>();
    public Builder(Context context) { this.context = context; }
    public Builder addListener(Listener listener) { listeners.add(listener); return this; }
    public Transformer build() { return new Transformer(context, listeners); }
  }
}
