// Stand-in for the StickerView library (com.xiaopo.flying.sticker): a FrameLayout that draws its
// children, then its stickers, then (unless locked) a border and the corner icons of the selected
// sticker. A touch selects the topmost sticker under the finger and drags it, or works the
// touched icon of the selected sticker (delete, zoom/rotate, flip).
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends FrameLayout {
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ICON = 2;

    private final List<Sticker> stickers = new ArrayList<>();
    private final List<BitmapStickerIcon> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix downMatrix = new Matrix();
    private final float iconRadius;
    private Sticker currentSticker;
    private BitmapStickerIcon currentIcon;
    private boolean locked;
    private boolean constrained;
    private int mode = MODE_NONE;
    private float downX;
    private float downY;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        iconRadius = 14f * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.5f * density);
        borderPaint.setColor(Color.GRAY);
        iconPaint.setColor(0x99000000);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (locked || currentSticker == null) {
            return;
        }
        float[] c = currentSticker.getMappedCorners();
        canvas.drawLine(c[0], c[1], c[2], c[3], borderPaint);
        canvas.drawLine(c[2], c[3], c[6], c[7], borderPaint);
        canvas.drawLine(c[6], c[7], c[4], c[5], borderPaint);
        canvas.drawLine(c[4], c[5], c[0], c[1], borderPaint);
        for (BitmapStickerIcon icon : icons) {
            int i = icon.getGravity() * 2;
            icon.draw(canvas, c[i], c[i + 1], iconRadius, iconPaint);
        }
    }

    /**
     * Takes a touch that starts on a sticker or an icon away from the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!locked && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return findIcon(event.getX(), event.getY()) != null
                    || findSticker(event.getX(), event.getY()) != null;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return super.onTouchEvent(event);
        }
        // Only one finger is handled; the library also zooms and rotates the sticker with a second
        // finger.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onActionDown(event);
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    Matrix matrix = currentSticker.getMatrix();
                    matrix.set(downMatrix);
                    matrix.postTranslate(event.getX() - downX, event.getY() - downY);
                    if (constrained) {
                        constrain(currentSticker);
                    }
                    invalidate();
                } else if (mode == MODE_ICON) {
                    currentIcon.getIconEvent().onActionMove(this, event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mode == MODE_ICON) {
                    currentIcon.getIconEvent().onActionUp(this, event);
                }
                mode = MODE_NONE;
                currentIcon = null;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                currentIcon = null;
                break;
        }
        return true;
    }

    /**
     * An icon of the selected sticker wins over the stickers; a touch on nothing clears the
     * selection and is not consumed.
     */
    private boolean onActionDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        currentIcon = findIcon(downX, downY);
        if (currentIcon != null) {
            mode = MODE_ICON;
            downMatrix.set(currentSticker.getMatrix());
            currentIcon.getIconEvent().onActionDown(this, event);
            invalidate();
            return true;
        }
        currentSticker = findSticker(downX, downY);
        invalidate();
        if (currentSticker == null) {
            mode = MODE_NONE;
            return false;
        }
        mode = MODE_DRAG;
        downMatrix.set(currentSticker.getMatrix());
        return true;
    }

    private BitmapStickerIcon findIcon(float x, float y) {
        if (currentSticker == null) {
            return null;
        }
        float[] c = currentSticker.getMappedCorners();
        for (BitmapStickerIcon icon : icons) {
            int i = icon.getGravity() * 2;
            if (Math.hypot(x - c[i], y - c[i + 1]) <= iconRadius) {
                return icon;
            }
        }
        return null;
    }

    private Sticker findSticker(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    /**
     * Moves the sticker back so that its centre lies inside the view.
     */
    private void constrain(Sticker sticker) {
        PointF center = sticker.getMappedCenter();
        float x = Math.min(Math.max(center.x, 0f), getWidth());
        float y = Math.min(Math.max(center.y, 0f), getHeight());
        sticker.getMatrix().postTranslate(x - center.x, y - center.y);
    }

    /**
     * Adds the sticker centred in the view (scaled down to fit when larger than it) and selects it.
     * Before the view has a size, the placing waits for the next layout pass.
     */
    public void addSticker(final Sticker sticker) {
        stickers.add(sticker);
        currentSticker = sticker;
        if (getWidth() > 0 && getHeight() > 0) {
            placeInCenter(sticker);
        } else {
            post(() -> placeInCenter(sticker));
        }
        invalidate();
    }

    private void placeInCenter(Sticker sticker) {
        float scale = Math.min(1f, Math.min((float) getWidth() / sticker.getWidth(),
                (float) getHeight() / sticker.getHeight()));
        Matrix matrix = sticker.getMatrix();
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2f,
                (getHeight() - sticker.getHeight() * scale) / 2f);
        invalidate();
    }

    /**
     * Puts the sticker in place of the selected one, keeping its position, size and flip.
     */
    public boolean replace(Sticker sticker) {
        int index = stickers.indexOf(currentSticker);
        if (index < 0) {
            return false;
        }
        if (sticker != currentSticker) {
            sticker.setMatrix(currentSticker.getMatrix());
            sticker.setFlippedHorizontally(currentSticker.isFlippedHorizontally());
            stickers.set(index, sticker);
            currentSticker = sticker;
        }
        invalidate();
        return true;
    }

    public boolean remove(Sticker sticker) {
        boolean removed = stickers.remove(sticker);
        if (sticker == currentSticker) {
            currentSticker = null;
        }
        invalidate();
        return removed;
    }

    public boolean removeCurrentSticker() {
        return remove(currentSticker);
    }

    /**
     * Scales and rotates the selected sticker about its centre, as the finger moved from where
     * it went down to the event's point.
     */
    public void zoomAndRotateCurrentSticker(MotionEvent event) {
        if (currentSticker == null) {
            return;
        }
        Matrix matrix = currentSticker.getMatrix();
        matrix.set(downMatrix);
        PointF center = currentSticker.getMappedCenter();
        double startDistance = Math.hypot(downX - center.x, downY - center.y);
        double distance = Math.hypot(event.getX() - center.x, event.getY() - center.y);
        double startAngle = Math.atan2(downY - center.y, downX - center.x);
        double angle = Math.atan2(event.getY() - center.y, event.getX() - center.x);
        if (startDistance > 0 && distance > 0) {
            float scale = (float) (distance / startDistance);
            matrix.postScale(scale, scale, center.x, center.y);
        }
        matrix.postRotate((float) Math.toDegrees(angle - startAngle), center.x, center.y);
        invalidate();
    }

    /**
     * Flips horizontally only, unlike the library's flipCurrentSticker, which takes a direction
     * and can also flip vertically.
     */
    public void flipCurrentSticker() {
        if (currentSticker == null) {
            return;
        }
        currentSticker.setFlippedHorizontally(!currentSticker.isFlippedHorizontally());
        invalidate();
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    public void setIcons(List<BitmapStickerIcon> icons) {
        this.icons.clear();
        this.icons.addAll(icons);
        invalidate();
    }

    /**
     * A locked view neither selects nor moves stickers and draws no border or icons; the selection
     * is kept for when it is unlocked.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }

    /**
     * Returns nothing, unlike the library's setConstrained and setLocked, which return the view
     * for chaining.
     */
    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }
}
