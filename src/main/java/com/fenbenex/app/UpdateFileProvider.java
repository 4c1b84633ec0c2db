/*
 * Read-only content provider that exposes one cached file, updates/verified.apk, under the path
 * /verified.apk with the package-archive MIME type. openFile and query both resolve the URI
 * through file, which rejects any other path and a missing file. query reports a fixed display
 * name and the file's size, while insert, delete and update always throw.
 */
package com.fenbenex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves only the exact verified update archive as a package archive. */
public final class UpdateFileProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        // Exact path and owned-file checks prevent traversal from reading any other cached data.
        if (!"/verified.apk".equals(uri.getPath()) || getContext() == null) {
            throw new FileNotFoundException();
        }
        File file = new File(getContext().getCacheDir(), "updates/verified.apk");
        // A missing file or a directory at that path is reported as not found.
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than r, including w or rw, is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        try {
            File file = file(uri);
            // A null projection defaults to display name and size.
            String[] names = columns == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : columns;
            MatrixCursor cursor = new MatrixCursor(names);
            Object[] row = new Object[names.length];
            for (int index = 0; index < names.length; index++) {
                // Requested columns other than name and size get null values.
                row[index] = OpenableColumns.DISPLAY_NAME.equals(names[index])
                        ? "FenbeNex-update.apk" : OpenableColumns.SIZE.equals(names[index]) ? file.length() : null;
            }
            cursor.addRow(row); return cursor;
        } catch (FileNotFoundException missing) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
