/*
 * A LinearLayoutManager that shrinks each visible child by its distance from the list's centre
 * along the scroll axis, so the centred item stays at full size. Each scroll method lets the base
 * class scroll first, then sets the scale of every attached child; children are only rescaled when
 * a scroll happens.
 */
package com.norvavik.rosedpphotoframes;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CenterZoomLayoutManager extends LinearLayoutManager {


    // This defines how far out the items will zoom in - should be less than 1
    private final float scaleFactor = 0.25f;
    /**
     * Distance at which shrinking stops, as a multiple of half the list's width or height.
     */
    private final float distanceFactor = 1.5f;

    public CenterZoomLayoutManager(Context context) {
        super(context);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int orientation = getOrientation();
        // Returning 0 reports no movement, so scrolling on the axis other than the orientation is
        // ignored.
        if (orientation != HORIZONTAL) {
            return 0;
        }
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);

        float midpoint = getWidth() / 2.f;
        float d0 = distanceFactor * midpoint;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            float childMidpoint =
                    (getDecoratedRight(child) + getDecoratedLeft(child)) / 2.f;
            // Example: width 1000 gives midpoint 500 and d0 750; a child centred at 200 has d 300,
            // so scale is 1 - 0.25*300/750 = 0.9, and any d of 750 or more gives 0.75.
            float d = Math.min (d0, Math.abs (midpoint - childMidpoint));

            float scale = 1 + (-1 * scaleFactor * // scale from 1 to (1 - scaleFactor)
                    (d - 0) / (d0 - 0));

            child.setScaleX (scale);
            child.setScaleY (scale);
        }
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int orientation = getOrientation();
        if (orientation != VERTICAL) {
            return 0;
        }
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);

        // Centre of RV's local coordinates
        float midpoint = getHeight() / 2.0f;
        float d0 = distanceFactor * midpoint;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            float childMidpoint =
                    (getDecoratedBottom(child) + getDecoratedTop(child)) / 2.0f;
            // Same clamped distance as the horizontal case, measured between vertical midpoints.
            float d = Math.min(d0, Math.abs (midpoint - childMidpoint));

            float scale = 1 + (-1 * scaleFactor * (d - 0) / (d0 - 0));

            child.setScaleX(scale);
            child.setScaleY (scale);
        }
        return scrolled;
    }
}
