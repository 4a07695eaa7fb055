/*
 * Shows a list of image file paths as full-page pictures in a ViewPager. Each page is built on
 * demand by instantiateItem, which decodes the file at a reduced sample size through
 * decodeSampledBitmap and adds the ImageView to the pager; destroyItem removes it again. The path
 * list is held in a static field, so every instance shares the list of the most recently
 * constructed adapter.
 */
package com.norvavik.rosedpphotoframes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FilePagerAdapter extends PagerAdapter {
    /**
     * Static, so each constructor call replaces the list for all instances; getCount and
     * instantiateItem both read it.
     */
    public static ArrayList<String> paths = null;
    Activity activity;

    public FilePagerAdapter(Activity activity, ArrayList<String> uriList) {
        paths = uriList;
        this.activity = activity;
    }

    public static Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
        // Two streams are opened because the bounds pass consumes the first one, and the pixel
        // pass needs a fresh stream from the start of the file.
        try (FileInputStream boundsStream = new FileInputStream(pathName);
             FileInputStream pixelStream = new FileInputStream(pathName)) {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeStream(boundsStream, null, options);

            // Calculate inSampleSize
            int inSampleSize = 1;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (options.outWidth / inSampleSize / 2 >= reqWidth && options.outHeight / inSampleSize / 2 >= reqHeight) {
                // Example: a 2400 x 1800 image with a 600 x 600 request doubles once to 2, since
                // 1200 and 900 both stay at or above 600. It then stops because 900 / 2 = 450
                // falls below 600, so the decoded bitmap is about 1200 x 900.
                inSampleSize *= 2;
            }

            // Decode bitmap with inSampleSize set
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = inSampleSize;
            bitmap = BitmapFactory.decodeStream(pixelStream, null, bitmapOptions);
            return bitmap;
        } catch (IOException e) {
            // A missing or unreadable file is reported to Crashlytics and gives a null bitmap
            // instead of an exception.
            FirebaseCrashlytics.getInstance()
                    .recordException(e);
            return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(this.activity);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        File f = new File(paths.get(position));

        // If the file is gone, the view is returned without being added to the pager, so that page
        // stays blank.
        if (f.exists()) {
            imageView.setImageBitmap(decodeSampledBitmap(paths.get(position), 600, 600));
            ((ViewPager) container).addView(imageView, 0);
        }

        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returning null means the pager keeps no adapter state across configuration changes.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
