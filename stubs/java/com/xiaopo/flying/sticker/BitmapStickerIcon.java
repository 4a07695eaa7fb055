// Stand-in for the StickerView library (com.xiaopo.flying.sticker): an icon drawn at one corner of
// the selected sticker, running its StickerIconEvent when touched.
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class BitmapStickerIcon {
    // The gravity is the index of the corner in Sticker.getMappedCorners().
    public static final int LEFT_TOP = 0;
    public static final int RIGHT_TOP = 1;
    public static final int RIGHT_BOTOM = 3;

    private final Drawable drawable;
    private final int gravity;
    private StickerIconEvent iconEvent;

    public BitmapStickerIcon(Drawable drawable, int gravity) {
        this.drawable = drawable;
        this.gravity = gravity;
    }

    public int getGravity() {
        return gravity;
    }

    public StickerIconEvent getIconEvent() {
        return iconEvent;
    }

    public void setIconEvent(StickerIconEvent iconEvent) {
        this.iconEvent = iconEvent;
    }

    /**
     * Draws the icon as a filled circle of the given radius centred on (x, y), with the drawable
     * inside it.
     */
    void draw(Canvas canvas, float x, float y, float radius, Paint backgroundPaint) {
        canvas.drawCircle(x, y, radius, backgroundPaint);
        int half = (int) (radius * 0.7f);
        drawable.setBounds((int) x - half, (int) y - half, (int) x + half, (int) y + half);
        drawable.draw(canvas);
    }
}
