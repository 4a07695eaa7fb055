/*
 * Shows the sticker packs of the static list StickerStoreActivity.stickerPacks as cards with a
 * title, a sticker count, a downloaded badge and a square preview. The preview comes from
 * Global.pictureDir when a file of at least one kilobyte is there. Otherwise downloadStickerImage
 * decrypts getBaseUrl, appends the file name, previews that source and saves it to the same local
 * path. A pack without a file name gets an empty image. Taps report the adapter position to
 * OnStickerPackClickListener.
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

import java.io.File;

public class StickerPackAdapter extends RecyclerView.Adapter<StickerPackAdapter.StickerPackViewHolder> {
    Context context;
    int itemWidth, openType;
    private StickerPackAdapter.OnStickerPackClickListener clickListener;

    public StickerPackAdapter(Context context, int itemWidth, int openType, StickerPackAdapter.OnStickerPackClickListener clickListener) {
        this.context =  context;
        this.itemWidth = itemWidth;
        this.openType = openType;
        this.clickListener = clickListener;
    }

    /**
     * Any exception, from decrypting or otherwise, is printed and the image is left unchanged; a
     * null file name skips all of this.
     */
    private void downloadStickerImage(int position, ImageView categoryImage) {
        try{
            String imageName = StickerStoreActivity.stickerPacks.get(position).getFileName();
            String baseUrl = StickerStoreActivity.stickerPacks.get(position).getBaseUrl();
            if(imageName != null) {
                // The trimmed decrypted text is joined to the file name as is, e.g. " base/ " and
                // "s.png" give "base/s.png".
                String url = new String(Global.cipher.decrypt(baseUrl));
                String source = AppUtils.buildAppFilePath(url.trim() + imageName);
                AppUtils.loadPreviewImage(context, AppUtils.previewType, categoryImage, source);
                File frameFile = new File(Global.pictureDir + "/" + imageName);
                AppUtils.downloadToFile(context, imageName, frameFile, source);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count and order follow the shared static list, so changes to it must be followed by
        // a notify before rows are rebound.
        return StickerStoreActivity.stickerPacks.size();
    }

    @Override
    public void onBindViewHolder(StickerPackViewHolder holder, int position) {
        TextView categoryName = holder.categoryName;
        TextView categoryTotal = holder.categoryTotal;
        TextView downloadBadge = holder.downloadBadge;
        ImageView categoryImage = holder.categoryImage;
        CardView cardLayout = holder.cardLayout;
        String categoryStickerLabel = context.getResources().getString(R.string.total_sticker);
        // %d needs an integer total; e.g. a total of 24 gives "24", a space, then the
        // R.string.total_sticker label, formatted in the default locale.
        categoryTotal.setText(String.format("%d %s", StickerStoreActivity.stickerPacks.get(position).getTotal(), categoryStickerLabel));
        categoryName.setText(StickerStoreActivity.stickerPacks.get(position).getTitle());
        categoryImage.setContentDescription(StickerStoreActivity.stickerPacks.get(position).getTitle());
        // Both branches set the visibility, so a recycled row never keeps the badge of the pack it
        // showed before.
        if(StickerStoreActivity.stickerPacks.get(position).isDownloaded()) {
            downloadBadge.setVisibility(View.VISIBLE);
        } else {
            downloadBadge.setVisibility(View.GONE);
        }
        // Only the width is set on the card; its height comes from the layout and its contents.
        cardLayout.getLayoutParams().width = itemWidth;
        cardLayout.requestLayout();

        // The image is a square of itemWidth on each side, e.g. 180 by 180.
        categoryImage.getLayoutParams().height = itemWidth;
        categoryImage.getLayoutParams().width = itemWidth;
        categoryImage.requestLayout();

        // Missing or empty cached files are fetched again
        String imageUrl = StickerStoreActivity.stickerPacks.get(position).getFileName();
        if(imageUrl != null) {
            File imgFile = new  File(Global.pictureDir, imageUrl);
            if(!imgFile.exists()) {
                downloadStickerImage(position, categoryImage);
            } else {
                // A file under 1024 bytes divides to 0 and is fetched again; 1024 bytes and up
                // load from disk.
                if(Integer.parseInt(String.valueOf(imgFile.length()/1024)) == 0){
                    downloadStickerImage(position, categoryImage);
                } else {
                    String imagePath = Global.pictureDir + "/" + imageUrl;
                    AppUtils.loadPreviewImage(context, AppUtils.previewType, categoryImage, imagePath);
                }
            }
        } else {
            // Clearing the drawable keeps a recycled row from showing the previous pack's image.
            categoryImage.setImageDrawable(null);
        }
    }

    @Override
    public StickerPackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cards_layout_emoji_pack, parent, false);
        return new StickerPackViewHolder(view, clickListener);
    }

    public class StickerPackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView categoryName, downloadBadge, categoryTotal;
        ImageView categoryImage;
        CardView cardLayout;
        StickerPackAdapter.OnStickerPackClickListener clickListener;

        public StickerPackViewHolder(View view, StickerPackAdapter.OnStickerPackClickListener clickListener) {
            super(view);
            categoryName = (TextView) view.findViewById(R.id.txt_category_name);
            downloadBadge = (TextView) view.findViewById(R.id.txt_download_badge);
            categoryTotal = (TextView) view.findViewById(R.id.txt_category_total);
            categoryImage = (ImageView) view.findViewById(R.id.img_category);
            cardLayout = (CardView) view.findViewById(R.id.llCategoryCards);
            this.clickListener = clickListener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION (-1) is passed on unchanged if the row has no adapter position.
            clickListener.onStickerPackClick(this.getAdapterPosition());
        }
    }

    public interface OnStickerPackClickListener {
        void onStickerPackClick(int pos);
    }
}
