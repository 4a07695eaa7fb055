package com.norvavik.rosedpphotoframes;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scales children by their distance from a midpoint after each scroll, so the centred item is full
 * size and farther ones shrink.
 */
public class CenterZoomLayoutManager extends LinearLayoutManager {


    // This defines how far out the items will zoom in - should be less than 1
    private final float scaleFactor = 0.25f;
    /**
     * Distance beyond distanceFactor times the midpoint is clamped, so far items all share the
     * minimum scale.
     */
    private final float distanceFactor = 1.5f;

    public CenterZoomLayoutManager(Context context) {
        super(context);
    }

    @Override
    public int w1(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int orientation = q2();
        // Only a horizontal orientation is handled here; otherwise 0 is returned and nothing
        // scrolls.
        if (orientation != HORIZONTAL) {
            return 0;
        }
        int scrolled = super.w1(dx, recycler, state);

        float midpoint = o0() / 2.f;
        float d0 = distanceFactor * midpoint;

        for (int i = 0; i < J(); i++) {
            View child = I(i);

            float childMidpoint =
                    (T(child) + Q(child)) / 2.f;
            // Worked example: midpoint 100 gives d0 150; a child 75 away gets scale 1 - 0.25 * 0.5
            // = 0.875, and one 150 or more away gets 0.75.
            float d = Math.min (d0, Math.abs (midpoint - childMidpoint));

            float scale = 1 + (-1 * scaleFactor * // scale from 1 to (1 - scaleFactor)
                    (d - 0) / (d0 - 0));

            child.setScaleX (scale);
            child.setScaleY (scale);
        }
        return scrolled;
    }

    @Override
    public int y1(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int orientation = q2();
        // Vertical counterpart of the method above, with the same scale formula and clamping.
        if (orientation != VERTICAL) {
            return 0;
        }
        int scrolled = super.y1(dy, recycler, state);

        // Centre of RV's local coordinates
        float midpoint = W() / 2.0f;
        float d0 = distanceFactor * midpoint;

        for (int i = 0; i < J(); i++) {
            View child = I(i);

            float childMidpoint =
                    (O(child) + U(child)) / 2.0f;
            float d = Math.min(d0, Math.abs (midpoint - childMidpoint));

            float scale = 1 + (-1 * scaleFactor * (d - 0) / (d0 - 0));

            child.setScaleX(scale);
            child.setScaleY (scale);
        }
        return scrolled;
    }
}
