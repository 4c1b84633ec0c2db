// Stand-in for androidx.media3's BaseDataSource: the base of a player's data source. The player and its
// transfer listeners are not rebuilt here, so the transfer calls only keep the state of the open transfer.
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class BaseDataSource {
  protected final boolean isNetwork;
  private DataSpec dataSpec;
  private long bytes;

  protected BaseDataSource(boolean isNetwork) { this.isNetwork = isNetwork; }

  protected final void transferInitializing(DataSpec spec) { dataSpec = null; }
  protected final void transferStarted(DataSpec spec) { dataSpec = spec; bytes = 0; }
  protected final void bytesTransferred(int count) { if (dataSpec != null) bytes += count; }
  protected final void transferEnded() { dataSpec = null; }

  public abstract long open(DataSpec spec) throws IOException;
  public abstract int read(byte[] buffer, int offset, int length) throws IOException;
  public abstract Uri getUri();
  public abstract void close() throws IOException;
  public abstract Map<String, List<String>> getResponseHeaders();
}
