/*
 * Content provider that hands out per-caller identifiers from a SQLite database of four tables. A
 * query on aaid or vaid looks up the calling package's row and, when none exists, generates an id
 * with DeviceUtils, stores it through this class's own insert and queries again, so the first read
 * creates the value. oaid holds one value shared by every caller; udid, and changes to oaid, are
 * limited to the provider's own package. delete and update on aaid and vaid always add a
 * packagename filter for the caller.
 */
package com.lorretra.download.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import app.download.DeviceUtils;

public class IdProvider extends ContentProvider {

    private IdDatabaseHelper dbHelper;

    /**
     * Codes 1 to 4 map the aaid, vaid, oaid and udid paths; anything else matches -1 and is
     * handled per method.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.lorretra.download.idprovider", "aaid", 1);
        uriMatcher.addURI("com.lorretra.download.idprovider", "vaid", 2);
        uriMatcher.addURI("com.lorretra.download.idprovider", "oaid", 3);
        uriMatcher.addURI("com.lorretra.download.idprovider", "udid", 4);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new IdDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The projection, selection and sort order arguments are not used; rows are chosen by the
        // package reported for the binder caller.
        String packageName = getCallingPackage();
        Cursor cursor = null;

        switch (uriMatcher.match(uri)) {
            case 1:
                cursor = db.query("aaid", null, "packagename=?", new String[]{packageName}, null, null, null);
                // First read for this package: generate, store and re-query, so the cursor
                // returned holds the stored row rather than the generated value directly. The
                // empty cursor is closed before it is replaced.
                if (cursor.getCount()==0) {
                    ContentValues values = new ContentValues();
                    String aaid = DeviceUtils.generateSessionId(getCallingPackage(),getContext());
                    values.put("uniform_id", aaid);
                    values.put("packagename", packageName);
                    // insert re-reads the calling package and puts it in values itself, and for
                    // aaid deletes any existing row first, leaving one row for the package.
                    insert(uri, values);

                    cursor.close();
                    cursor = db.query("aaid", null, "packagename=?", new String[]{packageName}, null, null, null);
                }
                break;
            case 2:
                cursor = db.query("vaid", null, "packagename=?", new String[]{packageName}, null, null, null);
                if (cursor.getCount()==0) {
                    // The ou value is stored with the row; insert uses it to look for an existing
                    // uniform_id, so the generated vaidValue is kept only when no row has the same
                    // ou.
                    String ouValue = DeviceUtils.getSignatureHash(getContext(), packageName);
                    String vaidValue = DeviceUtils.generateTimedId(getCallingPackage(),getContext());
                    ContentValues values = new ContentValues();
                    values.put("uniform_id", vaidValue);
                    values.put("packagename", packageName);
                    values.put("ou", ouValue);
                    insert(uri, values);

                    cursor.close();
                    cursor = db.query("vaid", null, "packagename=?", new String[]{packageName}, null, null, null);
                }
                break;
            case 3:
                // No package filter: oaid is one device-wide value returned to every caller.
                cursor = db.query("oaid", null, null, null, null, null, null);
                if (cursor.getCount()==0) {
                    Uri oaidUri = Uri.parse("content://com.lorretra.download.idprovider/oaid");
                    // Clears the table before inserting so only one oaid row exists; this delete
                    // removes rows only when the caller is the provider's own package.
                    this.delete(oaidUri, null, null);

                    ContentValues values = new ContentValues();
                    values.put("uniform_id", DeviceUtils.generateRandomId(getContext()));
                    insert(oaidUri, values);

                    cursor.close();
                    cursor = db.query("oaid", null, null, null, null, null, null);
                }
                break;
            case 4:
                if (getCallingPackage().equals("com.lorretra.download")) {
                    cursor = db.query("udid", null, null, null, null, null, null);
                    break;
                }
        }

        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = -1;
        String packageName = getCallingPackage();

        switch (uriMatcher.match(uri)) {
            case 1:
                // Overwrites any packagename the caller supplied, so a package can only create its
                // own row; deleting before inserting keeps one aaid row per package.
                values.put("packagename", packageName);
                db.delete("aaid", "packagename=?", new String[]{values.getAsString("packagename")});
                rowId = db.insert("aaid", null, values);
                break;
            case 2:
                values.put("packagename", packageName);
                // reuse the uniform_id already stored for the same "ou" value
                Cursor cursor = db.query("vaid", null, "ou=?",
                        new String[]{values.getAsString("ou")}, null, null, null);
                // When any row, of any package, already has this ou, its uniform_id replaces the
                // one in values, so all packages sharing an ou get the same vaid.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String uniformId = cursor.getString(cursor.getColumnIndex("uniform_id"));
                    values.put("uniform_id", uniformId);
                }
                cursor.close();

                // Done after the lookup so this package's previous row can still supply the shared
                // id, then removed to keep a single vaid row per package.
                db.delete("vaid", "packagename=?", new String[]{values.getAsString("packagename")});
                rowId = db.insert("vaid", null, values);
                break;
            case 3:
                // No package column and no delete here; query clears the table before calling
                // this, which is what keeps oaid to one row.
                rowId = db.insert("oaid", null, values);
                break;
            case 4:
                // Any other caller leaves rowId at -1, so the call logs a failure and returns
                // null.
                if (getCallingPackage().equals("com.lorretra.download")) {
                    rowId = db.insert("udid", null, values);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The row id is appended as a path segment, e.g. .../aaid with id 3 gives .../aaid/3;
        // observers are notified on the URI without the id.
        if (rowId != -1) {
            Uri newUri = Uri.withAppendedPath(uri, String.valueOf(rowId));
            getContext().getContentResolver().notifyChange(uri, null);
            return newUri;
        } else {
            Log.e("IdProvider", "Failed to insert row for " + uri);
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                // concatenateWhere wraps both parts, so selection "uniform_id=?" with args ["x"]
                // becomes "(uniform_id=?) AND (packagename=?)" with args ["x", caller]; a null
                // selection leaves only the package filter.
                rowsDeleted = db.delete("aaid", DatabaseUtils.concatenateWhere(selection, "packagename=?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{getCallingPackage()}));
                break;
            case 2:
                rowsDeleted = db.delete("vaid", DatabaseUtils.concatenateWhere(selection, "packagename=?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{getCallingPackage()}));
                break;
            case 3:
                if (getCallingPackage().equals("com.lorretra.download")) {
                    rowsDeleted = db.delete("oaid", selection, selectionArgs);
                }
                break;
            case 4:
                if (getCallingPackage().equals("com.lorretra.download")) {
                    rowsDeleted = db.delete("udid", selection, selectionArgs);
                    break;
                }

        }

        // Sent for every call, even with zero rows deleted or an unmatched URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated = 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                rowsUpdated = db.update("aaid", values, DatabaseUtils.concatenateWhere(selection, "packagename=?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{getCallingPackage()}));
                break;
            case 2:
                rowsUpdated = db.update("vaid", values, DatabaseUtils.concatenateWhere(selection, "packagename=?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{getCallingPackage()}));
                break;
            case 3:
                if (getCallingPackage().equals("com.lorretra.download")) {
                    rowsUpdated = db.update("oaid", values, selection, selectionArgs);
                }
                break;
            case 4:
                if (getCallingPackage().equals("com.lorretra.download")) {
                    rowsUpdated = db.update("udid", values, selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Unlike delete, observers hear only about updates that changed at least one row.
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    public class IdDatabaseHelper extends SQLiteOpenHelper {

        public IdDatabaseHelper(Context context) {
            // Version 10 with a drop-and-recreate onUpgrade: raising it wipes every stored id, and
            // callers get new ones on their next query.
            super(context, "idprovider.db", null, 10);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE aaid (" +
                    "_id INTEGER PRIMARY KEY," +
                    "uniform_id TEXT,packagename TEXT)");
            db.execSQL("CREATE TABLE vaid (" +
                    "_id INTEGER PRIMARY KEY," +
                    "uniform_id TEXT,ou TEXT," +
                    "packagename TEXT)");
            db.execSQL("CREATE TABLE oaid (_id INTEGER PRIMARY KEY,uniform_id TEXT)");
            db.execSQL("CREATE TABLE udid (_id INTEGER PRIMARY KEY,uniform_id TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS aaid");
            db.execSQL("DROP TABLE IF EXISTS vaid");
            db.execSQL("DROP TABLE IF EXISTS oaid");
            db.execSQL("DROP TABLE IF EXISTS udid");
            onCreate(db);
        }
    }
}
