/*
 * Caches server-supplied settings and catalog data in a local SQLite database: one ad-settings
 * row, promoted apps, ad placements, frames, stickers and sticker packs. Each save method copies
 * named fields from a parsed JSON object into ContentValues, then updates the row with the same
 * key and inserts only when no row matched. That keeps keys unique, although the schema declares
 * no PRIMARY KEY or UNIQUE constraint. Each read method runs a SELECT and maps rows into AdConfig,
 * Banner, PlacementItem, FrameItem2, StickerItem or StickerPack objects, returning null when no
 * row matches. Each save and read method opens the database itself and closes it before returning.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constants below are the SQL column names, and several also match the JSON keys read in the
 * save methods. Reads that use cursor.getString(0), getString(1) and so on depend on the column
 * order written in onCreate, not on these names.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "fdf_ad_v3.db";

    // ads table name
    private static final String TABLE_ADV = "adv_master";
    /**
     * Key column of the ad-settings table. saveAdConfig always writes 1 here, so the table holds
     * one row.
     */
    private static final String ADV_ID = "ads_id";
    private static final String ADV_ACTIVE_ADMOB = "active_admob";
    private static final String ADV_APP_ID = "admob_app_id";
    private static final String ADV_ACTIVE_ADMOB_BANNER = "is_admob_banner";
    private static final String ADV_ACTIVE_ADMOB_INTER = "is_admob_inter";
    private static final String ADV_ACTIVE_ADMOB_MREC = "is_admob_mrect";
    private static final String ADV_ACTIVE_ADMOB_NATIVE = "is_admob_native";
    private static final String ADV_ACTIVE_ADMOB_REWARDED = "is_admob_rewarded";
    private static final String ADV_TINY_URL = "tiny_url";
    private static final String ADV_AUTO_TIME = "auto_time";
    private static final String ADV_FAILED_REQUEST = "failed_request";
    private static final String ADV_UPDATE_TIME = "my_update_time";
    private static final String ADV_ONLINE_FRAMES_AVAILABLE = "is_online_frames_available";


    // apps table name
    private static final String TABLE_APP = "app_master";
    /**
     * Match key for saveApp. Its value comes from the caller, not from the JSON object.
     */
    private static final String APP_ID = "apps_id";
    private static final String APP_IMAGE = "app_image";
    private static final String APP_URL = "app_url";
    private static final String APP_NAME = "app_name";

    // placement table name
    private static final String TABLE_PLACEMENT = "placement_master";
    /**
     * Placements are looked up and replaced by this name, not by PLACEMENT_ID.
     */
    private static final String PLACEMENT_NAME = "placement_name";
    private static final String PLACEMENT_ID = "placement_id";

    // applist table name
    private static final String TABLE_APP_LIST = "applist_category";
    private static final String APP_LIST_CAT_ID = "applist_category_id";
    private static final String APP_LIST_CAT_NAME = "applist_category_name";
    private static final String APP_LIST_CAT_ICON = "applist_category_icon";
    private static final String APP_LIST_CAT_BANNER = "applist_category_banner";

    private static final String APP_LIST_ID = "applist_id";
    private static final String APP_LIST_CAT_ICON_URL = "app_icon_url";

    private static final String APP_LIST_IS_TRENDING = "is_trending";
    private static final String APP_LIST_IS_ENABLE = "is_enable";
    private static final String APP_LIST_IS_DELETE = "is_delete";


    // multi_apps table name
    private static final String TABLE_MULTI_APP_LIST = "multi_apps_master";
    private static final String MULTI_APP_LIST_ID = "multi_apps_id";
    private static final String MULTI_APP_NAME = "app_name";
    private static final String MULTI_APP_PACKAGE = "app_package";

    private static final String MULTI_APP_ICON = "app_icon";
    private static final String MULTI_APP_BANNER = "app_banner";
    private static final String MULTI_APP_LIST_CAT_ID = "applist_category_id";
    private static final String MULTI_APP_LIST_CAT_ICON_URL = "app_icon_url";

    private static final String MULTI_APP_LIST_IS_TRENDING = "is_trending";
    private static final String MULTI_APP_LIST_IS_ENABLE = "is_enable";
    private static final String MULTI_APP_LIST_IS_DELETE = "is_delete";
    private static final String MULTI_APP_LIST_TOTAL_FRAME = "total_frame";
    private static final String MULTI_APP_LIST_TOTAL_BG = "total_bg";


    // frame table name
    private static final String TABLE_FRAME = "frames_master";
    private static final String FRAME_ID = "frame_id";
    /**
     * Links a frame to a multi-app id. getFrames filters on it unless the requested app id is 0.
     */
    private static final String FRAME_MULTI_APP_ID = "multi_apps_id";
    private static final String FRAME_NAME = "frame_name";
    private static final String FRAME_PATH = "frame_path";
    private static final String FRAME_TYPE = "frame_type";

    // sticker table name
    private static final String TABLE_STICKER = "sticker_master";
    private static final String STICKER_ID = "sticker_id";
    /**
     * Same column name as STICKER_PACK_APP_ID. getStickers selects stickers by this value.
     */
    private static final String STICKER_APP_ID = "sticker_app_id";
    private static final String STICKER_IMAGE_NAME = "sticker_image_name";
    private static final String STICKER_IMAGE_PATH = "sticker_image_path";

    // sticker packs table name
    private static final String TABLE_STICKER_PACK = "sticker_packs_master";
    private static final String STICKER_PACK_APP_ID = "sticker_app_id";
    private static final String STICKER_PACK_APP_NAME = "sticker_app_name";
    private static final String STICKER_PACK_PACKAGE = "sticker_package";
    private static final String STICKER_PACK_WP_ICON = "sticker_wp_icon";
    private static final String STICKER_PACK_APP_ICON = "sticker_app_icon";
    private static final String STICKER_PACK_ICON_PATH = "sticker_icon_path";
    private static final String STICKER_PACK_APP_BANNER = "sticker_app_banner";
    private static final String STICKER_PACK_IS_TRENDING = "is_trending";
    private static final String STICKER_PACK_IS_FOR_WP = "is_for_wp";
    private static final String STICKER_PACK_IS_ENABLE = "is_enable";
    private static final String STICKER_PACK_IS_DELETE = "is_delete";
    private static final String STICKER_PACK_IS_FREE = "is_free";
    /**
     * Never read from JSON. markStickerPackDownloaded sets it to true, and saveStickerPack writes
     * false only when it inserts a new pack.
     */
    private static final String STICKER_PACK_IS_DOWNLOADED = "is_downloaded";
    private static final String STICKER_PACK_TOTAL_STICKER = "total_sticker";


    /**
     * Nothing is opened yet. SQLiteOpenHelper creates or upgrades the file on the first
     * getWritableDatabase call, running onCreate or onUpgrade as needed.
     */
    public AppDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite has no true BOOLEAN type, so these columns get numeric affinity. ContentValues
        // stores Java booleans as 1 or 0, and the read methods turn them back with getInt(...) >
        // 0.
        String CREATE_TABLE_ADV = "CREATE TABLE IF NOT EXISTS " + TABLE_ADV + "(  "

                + ADV_ID + " INTEGER ,  "
                + ADV_ACTIVE_ADMOB + " BOOLEAN,  "
                + ADV_APP_ID + " TEXT,  "

                + ADV_ACTIVE_ADMOB_BANNER + " BOOLEAN , "
                + ADV_ACTIVE_ADMOB_INTER + " BOOLEAN, "
                + ADV_ACTIVE_ADMOB_MREC + " BOOLEAN , "
                + ADV_ACTIVE_ADMOB_REWARDED + " BOOLEAN , "

                + ADV_TINY_URL + " TEXT, "
                + ADV_AUTO_TIME + " INTEGER, "
                + ADV_FAILED_REQUEST + " INTEGER, "
                + ADV_UPDATE_TIME + " TEXT, "

                + ADV_ACTIVE_ADMOB_NATIVE + " BOOLEAN  ,"
                + ADV_ONLINE_FRAMES_AVAILABLE + " BOOLEAN   "

                + ")";

        // IF NOT EXISTS lets this statement run again without failing on a table that is already
        // present.
        db.execSQL(CREATE_TABLE_ADV);

        String CREATE_TABLE_APP = "CREATE TABLE IF NOT EXISTS " + TABLE_APP + "(  "

                + APP_ID + " INTEGER ,  "
                + APP_IMAGE + " TEXT,  "
                + APP_URL + " TEXT,  "
                + APP_NAME + " TEXT  "

                + ")";

        db.execSQL(CREATE_TABLE_APP);

        String CREATE_TABLE_PLACEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_PLACEMENT + "(  "

                + PLACEMENT_NAME + " TEXT ,  "
                + PLACEMENT_ID + " TEXT   "

                + ")";

        db.execSQL(CREATE_TABLE_PLACEMENT);

        String CREATE_TABLE_APPLIST_CAT = "CREATE TABLE IF NOT EXISTS " + TABLE_APP_LIST + "(  "

                + APP_LIST_CAT_ID + " INTEGER ,  "
                + APP_LIST_CAT_NAME + " TEXT,  "
                + APP_LIST_CAT_ICON + " TEXT,  "

                + APP_LIST_CAT_BANNER + " TEXT, "
                + APP_LIST_ID + " INTEGER, "
                + APP_LIST_CAT_ICON_URL + " TEXT, "

                + APP_LIST_IS_TRENDING + " BOOLEAN, "
                + APP_LIST_IS_ENABLE + " BOOLEAN, "
                + APP_LIST_IS_DELETE + " BOOLEAN  "

                + ")";

        db.execSQL(CREATE_TABLE_APPLIST_CAT);

        String CREATE_TABLE_MULTI_APPLIST_CAT = "CREATE TABLE IF NOT EXISTS " + TABLE_MULTI_APP_LIST + "(  "

                + MULTI_APP_LIST_ID + " INTEGER ,  "
                + MULTI_APP_NAME + " TEXT,  "
                + MULTI_APP_PACKAGE + " TEXT,  "

                + MULTI_APP_ICON + " TEXT, "
                + MULTI_APP_BANNER + " TEXT, "
                + MULTI_APP_LIST_CAT_ID + " INTEGER, "
                + MULTI_APP_LIST_CAT_ICON_URL + " TEXT, "

                + MULTI_APP_LIST_IS_TRENDING + " BOOLEAN, "
                + MULTI_APP_LIST_IS_ENABLE + " BOOLEAN, "
                + MULTI_APP_LIST_IS_DELETE + " BOOLEAN, "
                + MULTI_APP_LIST_TOTAL_FRAME + " INTEGER, "
                + MULTI_APP_LIST_TOTAL_BG + " INTEGER  "

                + ")";

        db.execSQL(CREATE_TABLE_MULTI_APPLIST_CAT);

        // Column order here is frame_id, multi_apps_id, frame_name, frame_path, frame_type.
        // getFrames reads the columns by these positions, 0 to 4.
        String CREATE_TABLE_FRAME = "CREATE TABLE IF NOT EXISTS " + TABLE_FRAME + "(  "

                + FRAME_ID + " INTEGER ,  "
                + FRAME_MULTI_APP_ID + " INTEGER ,  "
                + FRAME_NAME + " TEXT,  "
                + FRAME_PATH + " TEXT, "
                + FRAME_TYPE + " INTEGER  "

                + ")";

        db.execSQL(CREATE_TABLE_FRAME);

        // Column order sticker_id, sticker_app_id, sticker_image_name, sticker_image_path is what
        // getStickers reads by position 0 to 3.
        String CREATE_TABLE_STICKER = "CREATE TABLE IF NOT EXISTS " + TABLE_STICKER + "(  "

                + STICKER_ID + " INTEGER ,  "
                + STICKER_APP_ID + " INTEGER ,  "
                + STICKER_IMAGE_NAME + " TEXT,  "
                + STICKER_IMAGE_PATH + " TEXT  "

                + ")";

        db.execSQL(CREATE_TABLE_STICKER);

        // sticker_app_id must stay first, because both sticker pack reads take the id from
        // position 0.
        String CREATE_TABLE_STICKER_APPS = "CREATE TABLE IF NOT EXISTS " + TABLE_STICKER_PACK + "(  "

                + STICKER_PACK_APP_ID + " INTEGER ,  "
                + STICKER_PACK_APP_NAME + " TEXT,  "
                + STICKER_PACK_PACKAGE + " TEXT,  "

                + STICKER_PACK_WP_ICON + " TEXT, "
                + STICKER_PACK_APP_ICON + " TEXT, "
                + STICKER_PACK_ICON_PATH + " TEXT, "
                + STICKER_PACK_APP_BANNER + " TEXT, "

                + STICKER_PACK_IS_TRENDING + " BOOLEAN, "
                + STICKER_PACK_IS_FOR_WP + " BOOLEAN, "
                + STICKER_PACK_IS_ENABLE + " BOOLEAN, "
                + STICKER_PACK_IS_DELETE + " BOOLEAN, "
                + STICKER_PACK_IS_FREE + " BOOLEAN, "
                + STICKER_PACK_IS_DOWNLOADED + " BOOLEAN, "
                + STICKER_PACK_TOTAL_STICKER + " INTEGER  "

                + ")";

        db.execSQL(CREATE_TABLE_STICKER_APPS);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADV);

        // All eight tables are dropped before onCreate rebuilds them. An upgrade therefore
        // discards every cached row, and the data returns only when the save methods run again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACEMENT);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_LIST);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MULTI_APP_LIST);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STICKER_PACK);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STICKER);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRAME);

        // Create tables again
        onCreate(db);

    }

    // ads
    public void saveAdConfig(JSONObject adConfig, String myUpdateTime) {
        // Writes the single ad-settings row. myUpdateTime comes from the caller, not the JSON.
        // Every other value must be present in adConfig with a usable type; otherwise the method
        // logs the error, closes the database and writes nothing.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        // Both catches do the same work. JSONException covers a missing or mistyped key. The
        // general catch covers cases such as a null adConfig, which throws NullPointerException at
        // the first getBoolean.
        try {

            contentValues.put(ADV_ID, 1);   //take single
            contentValues.put(ADV_ACTIVE_ADMOB, adConfig.getBoolean("active_admob"));
            contentValues.put(ADV_APP_ID, adConfig.getString("admob_app_id"));

            contentValues.put(ADV_ACTIVE_ADMOB_BANNER, adConfig.getBoolean("is_admob_banner"));
            contentValues.put(ADV_ACTIVE_ADMOB_INTER, adConfig.getBoolean("is_admob_inter"));
            contentValues.put(ADV_ACTIVE_ADMOB_MREC, adConfig.getBoolean("is_admob_mrect"));
            contentValues.put(ADV_ACTIVE_ADMOB_NATIVE, adConfig.getBoolean("is_admob_native"));
            contentValues.put(ADV_ACTIVE_ADMOB_REWARDED, adConfig.getBoolean("is_admob_rewarded"));

            contentValues.put(ADV_TINY_URL, adConfig.getString("tiny_url"));

            contentValues.put(ADV_AUTO_TIME, adConfig.getInt("auto_time"));
            contentValues.put(ADV_FAILED_REQUEST, adConfig.getInt("failed_request"));
            contentValues.put(ADV_UPDATE_TIME, myUpdateTime);
            contentValues.put(ADV_ONLINE_FRAMES_AVAILABLE, adConfig.getBoolean("is_online_frames_available"));

        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            db.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            db.close();
            return;
        }

        //always update 1
        int count = db.update(TABLE_ADV, contentValues, ADV_ID + "=?", new String[]{String.valueOf(1)});  //take single

        // The first save inserts the row with ads_id 1, and later saves overwrite it in place. The
        // table therefore keeps one row, which is the one getAdConfig's LIMIT 1 reads.
        if (count == 0) {
            // If for some reason this is the first time there are no rows, then insert
            db.insert(TABLE_ADV, null, contentValues);
        }

        // Closed after every save; the next call reopens it through getWritableDatabase.
        db.close();
    }

    // apps
    public void saveApp(JSONObject appObj, int appId) {

        // Upserts one promoted app row keyed by appId. The JSON is not checked for an id; the
        // caller supplies it.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        try {

            contentValues.put(APP_ID, appId);
            contentValues.put(APP_IMAGE, appObj.getString("app_image"));
            contentValues.put(APP_URL, appObj.getString("app_url"));
            contentValues.put(APP_NAME, appObj.getString("app_name"));

        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            db.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            db.close();
            return;
        }

        // Matched by appId, so a second save with the same id overwrites image, url and name
        // instead of adding a row.
        int count = db.update(TABLE_APP, contentValues, APP_ID + "=?", new String[]{String.valueOf(appId)});

        if (count == 0) {
            // If for some reason this is the first time there are no rows, then insert
            db.insert(TABLE_APP, null, contentValues);
        }

        db.close();
    }

    // placement model
    public void savePlacement(JSONObject placementObj) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        // A placement lacking either field is not stored.
        String pName = "";

        try {
            // pName is declared outside the try so the update below can match on it after the
            // fields are read.
            pName = (placementObj.getString("placement_name"));
            contentValues.put(PLACEMENT_NAME, pName);

            contentValues.put(PLACEMENT_ID, placementObj.getString("placement_id"));

        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            db.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            db.close();
            return;
        }

        // Keyed by name. For example, saving placement_name "home" with a new placement_id after
        // an earlier "home" entry replaces that id rather than adding a second row.
        int count = db.update(TABLE_PLACEMENT, contentValues, PLACEMENT_NAME + "=?", new String[]{String.valueOf(pName)});

        if (count == 0) {
            // If for some reason this is the first time there are no rows, then insert
            db.insert(TABLE_PLACEMENT, null, contentValues);
        }

        db.close();
    }

    // frames
    public void saveFrame(JSONObject frameObj, int frameType, int appId) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        // A frame lacking any field is not stored.
        int frame_id = 0;

        try {
            // frame_id is the match key. frameType and appId come from the caller, not from
            // frameObj.
            frame_id = frameObj.getInt("frame_id");

            contentValues.put(FRAME_ID, frame_id);
            contentValues.put(FRAME_MULTI_APP_ID, appId);
            contentValues.put(FRAME_NAME, frameObj.getString("frame_name"));
            contentValues.put(FRAME_PATH, frameObj.getString("frame_path"));
            contentValues.put(FRAME_TYPE, frameType);

        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            db.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            db.close();
            return;
        }

        // Frames are matched by frame_id alone. Saving frame 5 with appId 3 after it was stored
        // with appId 2 moves that row to app 3 instead of adding a second one.
        int count = db.update(TABLE_FRAME, contentValues, FRAME_ID + "=?", new String[]{String.valueOf(frame_id)});

        if (count == 0) {
            // If for some reason this is the first time there are no rows, then insert
            db.insert(TABLE_FRAME, null, contentValues);
        }

        db.close();

    }

    // sticker
    public void saveSticker(JSONObject stickerObj, int appId) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        int sticker_id = 0;

        try {
            // sticker_id is the match key, while the owning id comes from the appId argument.
            sticker_id = stickerObj.getInt("sticker_id");

            contentValues.put(STICKER_ID, sticker_id);
            contentValues.put(STICKER_APP_ID, appId);
            contentValues.put(STICKER_IMAGE_NAME, stickerObj.getString("sticker_image_name"));
            contentValues.put(STICKER_IMAGE_PATH, stickerObj.getString("sticker_image_path"));

        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            db.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            db.close();
            return;
        }

        // Matched by sticker_id alone, so re-saving a sticker under another appId reassigns the
        // existing row.
        int count = db.update(TABLE_STICKER, contentValues, STICKER_ID + "=?", new String[]{String.valueOf(sticker_id)});

        if (count == 0) {
            // If for some reason this is the first time there are no rows, then insert
            db.insert(TABLE_STICKER, null, contentValues);
        }

        db.close();

    }

    // ads select
    public AdConfig getAdConfig() {

        AdConfig adConfig = new AdConfig();

        // An empty table makes this method return null, so callers must handle a missing config.
        // The untouched default AdConfig, with every flag false, comes back only on the db == null
        // path.
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            // Select single
            String selectQuery = "SELECT  * FROM " + TABLE_ADV + " LIMIT 1 ;";

            Cursor cursor = db.rawQuery(selectQuery, null);

            // Because of LIMIT 1, the do-while body runs at most once.
            if (cursor != null && db.isOpen() && cursor.moveToFirst()) {
                do {

                    // Column 0 is ads_id by the CREATE TABLE order. The remaining columns are
                    // looked up by name, so their order does not matter here.
                    adConfig.setAdsId(Integer.parseInt(cursor.getString(0)));
                    // Stored booleans come back as 1 or 0, and > 0 turns them back into true or
                    // false.
                    adConfig.setActiveAdmob(cursor.getInt(cursor.getColumnIndex(ADV_ACTIVE_ADMOB)) > 0);
                    adConfig.setAdmobAppId(cursor.getString(cursor.getColumnIndex(ADV_APP_ID)));

                    adConfig.setAdmobBanner(cursor.getInt(cursor.getColumnIndex(ADV_ACTIVE_ADMOB_BANNER)) > 0);
                    adConfig.setAdmobInter(cursor.getInt(cursor.getColumnIndex(ADV_ACTIVE_ADMOB_INTER)) > 0);
                    adConfig.setAdmobMrect(cursor.getInt(cursor.getColumnIndex(ADV_ACTIVE_ADMOB_MREC)) > 0);
                    adConfig.setAdmobRewarded(cursor.getInt(cursor.getColumnIndex(ADV_ACTIVE_ADMOB_REWARDED)) > 0);

                    adConfig.setTinyUrl(cursor.getString(cursor.getColumnIndex(ADV_TINY_URL)));

                    adConfig.setAutoTime(cursor.getInt(cursor.getColumnIndex(ADV_AUTO_TIME)));
                    adConfig.setFailedRequest(cursor.getInt(cursor.getColumnIndex(ADV_FAILED_REQUEST)));
                    adConfig.setUpdateTime(cursor.getString(cursor.getColumnIndex(ADV_UPDATE_TIME)));

                    adConfig.setAdmobNative(cursor.getInt(cursor.getColumnIndex(ADV_ACTIVE_ADMOB_NATIVE)) > 0);
                    adConfig.setOnlineFramesAvailable(cursor.getInt(cursor.getColumnIndex(ADV_ONLINE_FRAMES_AVAILABLE)) > 0);
                } while (cursor.moveToNext());
                cursor.close();
                db.close();
            } else {

                if (cursor != null) {
                    cursor.close();
                }

                db.close();
                return null;

            }

        }

        return adConfig;
    }

    // apps select
    public ArrayList<Banner> getApps() {

        ArrayList<Banner> items = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        // At most twelve rows are returned. No ORDER BY is given, so they come in whatever order
        // SQLite reads them.
        String selectQuery = "SELECT  * FROM " + TABLE_APP + " LIMIT 12 ;";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {

                Banner app = new Banner();

                // Positions 0 to 3 follow app_master's column order: apps_id, app_image, app_url,
                // app_name. The stored id becomes the banner's sort order.
                app.setSortOrder(Integer.parseInt(cursor.getString(0)));

                app.setThumbnail(cursor.getString(1));

                // Surrounding whitespace is trimmed from the thumbnail only when a value is
                // present.
                if (app.getThumbnail() != null) {
                    app.setThumbnail(app.getThumbnail().trim());
                }

                app.setUrl(cursor.getString(2));
                app.setTitle(cursor.getString(3));
                // Adding item to list
                items.add(app);
            } while (cursor.moveToNext());
            // return  list
            cursor.close();
            db.close();
            return items;
        } else {
            cursor.close();
            db.close();
            // An empty table yields null, not an empty list.
            return null;
        }

    }

    // placement select
    public PlacementItem getPlacement(String placementName) {

        // item2 is overwritten on each row. If several rows share the name, the last one read is
        // returned.
        PlacementItem item2 = new PlacementItem();

        // Select single
        String selectQuery = "SELECT  * FROM " + TABLE_PLACEMENT + " WHERE " + PLACEMENT_NAME + " = ? ;";

        SQLiteDatabase db = this.getWritableDatabase();
        // The name is bound as a parameter. String.valueOf turns a null name into the text "null",
        // which is then searched as a name.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(placementName)});

        if (cursor.moveToFirst()) {
            do {

                // Positions 0 and 1 are placement_name and placement_id.
                item2.setName(cursor.getString(0));
                item2.setId(cursor.getString(1));

            } while (cursor.moveToNext());
            cursor.close();
            db.close();
            return item2;
        } else {
            cursor.close();
            db.close();
            return null;
        }

    }

    // frames select
    public ArrayList<FrameItem2> getFrames(int frameType, int appId) {

        ArrayList<FrameItem2> items = new ArrayList<>();

        String selectQuery = "";

        if (appId == 0) {
            // appId 0 selects frames of the given type from all apps, and any other value also
            // filters by multi_apps_id. For example, getFrames(2, 0) returns every type-2 frame,
            // while getFrames(2, 7) returns only those of app 7. Sorting by frame_name is text
            // order, so "frame10" comes before "frame2".
            selectQuery = "SELECT  * FROM " + TABLE_FRAME + " WHERE " + FRAME_TYPE + " = " + frameType + " order by " + FRAME_NAME + ";";
        } else {
            selectQuery = "SELECT  * FROM " + TABLE_FRAME + " WHERE " + FRAME_TYPE + " = " + frameType + " AND " + FRAME_MULTI_APP_ID + " = " + appId + " order by " + FRAME_NAME + ";";
        }

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {

            do {
                FrameItem2 frames = new FrameItem2();

                // Each integer column is read as text and parsed, by position 0 to 4 in
                // frames_master's column order.
                frames.setFrameId(Integer.parseInt(cursor.getString(0)));
                frames.setMultiAppsId(Integer.parseInt(cursor.getString(1)));
                frames.setFrameName(cursor.getString(2));
                frames.setFramePath(cursor.getString(3));
                frames.setFrameType(Integer.parseInt(cursor.getString(4)));

                // Adding item to list
                items.add(frames);
            } while (cursor.moveToNext());
            // return  list
            cursor.close();
            db.close();
            return items;
        } else {
            cursor.close();
            db.close();
            return null;
        }

    }

    // sticker select
    public ArrayList<StickerItem> getStickers(int stickerAppId) {

        ArrayList<StickerItem> items = new ArrayList<>();

        // Selects the stickers stored under one sticker app id, in text order of their image
        // names.
        String selectQuery = "SELECT  * FROM " + TABLE_STICKER + " WHERE " + STICKER_APP_ID + " = " + stickerAppId + " order by " + STICKER_IMAGE_NAME + ";";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {

            do {
                StickerItem stickers = new StickerItem();

                // Positions 0 to 3 are sticker_id, sticker_app_id, sticker_image_name and
                // sticker_image_path.
                stickers.setStickerId(Integer.parseInt(cursor.getString(0)));
                stickers.setStickerAppId(Integer.parseInt(cursor.getString(1)));
                stickers.setStickerImageName(cursor.getString(2));
                stickers.setStickerImagePath(cursor.getString(3));

                // Adding item to list
                items.add(stickers);
            } while (cursor.moveToNext());
            // return  list
            cursor.close();
            db.close();
            return items;
        } else {
            cursor.close();
            db.close();
            return null;
        }

    }

    // sticker packs select
    public ArrayList<StickerPack> getStickerPacks(boolean forWp) {

        ArrayList<StickerPack> items = new ArrayList<>();

        String selectQuery = "";

        // With forWp true, the query keeps packs that are free, for WP, enabled and not deleted,
        // sorted by name ignoring case. With false, the for-WP filter is dropped and packs are
        // sorted by is_trending descending, so trending packs (1) come before others (0). The
        // order among packs with equal flags is not fixed by the query. The = 1 and = 0 tests rely
        // on booleans being stored as 1 and 0.
        if (forWp) {
            selectQuery = "SELECT  * FROM " + TABLE_STICKER_PACK + " WHERE "

                    + STICKER_PACK_IS_FREE + " = 1 and "
                    + STICKER_PACK_IS_FOR_WP + " = 1 and "
                    + STICKER_PACK_IS_ENABLE + " = 1 and "
                    + STICKER_PACK_IS_DELETE + " = 0 " +
                    " order by " + STICKER_PACK_APP_NAME + " COLLATE NOCASE ASC;";
        } else {
            selectQuery = "SELECT  * FROM " + TABLE_STICKER_PACK + " WHERE "

                    + STICKER_PACK_IS_FREE + " = 1 and "
                    + STICKER_PACK_IS_ENABLE + " = 1 and "
                    + STICKER_PACK_IS_DELETE + " = 0 " +
                    " order by " + STICKER_PACK_IS_TRENDING + " COLLATE NOCASE DESC;";
        }

        SQLiteDatabase db = this.getWritableDatabase();

        // If db is null, the empty list is returned; otherwise no matching row yields null.
        if (db != null) {

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor != null && cursor.moveToFirst()) {

                do {

                    StickerPack stickerpack = new StickerPack();

                    // Column 0 is sticker_app_id by the table's column order; the other fields are
                    // read by name.
                    stickerpack.setStickerAppId(Integer.parseInt(cursor.getString(0)));
                    stickerpack.setStickerAppName(cursor.getString(cursor.getColumnIndex(STICKER_PACK_APP_NAME)));
                    stickerpack.setStickerPackage(cursor.getString(cursor.getColumnIndex(STICKER_PACK_PACKAGE)));

                    stickerpack.setStickerWpIcon(cursor.getString(cursor.getColumnIndex(STICKER_PACK_WP_ICON)));
                    stickerpack.setStickerAppIcon(cursor.getString(cursor.getColumnIndex(STICKER_PACK_APP_ICON)));
                    stickerpack.setStickerIconPath(cursor.getString(cursor.getColumnIndex(STICKER_PACK_ICON_PATH)));
                    stickerpack.setStickerAppBanner(cursor.getString(cursor.getColumnIndex(STICKER_PACK_APP_BANNER)));

                    // Each flag is stored as 1 or 0 and turned back into a boolean with > 0.
                    stickerpack.setTrending(cursor.getInt(cursor.getColumnIndex(STICKER_PACK_IS_TRENDING)) > 0);
                    stickerpack.setForWp(cursor.getInt(cursor.getColumnIndex(STICKER_PACK_IS_FOR_WP)) > 0);
                    stickerpack.setFree(cursor.getInt(cursor.getColumnIndex(STICKER_PACK_IS_FREE)) > 0);
                    stickerpack.setDownloaded(cursor.getInt(cursor.getColumnIndex(STICKER_PACK_IS_DOWNLOADED)) > 0);

                    stickerpack.setTotalSticker(cursor.getInt(cursor.getColumnIndex(STICKER_PACK_TOTAL_STICKER)));

                    // Adding item to list
                    items.add(stickerpack);
                } while (cursor.moveToNext());
                // return  list
                cursor.close();
                db.close();
            } else {

                if (cursor != null) {
                    cursor.close();
                }

                db.close();
                return null;

            }

        }

        return items;

    }

    // downloaded sticker packs select
    public ArrayList<StickerPack> getDownloadedStickerPacks() {

        ArrayList<StickerPack> items = new ArrayList<>();

        // Lists packs flagged by markStickerPackDownloaded that are still enabled and not deleted.
        // Unlike getStickerPacks, it does not require is_free, so a downloaded pack stays listed
        // even after a later save marks it not free.
        String selectQuery = "SELECT  * FROM " + TABLE_STICKER_PACK + " WHERE "

                + STICKER_PACK_IS_DOWNLOADED + " = 1 and "
                + STICKER_PACK_IS_ENABLE + " = 1 and "
                + STICKER_PACK_IS_DELETE + " = 0 " +
                " order by " + STICKER_PACK_APP_NAME + " COLLATE NOCASE ASC;";

        SQLiteDatabase db = this.getWritableDatabase();

        if (db != null) {

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor != null && cursor.moveToFirst()) {

                do {

                    StickerPack stickerpack = new StickerPack();

                    // Same row mapping as getStickerPacks, so both must change together if the
                    // pack columns change.
                    stickerpack.setStickerAppId(Integer.parseInt(cursor.getString(0)));
                    stickerpack.setStickerAppName(cursor.getString(cursor.getColumnIndex(STICKER_PACK_APP_NAME)));
                    stickerpack.setStickerPackage(cursor.getString(cursor.getColumnIndex(STICKER_PACK_PACKAGE)));

                    stickerpack.setStickerWpIcon(cursor.getString(cursor.getColumnIndex(STICKER_PACK_WP_ICON)));
                    stickerpack.setStickerAppIcon(cursor.getString(cursor.getColumnIndex(STICKER_PACK_APP_ICON)));
                    stickerpack.setStickerIconPath(cursor.getString(cursor.getColumnIndex(STICKER_PACK_ICON_PATH)));
                    stickerpack.setStickerAppBanner(cursor.getString(cursor.getColumnIndex(STICKER_PACK_APP_BANNER)));

                    stickerpack.setTrending(cursor.getInt(cursor.getColumnIndex(STICKER_PACK_IS_TRENDING)) > 0);
                    stickerpack.setForWp(cursor.getInt(cursor.getColumnIndex(STICKER_PACK_IS_FOR_WP)) > 0);
                    stickerpack.setFree(cursor.getInt(cursor.getColumnIndex(STICKER_PACK_IS_FREE)) > 0);
                    stickerpack.setDownloaded(cursor.getInt(cursor.getColumnIndex(STICKER_PACK_IS_DOWNLOADED)) > 0);

                    stickerpack.setTotalSticker(cursor.getInt(cursor.getColumnIndex(STICKER_PACK_TOTAL_STICKER)));

                    // Adding item to list
                    items.add(stickerpack);
                } while (cursor.moveToNext());
                // return  list
                cursor.close();
                db.close();
            } else {

                if (cursor != null) {
                    cursor.close();
                }

                db.close();
                return null;

            }

        }

        return items;

    }

    // sticker pack update
    public void markStickerPackDownloaded(String packName) {

        // Sets is_downloaded to 1 for the pack whose id equals packName read as a decimal integer.
        // For example, "12" marks pack 12.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        int _id = 0;

        try {

            // A non-numeric packName throws here, and nothing is changed.
            _id = Integer.parseInt(packName);

            // Writing the id back with its own value leaves the key unchanged; only is_downloaded
            // actually changes.
            contentValues.put(STICKER_PACK_APP_ID, _id);
            contentValues.put(STICKER_PACK_IS_DOWNLOADED, true);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            db.close();
            return;
        }

        // This only updates. If no pack row has that id, nothing is inserted, and the count of
        // changed rows is not checked.
        db.update(TABLE_STICKER_PACK, contentValues, STICKER_PACK_APP_ID + "=?", new String[]{String.valueOf(_id)});

        db.close();
    }

    // sticker pack
    public void saveStickerPack(JSONObject stickerPackObj, String mImagePath) {

        // Upserts one pack keyed by sticker_app_id. mImagePath is stored as the icon path instead
        // of a value from the JSON.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        int _id = 0;

        try {

            _id = stickerPackObj.getInt("sticker_app_id");

            contentValues.put(STICKER_PACK_APP_ID, _id);
            contentValues.put(STICKER_PACK_APP_NAME, stickerPackObj.getString("sticker_app_name"));

            contentValues.put(STICKER_PACK_PACKAGE, stickerPackObj.getString("sticker_package"));

            contentValues.put(STICKER_PACK_WP_ICON, stickerPackObj.getString("sticker_wp_icon"));
            contentValues.put(STICKER_PACK_APP_ICON, stickerPackObj.getString("sticker_app_icon"));
            contentValues.put(STICKER_PACK_ICON_PATH, mImagePath);
            contentValues.put(STICKER_PACK_APP_BANNER, stickerPackObj.getString("sticker_app_banner"));

            contentValues.put(STICKER_PACK_IS_TRENDING, stickerPackObj.getBoolean("is_trending"));
            contentValues.put(STICKER_PACK_IS_FOR_WP, stickerPackObj.getBoolean("is_for_wp"));
            contentValues.put(STICKER_PACK_IS_ENABLE, stickerPackObj.getBoolean("is_enable"));
            contentValues.put(STICKER_PACK_IS_DELETE, stickerPackObj.getBoolean("is_delete"));

            contentValues.put(STICKER_PACK_IS_FREE, stickerPackObj.getBoolean("is_free"));

            contentValues.put(STICKER_PACK_TOTAL_STICKER, stickerPackObj.getInt("total_sticker"));

        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            db.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            db.close();
            return;
        }

        // On update, is_downloaded is not in contentValues. A pack already marked downloaded
        // therefore keeps that flag when the catalog is saved again.
        int count = db.update(TABLE_STICKER_PACK, contentValues, STICKER_PACK_APP_ID + "=?", new String[]{String.valueOf(_id)});

        if (count == 0) {
            // If for some reason this is the first time there are no rows, then insert
            contentValues.put(STICKER_PACK_IS_DOWNLOADED, false);
            // A new pack starts as not downloaded. For example, pack 7 inserted here reads 0,
            // becomes 1 after markStickerPackDownloaded("7"), and stays 1 across later saves.
            db.insert(TABLE_STICKER_PACK, null, contentValues);
        }

        db.close();
    }

}
