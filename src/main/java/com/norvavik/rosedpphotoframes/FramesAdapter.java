/*
 * Lists frame items in a RecyclerView as fixed-size thumbnails and shows a loading card for null
 * entries. Each bind first looks for a cached copy of the frame under the folder chosen by mode.
 * When that copy is missing or under one kilobyte, loadImage decodes the stored path, shows the
 * remote preview and downloads the file into that same location, so later binds read it from disk.
 * Clicks are passed to the listener as adapter positions.
 */
package com.norvavik.rosedpphotoframes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

public class FramesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and read back in onCreateViewHolder to choose
     * the layout.
     */
    private final int frameType = 0;
    private final int loadingType = 1;
    Context context;
    int width;
    int height;
    int mode;
    private ArrayList<FrameItem2> frames;
    private OnFrameClickListener listener;
    /**
     * Base directory for cached files. Each file lives at folderPath/.packageId/frameName, the
     * same path loadImage writes to and bindFrameHolder checks.
     */
    String folderPath;

    /**
     * The height comes from the width scaled by AppConstants.aspectRatio. For example, a width of
     * 300 and a ratio of 1.5 gives a height of 450. Mode 1 reads from the background folder and any
     * other mode reads from the frame folder.
     */
    public FramesAdapter(ArrayList<FrameItem2> frames, Context context, int width, int mode, OnFrameClickListener listener) {
        this.frames = frames;
        this.context = context;
        this.width = width;
        this.height = (int) (width * AppConstants.aspectRatio);
        this.mode = mode;
        this.listener = listener;

        if (mode == 1) {
            folderPath = Global.backgroundDir;
        } else {
            folderPath = Global.frmDir;
        }
    }

    /**
     * The stored frame path goes through Global.cipher.decrypt, becomes a trimmed string and is
     * turned into a full address by AppUtils.buildAppFilePath. That address serves both as the
     * on-screen preview and as the download source. Any failure, including a bad position, is only
     * printed and leaves the image as it was.
     */
    private void loadImage(final int pos, final ImageView thumbnailImage) {
        try {
            if (frames != null) {
                String imagePath = frames.get(pos).getFramePath();
                String imagePathDecrypt = new String(Global.cipher.decrypt(imagePath)).trim();
                String imagePath2 = AppUtils.buildAppFilePath(imagePathDecrypt);

                AppUtils.loadPreviewImage(context, AppUtils.previewType, thumbnailImage, imagePath2);

                String fileName = frames.get(pos).getFrameName();

                File downloadedFile = new File(folderPath + "/." + AppConstants.packageId + "/" + fileName);

                AppUtils.downloadToFile(context, AppConstants.frameName, downloadedFile, imagePath2);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindFrameHolder(FrameViewHolder holder, int position) {

        if (frames == null) {
            return;
        }

        ImageView image = holder.image;

        image.setContentDescription(frames.get(position).getFrameName());
        image.getLayoutParams().height = height;
        image.getLayoutParams().width = width;
        image.requestLayout();

        // Must match the download target in loadImage, or a downloaded frame would never be found
        // and would be fetched again on every bind.
        File f = new File(folderPath + "/." + AppConstants.packageId + "/", frames.get(position).getFrameName());

        if (!f.exists()) {
            loadImage(position, image);
        } else {
            // Integer division by 1024 makes any file under 1024 bytes count as 0 KB. For example,
            // 900 bytes gives 0, so an empty or short file is fetched again.
            long length = f.length() / 1024;
            int sizeInKb = Integer.parseInt(String.valueOf(length));
            if (sizeInKb == 0) {
                loadImage(position, image);
            } else {
                String filePath = folderPath + "/." + AppConstants.packageId + "/" + frames.get(position).getFrameName();
                AppUtils.loadPreviewImage(context, AppUtils.previewType, image, filePath);
            }
        }
    }

    /**
     * Loading cards get the same width and height as frame cards, so the grid does not shift when
     * an item changes type.
     */
    private void bindLoadingHolder(LoadingViewHolder holder, int position) {
        FrameLayout cardView = holder.cardView;
        cardView.getLayoutParams().height = height;
        cardView.getLayoutParams().width = width;
        cardView.requestLayout();
    }

    @Override
    public int getItemCount() {
        return frames != null ? frames.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // With no list, every position reports the loading type, though getItemCount returns 0 in
        // that case.
        if (frames == null) {
            return loadingType;
        }

        // A null entry in the list marks a loading card.
        return frames.get(position) != null ? frameType : loadingType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FrameViewHolder) {
            bindFrameHolder((FrameViewHolder) holder, position);
        } else if (holder instanceof LoadingViewHolder) {
            bindLoadingHolder((LoadingViewHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;

        if (viewType == frameType) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cards_layout_frames, viewGroup, false);
            return new FrameViewHolder(view, listener);
        }

        // Any view type other than frameType gets the loading layout.
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cards_layout_loading, viewGroup, false);
        return new LoadingViewHolder(view);
    }

    public interface OnFrameClickListener {
        void onItemClick(int position);
    }

    public static class FrameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView idText;
        ImageView image;
        RelativeLayout container;
        OnFrameClickListener listener;

        public FrameViewHolder(View itemView, OnFrameClickListener clickListener) {
            super(itemView);
            idText = itemView.findViewById(R.id.txt_frames_id);
            image = itemView.findViewById(R.id.img_frames);
            container = itemView.findViewById(R.id.rrFrames);
            listener = clickListener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it reflects moves since the holder was bound.
            // It is NO_POSITION if the item was removed.
            listener.onItemClick(getAdapterPosition());
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        CardView cardView;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
            cardView = view.findViewById(R.id.llCards);
        }
    }
}
