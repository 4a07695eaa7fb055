/*
 * Lays out category cards at a fixed width and height, showing each category's name. The banner is
 * looked up in Global.pictureDir, and a file of at least one kilobyte is loaded from there. A
 * missing or smaller file is fetched by downloadImage, which previews the remote source and saves
 * it back to the same local path. Taps report the adapter position to OnFrameTypeClickListener.
 */
package com.norvavik.rosedpphotoframes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AppUtils;
import app.data.FrameConfig;

import java.io.File;
import java.util.ArrayList;

/**
 * Category cards whose preview comes from the decrypted path with the banner appended.
 */
public class FrameTypeAdapter extends RecyclerView.Adapter<FrameTypeAdapter.FrameTypeViewHolder> {
    Context context;
    int itemHeight, itemWidth;
    private ArrayList<FrameConfig> frameTypes;
    private OnFrameTypeClickListener clickListener;

    public FrameTypeAdapter(ArrayList<FrameConfig> frameTypes, Context context, int itemWidth, int itemHeight, OnFrameTypeClickListener clickListener) {
        this.frameTypes =  frameTypes;
        this.context = context;
        this.itemHeight = itemHeight;
        this.itemWidth = itemWidth;
        this.clickListener = clickListener;
    }

    /**
     * The encrypted path is decrypted and trimmed, then the banner is appended to it. The banner
     * is also the local file name under Global.pictureDir. Errors are only printed.
     */
    private void downloadImage(int position, ImageView frameImage) {
        try{
            String encryptedPath = this.frameTypes.get(position).getEncryptedPath();
            String url = new String(Global.cipher.decrypt(encryptedPath));
            String fileName = this.frameTypes.get(position).getBanner();
            // Trimming strips surrounding whitespace from the decrypted text before the banner is
            // joined, e.g. " base/ " and "b.png" become "base/b.png". No separator is added, so
            // the decrypted text must end with one.
            String source = AppUtils.buildAppFilePath(url.trim() + fileName);
            AppUtils.loadPreviewImage(context, AppUtils.previewType, frameImage, source);
            File frameFile = new File(Global.pictureDir + "/" + fileName);
            AppUtils.downloadToFile(context, fileName, frameFile, source);
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // There is no null check, so a null list passed to the constructor fails on the first
        // count.
        return frameTypes.size();
    }

    @Override
    public void onBindViewHolder(FrameTypeViewHolder holder, int position) {
        TextView txtTitle = holder.titleText;
        ImageView frameImage = holder.frameImage;
        CardView cardLayout = holder.cardLayout;
        txtTitle.setText(frameTypes.get(position).getName());
        // The tag keeps the category id alongside the visible category name.
        txtTitle.setTag(this.frameTypes.get(position).getCategoryId());
        // The card size is fixed per adapter, and requestLayout makes a recycled card take the new
        // params.
        cardLayout.getLayoutParams().height = this.itemHeight;
        cardLayout.getLayoutParams().width = this.itemWidth;
        cardLayout.requestLayout();

        // Missing or empty cached files are fetched again
        File imgFile = new  File(Global.pictureDir, this.frameTypes.get(position).getBanner());
        if(!imgFile.exists()) {
            downloadImage(position, frameImage);
        } else {
            // Integer division by 1024 treats 0 to 1023 bytes as empty, so the banner is
            // downloaded again; 1024 bytes and up load the local file.
            if(Integer.parseInt(String.valueOf(imgFile.length()/1024)) == 0){
                downloadImage(position, frameImage);
            } else {
                // Matches the path downloadImage saves to, so a later bind of the same row
                // normally reads from disk.
                String imagePath = Global.pictureDir + "/"  + this.frameTypes.get(position).getBanner();
                AppUtils.loadPreviewImage(context, AppUtils.previewType, frameImage, imagePath);
            }
        }
    }

    @Override
    public FrameTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same layout and view ids as FamousFrameAdapter.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cards_layout_frame_type_famous, parent, false);
        return new FrameTypeViewHolder(view, clickListener);
    }

    public static class FrameTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText;
        ImageView frameImage;
        CardView cardLayout;
        OnFrameTypeClickListener clickListener;

        public FrameTypeViewHolder(View view, OnFrameTypeClickListener clickListener) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.txt_category_name);
            frameImage = (ImageView) view.findViewById(R.id.img_frame_type);
            cardLayout = (CardView) view.findViewById(R.id.cardCategory);
            this.clickListener = clickListener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes NO_POSITION (-1) unchanged if the row has no adapter position.
            clickListener.onFrameTypeClick(this.getAdapterPosition());
        }
    }

    public interface OnFrameTypeClickListener {
        void onFrameTypeClick(int pos);
    }
}
