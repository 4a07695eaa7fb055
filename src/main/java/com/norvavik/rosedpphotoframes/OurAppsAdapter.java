/*
 * Shows promoted apps as square thumbnails with titles, and each one opens its link when the image
 * is tapped. Binding stores the link as the tag of the title view, and the click handler reads it
 * back from that holder. This way the link follows whatever item the holder currently shows.
 */
package com.norvavik.rosedpphotoframes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AppUtils;
import app.data.Banner;

import java.util.ArrayList;

public class OurAppsAdapter extends RecyclerView.Adapter<OurAppsAdapter.AppViewHolder> {

    Context context;
    /**
     * Edge length in pixels; it sets the card width and both sides of the image.
     */
    int size;
    private ArrayList<Banner> apps;

    public OurAppsAdapter(ArrayList<Banner> apps, Context context, int size) {
        this.apps = apps;
        this.context = context;
        this.size = size;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(final OurAppsAdapter.AppViewHolder holder, int position) {

        TextView txt_name = holder.nameText;
        final ImageView image = holder.image;
        FrameLayout card = holder.card;

        txt_name.setText(apps.get(position).getTitle());
        // The click handler gets the link only from this tag, so the tag has to be set on every
        // bind before the listener can fire.
        txt_name.setTag(apps.get(position).getUrl());

        card.getLayoutParams().width = size;
        card.requestLayout();

        image.getLayoutParams().width = size;
        image.getLayoutParams().height = size;
        image.requestLayout();

        AppUtils.loadPreviewImage(context, AppUtils.previewType, image, apps.get(position).getThumbnail());

        // A new listener is set on each bind, replacing the one from the holder's previous item.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String link = holder.nameText.getTag().toString();

                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(link));
                    // NEW_TASK is required when the context is not an Activity; without it
                    // startActivity throws.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(browserIntent);
                } catch (ActivityNotFoundException anfe) {
                    // When no app can handle the link, the tap does nothing apart from a printed
                    // stack trace.
                    anfe.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public OurAppsAdapter.AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cards_layout_our_apps, viewGroup, false);
        return new AppViewHolder(view);
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        ImageView image;
        CardView card;

        public AppViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txt_category_name);
            image = itemView.findViewById(R.id.img_frame_type);
            card = itemView.findViewById(R.id.llCategoryCards);
        }
    }
}
