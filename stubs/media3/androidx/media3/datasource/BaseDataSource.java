// Stand-in for androidx.media3's BaseDataSource: the base of a player's data source. The player and its
// transfer listeners are not rebuilt here, so there is no one for the transfer calls to tell.
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class BaseDataSource {
  protected BaseDataSource(boolean isNetwork) {}

  protected final void transferInitializing(DataSpec spec) {}
  protected final void transferStarted(DataSpec spec) {}
  protected final void bytesTransferred(int count) {}
  protected final void transferEnded() {}

  public abstract long open(DataSpec spec) throws IOException;
  public abstract int read(byte[] buffer, int offset, int length) throws IOException;
  public abstract Uri getUri();
  public abstract void close() throws IOException;
  public abstract Map<String, List<String>> getResponseHeaders();
}
