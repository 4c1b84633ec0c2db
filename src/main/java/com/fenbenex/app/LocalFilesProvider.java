/*
 * Exposes finished video files to other apps as read-only content URIs. uri builds a root/name URI
 * under a fixed authority. Each openFile or query call passes that URI through file, which maps
 * the root to a directory and accepts the name only if it resolves to an existing file inside it.
 * getType answers from the name alone, and insert, update and delete each throw unconditionally.
 */
package com.fenbenex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Read-only access to FenbeNex's saved video files. */
public final class LocalFilesProvider extends ContentProvider {
    /**
     * Segments are appended encoded but not checked here; file later accepts only its four roots
     * and its name pattern, so other values produce URIs that fail to open.
     */
    public static Uri uri(String root, String name) {
        return new Uri.Builder().scheme("content").authority("com.fenbenex.release.files").appendPath(root).appendPath(name).build();
    }

    /**
     * Nothing to prepare, because directories are resolved on each request.
     */
    @Override public boolean onCreate() { return true; }

    /**
     * Exactly two segments are allowed: a whitelisted root and a name limited to known prefixes
     * and video extensions. Private roots go to app storage, public ones to FenbeNex under
     * Movies or Download. Every failure becomes FileNotFoundException.
     */
    private File file(Uri uri) throws FileNotFoundException {
        try {
            List<String> segments = uri.getPathSegments();
            if (segments.size() != 2) throw new FileNotFoundException();
            if (!segments.get(0).equals("movies") && !segments.get(0).equals("downloads") && !segments.get(0).equals("private-movies") && !segments.get(0).equals("private-downloads")) throw new FileNotFoundException();
            // Example: "recording_20.ts" passes, while "../x.mp4" or "video_a.mkv" fail here
            // before any path is built.
            if (!segments.get(1).matches("(video|recording|clean)_[A-Za-z0-9_.-]+\\.(mp4|webm|mov|ts)")) throw new FileNotFoundException();
            // Storage.privateDirectory receives true for private-movies and false for
            // private-downloads; the public roots use a FenbeNex folder under Movies or Download.
            File dir = (segments.get(0).startsWith("private-") ? Storage.privateDirectory(getContext(), segments.get(0).equals("private-movies")) : new File(Environment.getExternalStoragePublicDirectory(segments.get(0).equals("movies") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS), "FenbeNex")).getCanonicalFile();
            // Both paths are canonical, so dots and links resolve before the prefix test. The
            // appended separator stops a sibling such as "FenbeNex2" from matching.
            File value = new File(dir, segments.get(1)).getCanonicalFile();
            // Reject anything that resolves outside the chosen directory
            if (!value.getPath().startsWith(dir.getPath() + File.separator) || !value.isFile()) throw new FileNotFoundException();
            return value;
        } catch (Exception error) { throw new FileNotFoundException("File is not available"); }
    }

    /**
     * Any mode other than exactly "r", such as "w" or "rw", is refused before the path is checked.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Selection, arguments and sort are ignored. Without a projection, name and size are returned,
     * and requested columns other than those two are left null. A URI that file rejects yields an
     * empty cursor with the columns, not null or an exception.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File value = file(uri); Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) if (projection[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = value.getName(); else if (projection[i].equals(OpenableColumns.SIZE)) row[i] = value.length();
            cursor.addRow(row);
        } catch (Exception ignored) { }
        return cursor;
    }

    /**
     * Answers by suffix only, without checking that the file exists; other suffixes and a null
     * last segment give video/mp4.
     */
    @Override public String getType(Uri uri) { String name = uri.getLastPathSegment(); return name != null && name.endsWith(".ts") ? "video/mp2t" : name != null && name.endsWith(".webm") ? "video/webm" : name != null && name.endsWith(".mov") ? "video/quicktime" : "video/mp4"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("Read only"); }
}
