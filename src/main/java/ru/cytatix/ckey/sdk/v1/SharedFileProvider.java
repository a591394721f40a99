package ru.cytatix.ckey.sdk.v1;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the app that the user shares a document with read the copy that the screen made in the
 * cache, read only; file:// addresses may not leave the app.
 */
public class SharedFileProvider extends ContentProvider {
    static final String AUTHORITY = "ru.cytatix.ckey.sdk.v1.files";
    static final String FOLDER = "ckey_downloaded_docs";

    /**
     * Only the name is kept, so a file must lie directly in the folder for fileOf to find it
     * again.
     */
    static Uri uriFor(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        File folder = new File(getContext().getCacheDir(), FOLDER);
        File file = new File(folder, uri.getLastPathSegment());
        // The parent check rejects a last segment that reaches into a subfolder, and isFile
        // rejects folders and missing files.
        if (!file.getParentFile().equals(folder) || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, so the file always opens read only.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = fileOf(uri);
            // Only the name and size columns are returned, whatever projection is asked for; a
            // file that fileOf refuses gives a null cursor rather than an exception.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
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
