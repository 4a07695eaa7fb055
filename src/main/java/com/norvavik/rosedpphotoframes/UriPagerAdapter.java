/*
 * Shows a list of media items as full-page images in a ViewPager, loading each page straight from
 * the item's URI with no sampling. The list is static, so the most recently constructed adapter
 * sets it for all instances.
 */
package com.norvavik.rosedpphotoframes;

import android.app.Activity;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.data.MediaItem;

import java.util.ArrayList;

public class UriPagerAdapter extends PagerAdapter {
    Activity activity;

    public static ArrayList<MediaItem> uris = null;

    public UriPagerAdapter(Activity activity, ArrayList<MediaItem> uriList) {
        uris = uriList;
        this.activity = activity;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
    @Override
    public int getCount() {
        return uris.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(this.activity);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        MediaItem mediaItem = uris.get(position);
        // A null item gives a view that is not added to the pager, so that page stays empty.
        if (mediaItem != null) {
            imageView.setImageURI(mediaItem.getUri());
            ((ViewPager) container).addView(imageView, 0);
        }

        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returns null, so the pager saves no adapter state.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
