/*
 * Shows frame items as cards in a RecyclerView, each sized to the given width and height and
 * showing the item's name and a preview image. onCreateViewHolder inflates the card layout and
 * gives each holder the adapter's click listener, which receives the tapped position.
 * onBindViewHolder shows a local copy of the frame from Global.pictureDir when one of at least 1
 * KB exists. Otherwise loadThumbnail decrypts the item's path, shows the preview from the
 * resulting address and downloads the file to that same local path.
 */
package com.norvavik.rosedpphotoframes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AppUtils;
import app.data.FrameItem;

import java.io.File;
import java.util.ArrayList;

public class RectFrameAdapter extends RecyclerView.Adapter<RectFrameAdapter.RectFrameViewHolder> {
    private ArrayList<FrameItem> items;

    private RectFrameClickListener clickListener;
    Context context;
    /**
     * Written into each card's layout params on every bind, so all cards take this size whatever
     * the inflated layout declares.
     */
    int cardWidth;
    int cardHeight;

    public static class RectFrameViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        ImageView imageView;
        TextView nameText;
        TextView idText;
        CardView cardLayout;
        RectFrameClickListener clickListener;

        /**
         * The card's views are looked up once per holder so each bind reuses them, and the whole
         * item view receives taps.
         */
        public RectFrameViewHolder(View itemView, RectFrameClickListener clickListener) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.txt_category_name);
            idText = (TextView) itemView.findViewById(R.id.txt_category_id);
            imageView = (ImageView) itemView.findViewById(R.id.img_frame_type);
            cardLayout = (CardView) itemView.findViewById(R.id.llCategoryCards);
            this.clickListener = clickListener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the holder's current position, or RecyclerView.NO_POSITION
            // (-1) while it has none, and that value goes to the listener unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }
    }

    public interface RectFrameClickListener {
        void onItemClick(int position);
    }

    public RectFrameAdapter(ArrayList<FrameItem> data, Context context, int cardWidth, int cardHeight,
                            RectFrameClickListener clickListener) {
        this.items = data;
        this.context = context;
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
        this.clickListener = clickListener;
    }

    /**
     * The decrypted path is trimmed and the file name appended before AppUtils.buildAppFilePath
     * turns it into the address. Any exception from decryption or loading is printed, and the
     * image view stays as it was.
     */
    private void loadThumbnail(int position, ImageView imageView) {
        try {
            String base64 = items.get(position).getEncryptedPath();
            String key = new String(Global.cipher.decrypt(base64));
            String fileUrl = items.get(position).getFileName();
            String address = AppUtils.buildAppFilePath(key.trim() + fileUrl);
            AppUtils.loadPreviewImage(context, AppUtils.previewType, imageView, address);

            // The download goes to the same Global.pictureDir path that onBindViewHolder checks,
            // so once the file is there, later binds load it locally.
            File storagePath = new File(Global.pictureDir + '/' + fileUrl);
            AppUtils.downloadToFile(context, fileUrl, storagePath, address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RectFrameViewHolder holder, int position) {
        TextView categoryName = holder.nameText;
        TextView categoryId = holder.idText;
        ImageView imageView = holder.imageView;
        FrameLayout cardLayout = holder.cardLayout;

        categoryName.setText(items.get(position).getName());
        // The package name and id are kept as view tags rather than shown.
        categoryName.setTag(items.get(position).getPackageName());
        categoryId.setTag(items.get(position).getPackageId());

        // The layout params are changed in place, so requestLayout is needed for the new size to
        // be measured.
        cardLayout.getLayoutParams().height = cardHeight;
        cardLayout.getLayoutParams().width = cardWidth;
        cardLayout.requestLayout();

        final File file = new File(Global.pictureDir, items.get(position).getFileName());
        if(file.exists() == false) {
            loadThumbnail(position, imageView);
        } else {
            // The size is counted in whole kilobytes: 900 bytes gives 900 / 1024 = 0 and is
            // fetched again like a missing file, while 2048 bytes gives 2 and is loaded from disk.
            int imageSize = Integer.parseInt(String.valueOf((file.length() / 1024)));
            if(imageSize == 0) {
                loadThumbnail(position, imageView);
            } else {
                String previewUrl = Global.pictureDir + '/' + items.get(position).getFileName();
                AppUtils.loadPreviewImage(context, AppUtils.previewType, imageView, previewUrl);
            }
        }
    }

    @Override
    public RectFrameViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cards_layout_frame_type, viewGroup, false);
        RectFrameViewHolder rectViewHolder = new RectFrameViewHolder(view, clickListener);

        return rectViewHolder;
    }
}
