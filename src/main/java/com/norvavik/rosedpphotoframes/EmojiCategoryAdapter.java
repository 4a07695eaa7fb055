/*
 * Shows square thumbnails of the sticker packs held in the static list EmojiActivity.stickerPacks,
 * so the count and order follow that shared list, and any change to it needs a notify from the
 * caller before it shows. Each row sizes its card and image to itemSize and loads the pack's file
 * from Global.pictureDir. Unlike the store adapters, nothing is downloaded here, so a missing file
 * is simply handed to the loader. Taps report the adapter position to
 * OnEmojiCategoryClickListener.
 */
package com.norvavik.rosedpphotoframes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AppUtils;

public class EmojiCategoryAdapter extends RecyclerView.Adapter<EmojiCategoryAdapter.EmojiCategoryViewHolder> {
    Context context;
    int itemSize, columns;
    private OnEmojiCategoryClickListener clickListener;

    public EmojiCategoryAdapter(Context context, int itemSize, int columns, OnEmojiCategoryClickListener clickListener) {
        this.context =  context;
        this.itemSize = itemSize;
        this.columns = columns;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return EmojiActivity.stickerPacks.size();
    }

    @Override
    public void onBindViewHolder(EmojiCategoryViewHolder holder, int position) {
        ImageView categoryImage = holder.thumbnail;
        CardView cardLayout = holder.cardLayout;
        // Card and image are both set to itemSize on each side, e.g. 200 gives a 200 by 200
        // square; requestLayout makes the new params take effect on a recycled row.
        cardLayout.getLayoutParams().height = itemSize;
        cardLayout.getLayoutParams().width = itemSize;
        cardLayout.requestLayout();

        categoryImage.getLayoutParams().width = itemSize;
        categoryImage.getLayoutParams().height = itemSize;
        categoryImage.requestLayout();

        // The path is Global.pictureDir, a slash and the file name, which is the same folder
        // StickerPackAdapter downloads pack images into.
        String fileName = Global.pictureDir + "/" + EmojiActivity.stickerPacks.get(position).getFileName();
        AppUtils.loadPreviewImage(context, AppUtils.previewType, categoryImage, fileName);
    }

    @Override
    public EmojiCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.emoji_category, parent, false);
        return new EmojiCategoryViewHolder(view, clickListener);
    }

    public class EmojiCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;
        CardView cardLayout;
        OnEmojiCategoryClickListener clickListener;

        public EmojiCategoryViewHolder(View view, OnEmojiCategoryClickListener clickListener) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.img_frame_type);
            cardLayout = (CardView) view.findViewById(R.id.llCategoryCards);
            this.clickListener = clickListener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be NO_POSITION (-1) if the row was removed before the tap was
            // handled.
            clickListener.onEmojiCategoryClick(this.getAdapterPosition());
        }
    }

    public interface OnEmojiCategoryClickListener {
        void onEmojiCategoryClick(int pos);
    }
}
