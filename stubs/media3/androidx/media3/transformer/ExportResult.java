// Stand-in for androidx.media3's ExportResult: the size of the file that an export wrote.
package androidx.media3.transformer;

public final class ExportResult {
  public final long fileSizeBytes;
  ExportResult(long fileSizeBytes) { this.fileSizeBytes = fileSizeBytes; }
}
