/*
 * Keeps inserted files in a list where each item's id is its position plus one, and creates each
 * file under external storage at the given relative path. query and openFile find files by that
 * id, by absolute path or by name.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's MediaStore downloads (authority "media"), which Robolectric lacks.
 * insert makes the file under the external Download folder and answers its Uri; query by _data or
 * _display_name (or by the item's Uri) answers _id, _data and _size; openFile opens the file.
 */
public class MediaDownloads extends ContentProvider {
    private final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            dir.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        files.add(file);
        return ContentUris.withAppendedId(uri, files.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "_size"});
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            boolean match = isItem(uri) ? ContentUris.parseId(uri) == i + 1
                    : selection != null && selection.startsWith("_data") ? f.getAbsolutePath().equals(args[0])
                    : selection != null && f.getName().equals(args[0]);
            if (match && f.exists()) cursor.addRow(new Object[]{i + 1, f.getAbsolutePath(), f.length()});
        }
        if (projection == null) return cursor;
        MatrixCursor result = new MatrixCursor(projection);
        while (cursor.moveToNext()) {
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                int index = cursor.getColumnIndex(projection[c]);
                row[c] = index < 0 ? null : cursor.getString(index);
            }
            result.addRow(row);
        }
        cursor.close();
        return result;
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = files.get((int) ContentUris.parseId(uri) - 1);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
