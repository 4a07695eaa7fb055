/*
 * Shows a grid of frame thumbnails at a fixed width, with a height scaled by
 * AppConstants.aspectRatio, and draws null list entries as loading cards of the same size. Binding
 * a frame first looks for a cached copy in a hidden "." plus packageId subfolder of the chosen
 * folder. A copy of at least one kilobyte is shown from disk. Otherwise the encrypted frame path
 * is decrypted into a source that is previewed and downloaded to that cache file. Taps go through
 * the holder to OnFrameClickListener with the adapter position.
 */
package com.norvavik.rosedpphotoframes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AppUtils;
import app.data.FrameItem2;

import java.io.File;
import java.util.ArrayList;

public class EditFramesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * This viewType is the constructor's folder switch, not a RecyclerView row type; row types
     * come from viewTypeItem and viewTypeLoading.
     */
    int itemWidth, itemHeight, viewType;
    String imageFolder;
    private ArrayList<FrameItem2> frames;
    private OnFrameClickListener clickListener;
    private final int viewTypeItem = 0, viewTypeLoading = 1;

    public EditFramesAdapter(ArrayList<FrameItem2> frames, Context context, int itemWidth, int viewType, OnFrameClickListener clickListener) {
        this.frames = frames;
        this.context = context;
        this.itemWidth = itemWidth;
        // The height is computed once, so later changes to AppConstants.aspectRatio do not resize
        // this adapter; e.g. a width of 300 with 1.7777 gives 533.31, cast to 533.
        this.itemHeight = (int) (itemWidth * AppConstants.aspectRatio);
        this.viewType = viewType;
        this.clickListener = clickListener;
        // Only the value 1 picks Global.backgroundDir; any other value picks Global.frmDir.
        if(viewType == 1) {
            this.imageFolder = Global.backgroundDir;
        } else {
            this.imageFolder = Global.frmDir;
        }
    }

    /**
     * Unlike the category adapters, this uses the decrypted frame path as the whole source with
     * nothing appended, while the frame name names the local file. Any exception, including one
     * from decrypting, is only printed, and the image view is left as it was.
     */
    private void loadFrameImage(int pos, ImageView frameImage) {
        try{
            if(frames != null) {
                String imageName = frames.get(pos).getFramePath();
                String url = new String(Global.cipher.decrypt(imageName));
                String imageUrl = frames.get(pos).getFrameName();
                String source = AppUtils.buildAppFilePath(url.trim());
                AppUtils.loadPreviewImage(context, AppUtils.previewType, frameImage, source);
                // e.g. packageId 12 and frame name "f.png" give "<folder>/.12/f.png", the same
                // path that bindFrameHolder checks.
                File frameFile = new File(this.imageFolder+"/." + AppConstants.packageId +"/" + imageUrl);
                AppUtils.downloadToFile(context, imageUrl, frameFile, source);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void bindFrameHolder(FrameViewHolder holder, int pos){
        // A null list means getItemCount() returned 0, so nothing is bound.
        if(frames == null) return;
        ImageView frameImage = holder.frameImage;
        frameImage.setContentDescription(frames.get(pos).getFrameName());
        frameImage.getLayoutParams().height = itemHeight;
        frameImage.getLayoutParams().width = itemWidth;
        frameImage.requestLayout();

        // Missing or empty cached files are fetched again
        File imgFile = new  File(this.imageFolder+"/." + AppConstants.packageId +"/", frames.get(pos).getFrameName());
        if(!imgFile.exists()) {
            loadFrameImage(pos, frameImage);
        } else {
            // Integer division by 1024 makes any file under 1024 bytes count as empty: 1023 bytes
            // gives 0 and is fetched again, while 1024 gives 1 and is loaded from disk.
            if(Integer.parseInt(String.valueOf(imgFile.length()/1024)) == 0){
                loadFrameImage(pos, frameImage);
            } else {
                String imagePath = this.imageFolder+"/." + AppConstants.packageId +"/" + frames.get(pos).getFrameName();
                AppUtils.loadPreviewImage(context, AppUtils.previewType, frameImage, imagePath);
            }
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        CardView cardLayout;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            cardLayout  = (CardView)    itemView.findViewById(R.id.llCards);
        }
    }

    public static class FrameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtTitle;
        ImageView frameImage;
        RelativeLayout frameLayout;
        OnFrameClickListener clickListener;

        public FrameViewHolder(View view, OnFrameClickListener clickListener) {
            super(view);
            txtTitle = (TextView) view.findViewById(R.id.txt_frames_id);
            frameImage = (ImageView) view.findViewById(R.id.img_frames);
            frameLayout = (RelativeLayout) view.findViewById(R.id.rrFrames);
            this.clickListener = clickListener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the holder's current position from getAdapterPosition(), not the position it was bound with.
            clickListener.onItemClick(this.getAdapterPosition());
        }
    }

    /**
     * Only sizes the card to the frame cell, so a loading row takes the same space as a frame; the
     * position is not used.
     */
    private void bindLoadingHolder(LoadingViewHolder holder, int pos){
        CardView cardLayout  = holder.cardLayout;
        cardLayout.getLayoutParams().height = itemHeight;
        cardLayout.getLayoutParams().width = itemWidth;
        cardLayout.requestLayout();
    }

    @Override
    public int getItemCount() {
        return frames != null ? frames.size() : 0;
    }

    @Override
    public int getItemViewType(int pos) {
        // A null list or a null entry yields the loading type; e.g. entries [a, b, null] give
        // types 0, 0, 1, so a trailing null shows as a spinner card.
        return frames == null ? viewTypeLoading : frames.get(pos) != null ? viewTypeItem : viewTypeLoading;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class, which onCreateViewHolder picked from getItemViewType, so
        // the two always match.
        if(holder instanceof FrameViewHolder)
            bindFrameHolder((FrameViewHolder) holder, position);
        else if(holder instanceof LoadingViewHolder)
            bindLoadingHolder((LoadingViewHolder) holder, position);
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == viewTypeItem) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cards_layout_edit_frames, parent, false);
            return new FrameViewHolder(view, clickListener);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cards_layout_loading, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    /**
     * Receives the adapter position at tap time; RecyclerView reports NO_POSITION (-1) when the
     * row has none, and that value is passed on unchanged.
     */
    public interface OnFrameClickListener {
        void onItemClick(int pos);
    }
}
