package com.lorretra.download.core;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;

public class DownloadProvider extends ContentProvider {

    /**
     * Static because the URI table is the same for every provider instance; it is filled once in
     * the static block below.
     */
    private static UriMatcher uriMatcher;
    private SQLiteOpenHelper dbHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.lorretra.download.provider", "download_info",0);
        // The * wildcard matches exactly one path segment, so download_info/<package> is code 1
        // and a deeper path matches nothing.
        uriMatcher.addURI("com.lorretra.download.provider", "download_info/*",1);
    }

    public DownloadProvider() {
        dbHelper = null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int row = 0;
        try {
            switch(uriMatcher.match(uri)) {
                case 0:
                    row = db.delete("download_info", selection, selectionArgs);
                    break;
                case 1:
                    String packageName = uri.getPathSegments().get(1);
                    row = db.delete("download_info", "packageName = ?", new String[]{packageName});
                    break;
                default:
                    break;
            }
            // Runs even when the URI matched nothing and no row was deleted.
            getContext().getContentResolver().notifyChange(uri, null);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    @Override
    public String getType(Uri uri) {
        switch(uriMatcher.match(uri)) {
            case 0:
                return "vnd.android.cursor.dir/download";
            case 1:
                return "vnd.android.cursor.item/download";
            default:
                return null;
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Both known codes insert into the same table; the package segment of a code 1 URI is
            // not used, so the row's packageName must come from contentValues.
            switch(uriMatcher.match(uri)) {
                case 0:
                    break;
                case 1:
                    break;
                default:
                    // Thrown inside the try, so an unknown URI returns null to the caller rather
                    // than raising.
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            long rowId = db.insert("download_info", null, contentValues);
            // The new row id is appended to the URI the caller passed: .../download_info with id 7
            // gives .../download_info/7.
            return ContentUris.withAppendedId(uri, rowId);
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {

            switch(uriMatcher.match(uri)) {
                case 0:
                    // cursor stays null for an unmatched URI or a failed query, so callers must
                    // check for null.
                    cursor = db.query("download_info", projection, selection, selectionArgs, null, null, orderBy);
                    break;
                case 1:
                    String packageName = uri.getPathSegments().get(1);
                    cursor = db.query("download_info", projection, "packageName = ?", new String[]{packageName}, null, null, orderBy);
                    break;
                default:
                    break;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows = 0;
        try {
            switch(uriMatcher.match(uri)) {
                case 0:
                    rows = db.update("download_info", contentValues, selection, selectionArgs);
                    break;
                case 1:
                    String packageName = uri.getPathSegments().get(1);
                    rows = db.update("download_info", contentValues, "packageName = ?", new String[]{packageName});
                    break;
                default:
                    break;
            }
            // Like delete, notifies observers after every call, even when zero rows changed.
            getContext().getContentResolver().notifyChange(uri, null);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }


    private static final class DatabaseHelper extends SQLiteOpenHelper {

        private static boolean pragmaApplied = false;

        public DatabaseHelper(Context context) {
            super(context, "download.db", null, 1);
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            if(!pragmaApplied) {
                File dir = new File("/data/data/com.lorretra.download/databases/main");
                dir.mkdirs();
                SQLiteDatabase db = super.getReadableDatabase();
                db.execSQL("PRAGMA temp_store_directory = \'/data/data/com.lorretra.download/databases/main\'");
                pragmaApplied = true;
                return super.getReadableDatabase();
            } else {
                return super.getReadableDatabase();
            }
        }

        /**
         * Schema version 1 with an empty onUpgrade, so any change to this statement only reaches
         * devices that have no download.db yet.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            /**
             * appId,name,iconUrl,downloadUrl,packageName,fileSize,
             * completeSize,appFrom,module,savepath,status,
             * versionName,versionCode,markid,downloadType, position, userName, download_from
             * */
            //@formatter:off
            db.execSQL("CREATE TABLE download_info(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT,appId CHAR,name CHAR,iconUrl CHAR,downloadUrl CHAR,packageName CHAR,fileSize INTEGER,"+
                    "completeSize INTEGER,appFrom CHAR,module CHAR,savepath CHAR,status INTEGER,"+
                    "versionName CHAR,versionCode CHAR,markid INTEGER,downloadType CHAR, position CHAR, userName CHAR, download_from CHAR" +
                    ")");
            //@formatter:on
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
