package com.fenbenex.app;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/** Saved files: written under FenbeNex in Movies and read back through LocalFilesProvider. */
public final class Storage {
    /** A file being written; commit() finishes it, abort() closes and deletes it. */
    public static final class Output {
        public final ParcelFileDescriptor descriptor; public final Uri uri; final File file; final String mime;
        Output(File file, String mime, Uri uri) throws IOException { this.file = file; this.mime = mime; this.uri = uri; descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE); }
        public void commit() throws IOException { descriptor.close(); }
        public void abort() { try { descriptor.close(); } catch (IOException ignored) { } file.delete(); }
    }
    private Storage() {}

    /** prefix_yyyyMMdd_HHmmss_SSS.ext, a name that LocalFilesProvider accepts for the known prefixes. */
    public static String filename(String prefix, String ext) { return prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(new Date()) + "." + ext; }

    /** The app's own Movies or Download folder with FenbeNex under it, as LocalFilesProvider's private roots. */
    public static File privateDirectory(Context context, boolean movies) { return new File(context.getExternalFilesDir(movies ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS), "FenbeNex"); }

    /** Opens name for writing in the public Movies/FenbeNex folder, or in the private one when privateFolder is set. */
    public static Output create(Context context, String name, String mime, boolean privateFolder) throws IOException {
        File dir = privateFolder ? privateDirectory(context, true) : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "FenbeNex");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建保存目录");
        return new Output(new File(dir, name), mime, LocalFilesProvider.uri(privateFolder ? "private-movies" : "movies", name));
    }

    public static DownloadRepository.Entry record(Context context, Output output, String source) throws JSONException {
        DownloadRepository.Entry entry = new DownloadRepository.Entry(output.file.getName(), output.uri.toString(), output.mime, output.file.length(), source, System.currentTimeMillis());
        DownloadRepository.add(context, entry); return entry;
    }
}
