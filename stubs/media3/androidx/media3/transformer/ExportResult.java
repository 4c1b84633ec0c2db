// Stand-in for androidx.media3's ExportResult: handed to the listener when an export ends.
package androidx.media3.transformer;

public final class ExportResult {
  ExportResult() {}
}
