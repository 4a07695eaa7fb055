/*
 * Mostly static helpers shared across the app: reading and writing primitives in one private
 * SharedPreferences file, picking Picasso or Ion by SDK level to show or fetch images, rendering a
 * View into a fixed-size bitmap, decoding sampled bitmaps from content URIs, and finding, listing
 * and inserting images in MediaStore. saveBitmapToGallery writes under Pictures/<app_path>, and
 * listAppImages queries that same folder with a trailing slash. The public static canvas size and
 * previewType fields are shared mutable state, read by captureView and loadPreviewImage on every
 * call.
 */
package app.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvavik.rosedpphotoframes.Global;
import com.norvavik.rosedpphotoframes.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AppUtils {
    /**
     * Target size of every bitmap from captureView; both fields are public and mutable, so
     * changing them changes all later captures.
     */
    public static int canvasWidth = 1080;
    public static int canvasHeight = 1920;
    /**
     * Every preference helper below reads and writes this one private preferences file.
     */
    private static String prefsName = "foto_dp_factory";
    public static String isAppBgKey = "is_app_bg";
    public static String chooseFrmTypeKey = "choose_frm_type";

    /**
     * The chooseFrmType value that makes loadPreviewImage use the preview placeholder instead of
     * the logo.
     */
    public static int previewType = 1;
    /**
     * Below KitKat the result is baseUrl plus filename; from KitKat on, Global.folder is inserted
     * between them.
     */
    public static String buildAppFilePath(String filename) {
        String path = "";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            path = Global.baseUrl + filename;
        } else {
            path = Global.baseUrl + Global.folder + filename;
        }

        return path;
    }

    /**
     * Returns defaultValue when the key was never stored, otherwise the stored value.
     */
    public static boolean getBooleanPref(String key, boolean defaultValue, Context context) {
        boolean result = false;

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs.contains(key)) {
            result = prefs.getBoolean(key, defaultValue);
        } else {
            result = defaultValue;
        }

        return result;
    }


    /**
     * Writes synchronously with commit and returns true; if anything throws, the exception goes to
     * Crashlytics and false is returned.
     */
    public static boolean setBooleanPref(String key, boolean value, Context context){
        boolean result = false;

        try {
            SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(key, value);
            editor.commit();
            return true;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return result;
    }

    /**
     * Same pattern as setBooleanPref for an int: true after commit, false after an exception
     * reported to Crashlytics.
     */
    public static boolean setIntPref(String key, int value, Context context){
        boolean result = false;

        try {
            SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(key, value);
            editor.commit();
            return true;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return result;
    }

    /**
     * Returns defaultValue when the key is absent; the initial -1 is overwritten on both branches.
     */
    public static int getIntPref(String key, int defaultValue, Context context) {
        int result = -1;

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs.contains(key)) {
            result = prefs.getInt(key, defaultValue);
        } else {
            result = defaultValue;
        }

        return result;
    }

    /**
     * The placeholder is icon_preview when chooseFrmType equals previewType (1 unless changed),
     * otherwise the logo; both loaders show the error icon when loading fails.
     */
    public static void loadPreviewImage(Context context, int chooseFrmType, ImageView imageView, String url){
        int placeHolder = R.drawable.logo;
        if (chooseFrmType == previewType){
            placeHolder = R.drawable.icon_preview;
        }

        // Before KitKat Picasso loads the image and any exception is only printed; from KitKat on
        // Ion loads it with fitCenter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            try {
                Picasso.with(context)
                        .load(url)
                        .placeholder(placeHolder)
                        .error(R.drawable.ic_baseline_error_outline_24)
                        .into(imageView);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        } else {
            Ion.with(imageView)
                    .placeholder(placeHolder)
                    .error(R.drawable.ic_baseline_error_outline_24)
                    .fitCenter()
                    .load(url);
        }
    }

    /**
     * Only from KitKat on does Ion fetch url into path; on older versions the call does nothing.
     * The future returned by write is not kept, so the method returns without waiting for the file
     * to be written.
     */
    public static void downloadToFile(Context context, String token, File path, String url){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            Ion.with(context).load(url).write(path);
        }
    }

    /**
     * Multiplies by the display density: 16 dp at density 2.0 gives 32 px.
     */
    public static float dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        return dp * r.getDisplayMetrics().density;
    }

    /**
     * Returns the trimmed id of the placement stored under key, or an empty string when there is
     * no placement or its id is empty.
     */
    public static String getTrimmedSetting(String key){
        String result = "";
        PlacementItem placement = Global.dataStore.getPlacement(key);
        if (placement != null && !placement.getId().equalsIgnoreCase("")){
            result = placement.getId();
        }

        result = result.trim();

        return result;
    }

    /**
     * Redraws the view, scaled, into a new canvasWidth by canvasHeight bitmap and returns it, or
     * null if any step throws.
     */
    public static Bitmap captureView(View v) {
        int viewWidth = 0;
        int viewHeight = 0;

        try {
            // Measure the view at its exact pixel dimensions
            v.measure(
                    View.MeasureSpec.makeMeasureSpec(v.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(v.getMeasuredHeight(), View.MeasureSpec.EXACTLY)
            );
            // Layout the view at its measured position
            v.layout(v.getLeft(), v.getTop(), v.getLeft() + v.getMeasuredWidth(), v.getTop() + v.getMeasuredHeight());

            viewWidth = v.getWidth();
            viewHeight = v.getHeight();

            // Each axis is scaled on its own, so the aspect ratio is not kept: a 540x960 view gets
            // 2.0 on both axes, but a 720x1080 view gets 1.5 across and about 1.78 down.
            float scaleHeight = canvasHeight / (float)viewHeight;
            float scaleWidth = canvasWidth / (float) viewWidth;

            Bitmap b = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            float dstLeft = 0.0f;
            float dstTop = 0.0f;

            c.translate(dstLeft, dstTop);
            // CLEAR mode ignores the color and wipes every pixel to transparent, so areas the view
            // does not paint stay transparent in the result.
            c.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
            c.scale(scaleWidth, scaleHeight);
            v.draw(c);

            return b;
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Flips the image horizontally by scaling x by -1 and returns a new bitmap of the same size,
     * with filtering on.
     */
    public Bitmap mirrorBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1f, 1f);
        Bitmap decodedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return decodedBitmap;
    }

    // Calculate the sample size of Bitmap
    private static int calculateSampleSize(double val) {
        // Rounds down, then keeps only the highest set bit to get a power of two: 3.7 becomes 3,
        // then 2; any value below 1 becomes 0 and falls back to 1.
        int pow = (int) Math.floor(val);
        pow = Integer.highestOneBit(pow);
        pow = pow == 0 ? 1 : pow; //Fallback at no scaling

        return pow;
    }

    /**
     * True for null, empty, whitespace-only and the literal text "null"; any other string gives
     * false.
     */
    public static boolean isNullOrEmpty(String value){
        boolean result = false;

        if (TextUtils.isEmpty(value)){
            result = true;
        }else if (value.trim().equalsIgnoreCase("")){
            result = true;
        }else if (value.isEmpty()) {
            result = true;
        }else if (value.equals("null")){
            result = true;
        }

        return result;
    }

    /**
     * Takes the first image whose display name matches imgName through SQL LIKE, so % and _ in the
     * name act as wildcards, and builds its URI from the volume URI plus the row id.
     */
    public static Uri getImageUriByName(String imgName, Context context){
        String selectionArgs[] = {imgName};
        Uri queryUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        String[] columns = {MediaStore.Images.ImageColumns._ID};
        Cursor imagecursor = context.getContentResolver().query(queryUri, columns, MediaStore.Images.ImageColumns.DISPLAY_NAME + " LIKE ?", selectionArgs, null);

        // When no row matches, no picture has that name and null is returned.
        if (!imagecursor.moveToFirst()) {
            imagecursor.close();
            return null;
        }
        long id = imagecursor.getLong(imagecursor.getColumnIndex(columns[0]));
        imagecursor.close();

        Uri fullImageUri = Uri.parse(queryUri.toString() + "/" + id);
        return fullImageUri;
    }

    /**
     * Decodes the image twice: first only its bounds, then the pixels with a power-of-two sample
     * size so the longer side ends up near max_size.
     */
    public static Bitmap decodeSampledBitmap(Uri selectedImage, Context context, int max_size)
            throws FileNotFoundException, IOException {
        Bitmap b = null;
        InputStream input = null;

        try {
            input = context.getContentResolver().openInputStream(selectedImage);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inDither = true;
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional

            // With inJustDecodeBounds set, only outWidth and outHeight are filled; the stream is
            // used up, so it is closed here and reopened for the real decode.
            BitmapFactory.decodeStream(input, null, o);
            input.close();

            int origWidth = o.outWidth;
            int origHeight = o.outHeight;
            // A size of -1 means the bounds could not be read, so null is returned.
            if ((origWidth == -1) || (origHeight == -1)) {
                return null;
            }

            int originalSize = (origWidth > origHeight) ? origWidth : origHeight;
            double ratio = 1.0;
            if (originalSize > max_size) {
                // Both operands are int, so the division truncates before widening: a 4000 px side
                // with max_size 1500 gives 2, sample size 2, and a 2000 px result.
                ratio = originalSize / max_size;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = calculateSampleSize(ratio);
            o2.inDither = true;
            o2.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
            input = context.getContentResolver().openInputStream(selectedImage);
            b = BitmapFactory.decodeStream(input, null, o2);
            input.close();
        }catch (Exception ex){
            ex.printStackTrace();
            if (input != null) input.close();
        }

        return b;
    }

    /**
     * Returns MediaStore images whose relative path is Pictures/<app_path>/, newest first by
     * DATE_ADDED.
     */
    public static ArrayList<MediaItem> listAppImages(Context context) {
        ArrayList<MediaItem> imageList = new ArrayList<MediaItem>();

        String[] projection;
        projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATE_ADDED
        };

        String path = Environment.DIRECTORY_PICTURES + "/" + context.getResources().getString(R.string.app_path) + "/";

        String selection = MediaStore.Images.Media.RELATIVE_PATH +" LIKE ?";
        String[] selectionArgs = new String[] { path };

        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        ContentResolver contentResolver = context.getContentResolver();
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = contentResolver.query(queryUri, projection, selection, selectionArgs, sortOrder);

        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        int displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
        int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);

        while (cursor.moveToNext()) {

            long id = cursor.getLong(idColumn);
            String displayName = cursor.getString(displayNameColumn);
            int size = cursor.getInt(sizeColumn);
            Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

            MediaItem mediaItem = new MediaItem();
            mediaItem.setName(displayName);
            // The index field receives the file size in bytes read from the SIZE column.
            mediaItem.setIndex(size);
            mediaItem.setId(id);
            mediaItem.setUri(contentUri);

            imageList.add(mediaItem);
        }

        cursor.close();

        return imageList;
    }

    /**
     * Inserts a pending JPEG record under Pictures/<app_path>, writes the bitmap at quality 100,
     * then sets IS_PENDING back to 0; each outcome is reported with a toast.
     */
    public static void saveBitmapToGallery(Context appContext, Bitmap bitmap, String imageName){
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + appContext.getResources().getString(R.string.app_path));
        // IS_PENDING=1 hides the record from other apps until the write finishes and the update
        // after it clears it.
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        Uri imageUri = appContext.getContentResolver().insert(collection, contentValues);
        if (imageUri == null) {
            Toast.makeText(appContext, "Failed to create new MediaStore record", Toast.LENGTH_SHORT).show();
        } else {
            try {
                OutputStream fos = appContext.getContentResolver().openOutputStream(imageUri);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();

                contentValues.clear();
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                appContext.getContentResolver().update(imageUri, contentValues, null, null);

                Toast.makeText(appContext, "Photo created", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(appContext, "Failed to store bitmap", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
