// Stand-in for the device's media store (Android's MediaProvider, authority "media"): image rows
// in SQLite (its own database in the app's context) and their bytes in files under the app's
// files dir. Serves the images collection content://media/<volume>/images/media and its single
// rows .../media/<id>: insert, update, query, delete and openFile. Volume "external" covers every
// external volume; any other volume name covers the rows inserted into it.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps each image as a row in its own SQLite table plus an empty file named by the row id, whose
 * path goes into the data column. insert creates both, delete removes the matched files and then
 * their rows, and openFile opens the file named by the single matched row. Every query, update and
 * delete goes through Scope, which adds the volume and id conditions to the caller's selection.
 * query and update first resync sizes from file lengths, so bytes written through openFile show on
 * the next such call.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private static final String VOLUME_NAME = "volume_name";
    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        uriMatcher.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE_ID);
    }

    private StoreHelper storeHelper;
    private File mediaDir;

    @Override
    public boolean onCreate() {
        storeHelper = new StoreHelper(getContext());
        mediaDir = new File(getContext().getFilesDir(), "media_store");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != IMAGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String volume = uri.getPathSegments().get(0);
        ContentValues row = new ContentValues(values);
        // Like the device, a row inserted into "external" lands on the primary volume, and the
        // relative path always ends with a slash.
        row.put(VOLUME_NAME, MediaStore.VOLUME_EXTERNAL.equals(volume) ? MediaStore.VOLUME_EXTERNAL_PRIMARY : volume);
        String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        // Any relative path is accepted here, with Pictures/ as the default, whereas the device
        // rejects image paths outside its allowed top-level folders such as Pictures or DCIM.
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, normalizePath(relativePath == null ? Environment.DIRECTORY_PICTURES : relativePath));
        long now = System.currentTimeMillis() / 1000;
        row.put(MediaStore.MediaColumns.DATE_ADDED, now);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        row.put(MediaStore.MediaColumns.SIZE, 0);

        SQLiteDatabase db = storeHelper.getWritableDatabase();
        long id = db.insert(TABLE, null, row);
        if (id == -1) {
            return null;
        }
        File file = new File(mediaDir, String.valueOf(id));
        try {
            mediaDir.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            db.delete(TABLE, MediaStore.MediaColumns._ID + "=?", new String[]{String.valueOf(id)});
            return null;
        }
        ContentValues data = new ContentValues();
        data.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        db.update(TABLE, data, MediaStore.MediaColumns._ID + "=?", new String[]{String.valueOf(id)});
        return ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(volume), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Scope scope = new Scope(uri, selection, selectionArgs);
        ContentValues row = new ContentValues(values);
        String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relativePath != null) {
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, normalizePath(relativePath));
        }
        SQLiteDatabase db = storeHelper.getWritableDatabase();
        refreshSizes(db);
        return db.update(TABLE, row, scope.selection, scope.args);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Scope scope = new Scope(uri, selection, selectionArgs);
        SQLiteDatabase db = storeHelper.getWritableDatabase();
        refreshSizes(db);
        return db.query(TABLE, projection, scope.selection, scope.args, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Scope scope = new Scope(uri, selection, selectionArgs);
        SQLiteDatabase db = storeHelper.getWritableDatabase();
        try (Cursor cursor = db.query(TABLE, new String[]{MediaStore.MediaColumns.DATA}, scope.selection, scope.args, null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return db.delete(TABLE, scope.selection, scope.args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uriMatcher.match(uri) != IMAGE_ID) {
            throw new FileNotFoundException("Not a single item: " + uri);
        }
        Scope scope = new Scope(uri, null, null);
        try (Cursor cursor = storeHelper.getReadableDatabase().query(TABLE, new String[]{MediaStore.MediaColumns.DATA}, scope.selection, scope.args, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No item at " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        if (uriMatcher.match(uri) == IMAGES) {
            return "vnd.android.cursor.dir/image";
        }
        Scope scope = new Scope(uri, null, null);
        try (Cursor cursor = storeHelper.getReadableDatabase().query(TABLE, new String[]{MediaStore.MediaColumns.MIME_TYPE}, scope.selection, scope.args, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static String normalizePath(String relativePath) {
        return relativePath.endsWith("/") ? relativePath : relativePath + "/";
    }

    /**
     * Keeps each row's size equal to the length of its file, as the device does once a write ends.
     */
    private static void refreshSizes(SQLiteDatabase db) {
        try (Cursor cursor = db.query(TABLE, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                long length = new File(cursor.getString(1)).length();
                if (length != cursor.getLong(2)) {
                    ContentValues size = new ContentValues();
                    size.put(MediaStore.MediaColumns.SIZE, length);
                    size.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                    db.update(TABLE, size, MediaStore.MediaColumns._ID + "=?", new String[]{cursor.getString(0)});
                }
            }
        }
    }

    /**
     * The caller's selection narrowed to the volume and, for a single-row URI, to its id.
     */
    private static final class Scope {
        String selection;
        String[] args;

        Scope(Uri uri, String selection, String[] selectionArgs) {
            int match = uriMatcher.match(uri);
            if (match == UriMatcher.NO_MATCH) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            this.selection = selection;
            this.args = selectionArgs;
            String volume = uri.getPathSegments().get(0);
            if (!MediaStore.VOLUME_EXTERNAL.equals(volume)) {
                and(VOLUME_NAME + "=?", volume);
            }
            if (match == IMAGE_ID) {
                and(MediaStore.MediaColumns._ID + "=?", uri.getLastPathSegment());
            }
        }

        private void and(String clause, String arg) {
            selection = DatabaseUtils.concatenateWhere(selection, clause);
            args = DatabaseUtils.appendSelectionArgs(args, new String[]{arg});
        }
    }

    private static final class StoreHelper extends SQLiteOpenHelper {
        StoreHelper(Context context) {
            super(context, "media_store.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only these columns exist, so a projection or values naming another MediaStore
            // column, such as width or bucket id, makes SQLite fail here, where the device accepts
            // it.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + VOLUME_NAME + " TEXT, "
                    + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, "
                    + MediaStore.MediaColumns.RELATIVE_PATH + " TEXT, "
                    + MediaStore.MediaColumns.MIME_TYPE + " TEXT, "
                    + MediaStore.MediaColumns.SIZE + " INTEGER, "
                    + MediaStore.MediaColumns.DATE_ADDED + " INTEGER, "
                    + MediaStore.MediaColumns.DATE_MODIFIED + " INTEGER, "
                    + MediaStore.MediaColumns.IS_PENDING + " INTEGER DEFAULT 0, "
                    + MediaStore.MediaColumns.DATA + " TEXT, "
                    + MediaStore.MediaColumns.TITLE + " TEXT, "
                    + MediaStore.Images.ImageColumns.DESCRIPTION + " TEXT, "
                    + MediaStore.MediaColumns.ORIENTATION + " INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
