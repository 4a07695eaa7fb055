/*
 * Lists stickers as square thumbnails and reports taps to a listener by position. Each bind checks
 * for a cached file under Global.stickerDir/.stickerPackId. If that file is missing or under one
 * kilobyte, loadImage decodes the stored address, shows the remote preview and has Ion write the
 * file to that same path for later binds.
 */
package com.norvavik.rosedpphotoframes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;

import com.koushikdutta.async.future.FutureCallback;

import app.data.AppUtils;
import app.data.StickerItem;

import java.io.File;
import java.util.ArrayList;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

    Context context;
    /**
     * Edge length in pixels for each thumbnail.
     */
    int size;
    OnStickerClickListener listener;
    int selected = 0;
    private ArrayList<StickerItem> stickers;

    public StickerAdapter(ArrayList<StickerItem> stickers, Context context, int size, OnStickerClickListener listener) {
        this.stickers = stickers;
        this.context = context;
        this.size = size;
        this.listener = listener;
    }

    private void loadImage(final int pos, final ImageView thumbnailImage) {
        try {
            if (stickers != null) {
                String imagePath = stickers.get(pos).getUrl();
                // The stored address goes through Global.cipher.decrypt, becomes a trimmed string
                // and is made a full address by AppUtils.buildAppFilePath before use.
                String imagePathDecrypt = new String(Global.cipher.decrypt(imagePath)).trim();
                String imagePath2 = AppUtils.buildAppFilePath(imagePathDecrypt);

                AppUtils.loadPreviewImage(context, AppUtils.previewType, thumbnailImage, imagePath2);

                // The write runs asynchronously, and the callback ignores both the file and any
                // error. A download that leaves no file is simply tried again on the next bind
                // through the size check.
                Ion.with(context)
                        .load(imagePath2)
                        .write(new File(Global.stickerDir + "/." + AppConstants.stickerPackId + "/" + stickers.get(pos).getName()))
                        .setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File file) {

                            }
                        });

            }
        } catch (Exception e) {
            // Errors, including an index outside the list, are printed and the image is left
            // unchanged.
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        return stickers != null ? stickers.size() : 0;
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {

        TextView txt_id = holder.idText;
        ImageView image = holder.image;

        // The name is stored as a tag on the id text; nothing in this adapter reads it back.
        txt_id.setTag(stickers.get(position).getName());
        image.setContentDescription(stickers.get(position).getName());
        image.getLayoutParams().height = size;
        image.getLayoutParams().width = size;
        image.requestLayout();

        // Must match the path Ion writes to in loadImage, or cached stickers are never found.
        File f = new File(Global.stickerDir + "/." + AppConstants.stickerPackId + "/", stickers.get(position).getName());

        if (!f.exists()) {
            loadImage(position, image);
        } else {
            // Integer division by 1024: a 900-byte file gives 0 and is downloaded again, while
            // 2048 bytes gives 2 and is loaded from disk.
            long length = f.length() / 1024;
            int sizeInKb = Integer.parseInt(String.valueOf(length));


            if (sizeInKb == 0) {
                loadImage(position, image);
            } else {
                String filePath = Global.stickerDir + "/." + AppConstants.stickerPackId + "/" + stickers.get(position).getName();
                AppUtils.loadPreviewImage(context, AppUtils.previewType, image, filePath);
            }
        }
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cards_layout_sticker, viewGroup, false);
        return new StickerViewHolder(view, listener);
    }

    public interface OnStickerClickListener {
        void onItemClick(int position);
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView idText;
        ImageView image;
        RelativeLayout container;
        OnStickerClickListener listener;

        public StickerViewHolder(View itemView, StickerAdapter.OnStickerClickListener clickListener) {
            super(itemView);
            idText = itemView.findViewById(R.id.txt_frames_id);
            image = itemView.findViewById(R.id.img_frames);
            container = itemView.findViewById(R.id.rrFrames);
            listener = clickListener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it follows moves since the bind. It is
            // NO_POSITION for a removed item.
            listener.onItemClick(getAdapterPosition());
        }
    }
}
