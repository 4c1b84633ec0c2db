// Stand-in for androidx.media3's ExportException: an export that failed, with its cause.
package androidx.media3.transformer;

public final class ExportException extends Exception {
  ExportException(String message, Throwable cause) { super(message, cause); }
}
