/*
 * Serves files by absolute path as content Uris. uriFor builds the Uri, and query, getType and
 * openFile turn its path back into a java.io.File for the receiving app. Only reads are answered;
 * insert, delete and update throw.
 */
package com.manager.smart.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.manager.smart.file.FileEntry;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets other apps read the files this app opens or shares: a file:// Uri may not leave an app that
 * targets 24 or later. Readable only through a Uri granted with the intent that carries it.
 */
public class FileContentProvider extends ContentProvider {
    private static final String AUTHORITY = "com.velvatra.infinite.free.files";

    public static Uri uriFor(String path) {
        // The absolute path becomes the Uri path, which uri.getPath() returns unchanged in the
        // other methods.
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(new File(path).getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up: every request is resolved from the Uri path alone.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Ignores projection, selection and order, and always answers one row with the name and
        // length. File.length gives 0 for a missing file.
        File file = new File(uri.getPath());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Derives the type from the file name, so a folder gives null.
        return FileEntry.fromFile(new File(uri.getPath())).getMimeType();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens the file read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
