/*
 * Shows MediaItem entries in a grid, setting each row's picture from the item's Uri, with the
 * picture view stored in a view tag so recycled rows reuse it. getCount treats a null list as
 * empty, and getItem returns null for it.
 */
package com.norvavik.rosedpphotoframes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatImageView;

import app.data.MediaItem;

import java.util.ArrayList;

public class ImageListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<MediaItem> items;
    private Context context;

   public ImageListAdapter(Context context, ArrayList<MediaItem> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list reports 0 rows, so the grid asks getView for no rows.
        if(this.items != null) {
            return this.items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        if(this.items != null) {
            return this.items.get(i);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when items move.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.grid_item, viewGroup, false);
            view.setTag(R.id.picture, view.findViewById(R.id.picture));
        }
        // Casts to the view type AppCompatImageView, so grid_item's picture view must be of that
        // type or this cast throws.
        AppCompatImageView picture = (AppCompatImageView)view.getTag(R.id.picture);
        // Each bind sets the Uri again, so a recycled row shows its new item rather than the old
        // one.
        picture.setImageURI(this.items.get(position).getUri());

        return view;
    }
}
