/*
 * Lays out trending package cards at a fixed width and height, with the display name as the title
 * and getPackageName kept in the title's tag. Each bind looks for the banner in Global.pictureDir.
 * A file of at least one kilobyte is loaded from disk, and a missing or smaller one goes to
 * downloadImage, which previews the remote source and saves it to the same path so a later bind
 * can find it. Taps reach OnFamousFrameClickListener with the adapter position.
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
import app.data.FrameItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Cards of the trending packages, each showing the package's banner.
 */
public class FamousFrameAdapter extends RecyclerView.Adapter<FamousFrameAdapter.FamousFrameViewHolder> {
    Context context;
    int itemHeight, itemWidth;
    private ArrayList<FrameItem> packages;
    private OnFamousFrameClickListener clickListener;

    public FamousFrameAdapter(ArrayList<FrameItem> packages, Context context, int itemWidth, int itemHeight, OnFamousFrameClickListener clickListener) {
        this.packages =  packages;
        this.context = context;
        this.itemHeight = itemHeight;
        this.itemWidth = itemWidth;
        this.clickListener = clickListener;
    }

    /**
     * The encrypted path holds the base URL and the banner holds the file name. The file name is
     * both appended to the URL and used as the local name under Global.pictureDir. Errors are only
     * printed.
     */
    private void downloadImage(int position, ImageView frameImage) {
        try{
            String encryptedPath = packages.get(position).getEncryptedPath();
            String url = new String(Global.cipher.decrypt(encryptedPath));
            String fileName = packages.get(position).getBanner();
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
        // There is no null check, so the list passed in must not be null.
        return packages.size();
    }

    @Override
    public void onBindViewHolder(FamousFrameViewHolder holder, int position) {
        TextView txtTitle = holder.titleText;
        ImageView frameImage = holder.frameImage;
        CardView cardLayout = holder.cardLayout;
        txtTitle.setText(packages.get(position).getName());
        // The tag carries the package name so it can be read back from the title view alone,
        // without the position.
        txtTitle.setTag(packages.get(position).getPackageName());
        // Both sides are fixed by the constructor, unlike EditFramesAdapter, which derives the
        // height from the width.
        cardLayout.getLayoutParams().height = itemHeight;
        cardLayout.getLayoutParams().width = itemWidth;
        cardLayout.requestLayout();

        // Missing or empty cached files are fetched again
        File imgFile = new  File(Global.pictureDir, packages.get(position).getBanner());
        if(!imgFile.exists()) {
            downloadImage(position, frameImage);
        } else {
            // A 1023-byte file divides to 0 and triggers a new download; 1024 bytes or more give
            // at least 1 and load the local file.
            if(Integer.parseInt(String.valueOf(imgFile.length()/1024)) == 0){
                downloadImage(position, frameImage);
            } else {
                // This is the same path downloadImage writes to: Global.pictureDir, a slash and
                // the banner name.
                String imagePath = Global.pictureDir + "/"  + packages.get(position).getBanner();
                AppUtils.loadPreviewImage(context, AppUtils.previewType, frameImage, imagePath);
            }
        }
    }

    @Override
    public FamousFrameAdapter.FamousFrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Shares its row layout with FrameTypeAdapter, so view id changes in that layout affect
        // both adapters.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cards_layout_frame_type_famous, parent, false);
        return new FamousFrameViewHolder(view, clickListener);
    }

    public static class FamousFrameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText;
        ImageView frameImage;
        CardView cardLayout;
        OnFamousFrameClickListener clickListener;

        public FamousFrameViewHolder(View view, OnFamousFrameClickListener clickListener) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.txt_category_name);
            frameImage = (ImageView) view.findViewById(R.id.img_frame_type);
            cardLayout = (CardView) view.findViewById(R.id.cardCategory);
            this.clickListener = clickListener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // May pass NO_POSITION (-1) if the row left the adapter before the click was handled.
            clickListener.onFamousFrameClick(this.getAdapterPosition());
        }
    }

    public interface OnFamousFrameClickListener {
        void onFamousFrameClick(int pos);
    }
}
