/*
 * Feeds a grid from the static list DisplayYourWorkActivity.photoPaths, so the adapter holds no
 * data of its own and every instance sees the same paths. addItem and clearItems change that list
 * directly, and getView turns each path into a file Uri for the row's picture view.
 */
package com.norvavik.rosedpphotoframes;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;

public class DisplayYourWorkAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    public DisplayYourWorkAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Neither this nor clearItems notifies observers, so the grid shows the change only after the
     * caller calls notifyDataSetChanged().
     */
    void addItem(final String photoPath) {
        DisplayYourWorkActivity.photoPaths.add(photoPath);
    }

    void clearItems() {
        DisplayYourWorkActivity.photoPaths.clear();
    }

    @Override
    public int getCount() {
        return DisplayYourWorkActivity.photoPaths.size();
    }

    @Override
    public String getItem(int i) {
        return DisplayYourWorkActivity.photoPaths.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids are not stable across inserts or clears.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // The picture view is kept in a tag so recycled rows skip findViewById()
            view = inflater.inflate(R.layout.grid_item, viewGroup, false);

            view.setTag(R.id.picture, view.findViewById(R.id.picture));
        }

        ImageView picture = (ImageView)view.getTag(R.id.picture);

        File imageFile = new File(getItem(position));
        // Uri.fromFile gives a file Uri for the path, so each stored string must be a local file
        // path rather than a content Uri.
        picture.setImageURI(Uri.fromFile(imageFile));

        return view;
    }
}
