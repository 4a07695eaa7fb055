/*
 * Lists frame configurations as square cards in a RecyclerView, each card cardSize pixels on a
 * side, with the item's name and a preview image. Holders are built in onCreateViewHolder with the
 * adapter's click listener and report the tapped position through it. When binding, a local copy
 * in Global.pictureDir of at least 1 KB is shown directly. Otherwise loadThumbnail decrypts the
 * item's path, shows the preview from the resulting address and stores the file at that local
 * path.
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
import app.data.FrameConfig;

import java.io.File;
import java.util.ArrayList;

public class SquareFrameAdapter extends RecyclerView.Adapter<SquareFrameAdapter.SquareFrameViewHolder> {
    private ArrayList<FrameConfig> items;

    private SquareFrameClickListener clickListener;
    Context context;
    /**
     * Used for both width and height of every card on bind, which keeps the cards square.
     */
    int cardSize;

    public static class SquareFrameViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        ImageView imageView;
        TextView nameText;
        TextView idText;
        CardView cardLayout;
        SquareFrameClickListener clickListener;

        public SquareFrameViewHolder(View itemView, SquareFrameClickListener clickListener) {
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
            // A holder with no current position reports RecyclerView.NO_POSITION (-1) to the
            // listener as is.
            clickListener.onItemClick(getAdapterPosition());
        }
    }

    public interface SquareFrameClickListener {
        void onItemClick(int position);
    }

    public SquareFrameAdapter(ArrayList<FrameConfig> data, Context context, int cardSize, SquareFrameClickListener clickListener) {
        this.items = data;
        this.context = context;
        this.cardSize = cardSize;
        this.clickListener = clickListener;
    }

    /**
     * Global.cipher decrypts the item's encrypted path, which is trimmed and joined with the file
     * name to form the address built by AppUtils.buildAppFilePath. Exceptions are printed and the
     * image is left unset.
     */
    private void loadThumbnail(int position, ImageView imageView) {
        try {
            String base64 = items.get(position).getEncryptedPath();
            String key = new String(Global.cipher.decrypt(base64));
            String fileUrl = items.get(position).getFileName();
            String address = AppUtils.buildAppFilePath(key.trim() + fileUrl);
            AppUtils.loadPreviewImage(context, AppUtils.previewType, imageView, address);

            // Saving to the path that onBindViewHolder tests means that once the file exists,
            // later binds show the local copy.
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
    public void onBindViewHolder(SquareFrameViewHolder holder, int position) {
        TextView categoryName = holder.nameText;
        TextView categoryId = holder.idText;
        ImageView imageView = holder.imageView;
        FrameLayout cardLayout = holder.cardLayout;

        categoryName.setText(items.get(position).getName());
        // The tag and category id are attached to the views, not displayed.
        categoryName.setTag(items.get(position).getTag());
        categoryId.setTag(items.get(position).getCategoryId());

        // The params object is edited directly, so requestLayout must follow for the card to be
        // remeasured at the new size.
        cardLayout.getLayoutParams().height = cardSize;
        cardLayout.getLayoutParams().width = cardSize;
        cardLayout.requestLayout();

        final File file = new File(Global.pictureDir, items.get(position).getFileName());
        if(file.exists() == false) {
            loadThumbnail(position, imageView);
        } else {
            // Whole kilobytes are compared: a 1023-byte file gives 0 and is loaded and downloaded
            // again, while 5000 bytes gives 4 and is read from disk.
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
    public SquareFrameViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cards_layout_frame_type, viewGroup, false);
        SquareFrameViewHolder sqrViewHolder = new SquareFrameViewHolder(view, clickListener);

        return sqrViewHolder;
    }
}
