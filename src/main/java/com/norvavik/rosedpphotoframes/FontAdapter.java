/*
 * Lists one square card per entry of fontNames and reports taps to OnFontClickListener by adapter
 * position. Each card is labelled with "ABab" plus its position rather than the font name. The
 * name array is static, so each new FontAdapter replaces the array seen by every instance and by
 * any other reader of FontAdapter.fontNames.
 */
package com.norvavik.rosedpphotoframes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {
    Context context;
    /**
     * The field is static yet set through this in the constructor; getItemCount reads it, so a
     * null array passed in fails there.
     */
    public static String[] fontNames;
    int itemSize;
    private OnFontClickListener clickListener;

    public FontAdapter(String[] fontNames, Context context, int itemSize, OnFontClickListener clickListener) {
        this.fontNames = fontNames;
        this.context = context;
        this.itemSize = itemSize;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return fontNames.length;
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
        TextView fontNameText = holder.fontNameText;
        CardView cardLayout = holder.cardLayout;
        // e.g. position 3 shows "ABab3"; the label is built from the position, not from fontNames.
        fontNameText.setText("ABab" + position);
        // Height and width both use itemSize, so cards are square.
        cardLayout.getLayoutParams().height = itemSize;
        cardLayout.getLayoutParams().width = itemSize;
        cardLayout.requestLayout();
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cards_layout_fonts, parent, false);
        return new FontViewHolder(view, clickListener);
    }

    public class FontViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView fontNameText;
        CardView cardLayout;
        OnFontClickListener clickListener;

        public FontViewHolder(View view, OnFontClickListener clickListener) {
            super(view);
            fontNameText = (TextView) view.findViewById(R.id.txt_name);
            cardLayout = (CardView) view.findViewById(R.id.rrSubCategory);
            this.clickListener = clickListener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION (-1) is passed on if the row has no adapter position at tap time.
            clickListener.onFontClick(this.getAdapterPosition());
        }
    }

    public interface OnFontClickListener {
        void onFontClick(int pos);
    }
}
