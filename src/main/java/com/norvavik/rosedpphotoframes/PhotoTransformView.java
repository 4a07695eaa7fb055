/*
 * Draws one bitmap that the user can drag with one finger and scale or rotate with two. onTouch
 * feeds each event to a two-slot PointerTracker and turns its deltas into changes of offset, scale
 * and rotation. onDraw rebuilds the matrix from those three values on every frame.
 */
package com.norvavik.rosedpphotoframes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("ViewConstructor")
public class PhotoTransformView extends View implements View.OnTouchListener {

    /**
     * Static, so all instances share it. The width and height used for centering are read once in
     * the constructor, and setBitmap does not change them.
     */
    public static Bitmap bitmap;
    private final int bitmapWidth;
    private final int bitmapHeight;
    private Matrix matrix = new Matrix();
    private Vector2 offset = new Vector2();
    private float scale = 1.0f;
    private float rotation = 0.0f;
    private PointerTracker pointers = new PointerTracker(2);
    private boolean initialized = false;

    public PhotoTransformView(Context context, Bitmap bm) {
        super(context);
        bitmap = bm;
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        } else {
            bitmapWidth = 0;
            bitmapHeight = 0;
        }
        setOnTouchListener(this);
    }

    private static float toDegrees(float radians) {
        return (float) (radians * 180 / Math.PI);
    }

    public static void setBitmap(Bitmap bm) {
        bitmap = bm;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The view size is known only after layout, so the start position is set on the first
        // draw, with the bitmap centred in the view.
        if (!initialized) {
            int w = getWidth();
            int h = getHeight();
            if ((w > 0) && (h > 0)) offset.set(w / 2, h / 2);
            else offset.set(w, h);
            initialized = true;
        }
        Paint paint = new Paint();
        matrix.reset();
        // The order matters. The bitmap centre is first moved to the origin, so rotation and scale
        // happen about that centre, and then it is moved to offset. For example, a 200 x 100
        // bitmap with offset (150, 150) has its centre drawn at (150, 150).
        matrix.postTranslate(-bitmapWidth / 2.0f, -bitmapHeight / 2.0f);
        matrix.postRotate(toDegrees(rotation));
        matrix.postScale(scale, scale);
        matrix.postTranslate(offset.getX(), offset.getY());
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            pointers.updatePointers(event);
            if (pointers.getActiveCount() == 1) offset.add(pointers.getMovement(pointers.hasPointer(0) ? 0 : 1));
            else if (pointers.getActiveCount() == 2) {
                Vector2 delta = pointers.getCurrentDelta(0, 1);
                Vector2 prevDelta = pointers.getPreviousDelta(0, 1);
                float curSquish = delta.length();
                float prevSquish = prevDelta.length();
                // For example, pointers moving from 100 px apart to 120 px apart multiply scale by
                // 1.2.
                if (prevSquish != 0) scale *= curSquish / prevSquish;
                float curRotateAngle = Vector2.angleBetween(delta, prevDelta);
                // Rotation is kept in radians and converted to degrees only when drawing.
                rotation -= curRotateAngle;
            }
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }
}
