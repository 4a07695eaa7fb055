package com.norvavik.rosedpphotoframes;

import android.view.MotionEvent;

/**
 * Tracks up to a fixed number of pointers by pointer id, keeping the current and previous position
 * of each. A null slot means that pointer is not down.
 */
public class PointerTracker {
    private final Vector2[] activePoints;
    private final Vector2[] previousPoints;
    private final int maxPointers;

    public PointerTracker(int max) {
        maxPointers = max;
        activePoints = new Vector2[max];
        previousPoints = new Vector2[max];
    }

    /**
     * Returns p2 minus p1. Throws an exception if either point is null.
     */
    private static Vector2 safeSubtract(Vector2 p1, Vector2 p2) {
        if (p1 == null || p2 == null)
            throw new RuntimeException("can't do this on nulls");
        return Vector2.subtract(p2, p1);
    }

    public int getActiveCount() {
        int count = 0;
        for (Vector2 pt : activePoints)
            if (pt != null) count++;
        return count;
    }

    /**
     * Falls back to the current points when there is no history yet. This gives a zero change on
     * the event a pointer goes down.
     */
    public Vector2 getPreviousDelta(int idx1, int idx2) {
        if (previousPoints[idx1] != null && previousPoints[idx2] != null)
            return safeSubtract(previousPoints[idx1], previousPoints[idx2]);
        else return safeSubtract(activePoints[idx1], activePoints[idx2]);

    }

    public Vector2 getCurrentDelta(int idx1, int idx2) {
        return safeSubtract(activePoints[idx1], activePoints[idx2]);

    }

    public boolean hasPointer(int pointerIdx) {
        return pointerIdx < maxPointers && activePoints[pointerIdx] != null;
    }

    /**
     * Returns a zero vector for an unknown pointer, or for a pointer that has only one sample.
     */
    public Vector2 getMovement(int pointerIdx) {
        if (hasPointer(pointerIdx)) {
            Vector2 prev = previousPoints[pointerIdx] != null ? previousPoints[pointerIdx] : activePoints[pointerIdx];
            return Vector2.subtract(activePoints[pointerIdx], prev);
        }
        return new Vector2();
    }

    public void updatePointers(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if ((action == MotionEvent.ACTION_POINTER_UP) || (action == MotionEvent.ACTION_UP)) {
            // The id of the pointer that went up picks its slot. Ids of maxPointers or higher
            // are ignored.
            int idx = event.getPointerId(event.getActionIndex());
            if (idx < maxPointers) {
                activePoints[idx] = null;
                previousPoints[idx] = null;
            }
        } else {
            for (int i = 0; i < maxPointers; i++) {
                if (i < event.getPointerCount()) {
                    int id = event.getPointerId(i);
                    Vector2 v = new Vector2(event.getX(i), event.getY(i));
                    if (id < maxPointers) {
                        if (activePoints[id] == null) {
                            activePoints[id] = v;
                        } else {
                            // The previous position is saved before the active one is overwritten.
                            // This keeps the delta for this event.
                            if (previousPoints[id] != null) previousPoints[id].copyFrom(activePoints[id]);
                            else previousPoints[id] = new Vector2(activePoints[id]);
                            // a jump of 64 px or more moves nothing, but the point follows it
                            if (Vector2.subtract(activePoints[id], v).length() < 64)
                                activePoints[id].copyFrom(v);
                            else previousPoints[id].copyFrom(activePoints[id].copyFrom(v));
                        }
                    }
                } else if (event.findPointerIndex(i) < 0) {
                    // Slots of pointer ids missing from this event are cleared so that stale
                    // points are not reused.
                    previousPoints[i] = activePoints[i] = null;
                }
            }
        }
    }
}
