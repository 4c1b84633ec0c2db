// Stand-in for androidx.media3's DataSpec: which bytes of which Uri a data source is asked to open.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;

public final class DataSpec {
  public static final int HTTP_METHOD_GET = 1;
  public final Uri uri;
  public final long position, length;
  public final int httpMethod = HTTP_METHOD_GET;

  public DataSpec(Uri uri) { this(uri, 0, C.LENGTH_UNSET); }
  public DataSpec(Uri uri, long position, long length) { this.uri = uri; this.position = position; this.length = length; }
}
