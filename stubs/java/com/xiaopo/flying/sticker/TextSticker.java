// Stand-in for the StickerView library (com.xiaopo.flying.sticker): a sticker that shows text over
// an optional background drawable. The text is laid out with a StaticLayout inside the sticker's
// box (the drawable's size, or a default box), in the chosen typeface, alignment and colour or
// shader; resizeText() picks the largest text size that fits the box.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextSticker extends Sticker {
    private static final float DEFAULT_WIDTH_DP = 240f;
    private static final float DEFAULT_HEIGHT_DP = 120f;
    private static final float PADDING_DP = 8f;
    private static final float MIN_TEXT_SIZE_DP = 6f;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private String text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;

    public TextSticker(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(24f * density);
    }

    /**
     * The drawable's size when it has one, otherwise the default box.
     */
    @Override
    public int getWidth() {
        return drawable != null && drawable.getIntrinsicWidth() > 0
                ? drawable.getIntrinsicWidth() : Math.round(DEFAULT_WIDTH_DP * density);
    }

    @Override
    public int getHeight() {
        return drawable != null && drawable.getIntrinsicHeight() > 0
                ? drawable.getIntrinsicHeight() : Math.round(DEFAULT_HEIGHT_DP * density);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    /**
     * Paints the text with the shader (e.g. a gradient) instead of its colour; null clears it.
     */
    public void setShader(Shader shader) {
        textPaint.setShader(shader);
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    /**
     * Sets the largest text size at which the text fits the box inside the padding, without
     * breaking a word across lines.
     */
    public void resizeText() {
        float low = MIN_TEXT_SIZE_DP * density;
        float high = Math.max(low, getHeight() - 2 * padding());
        while (high - low > 0.5f) {
            float mid = (low + high) / 2f;
            textPaint.setTextSize(mid);
            if (fits()) {
                low = mid;
            } else {
                high = mid;
            }
        }
        textPaint.setTextSize(low);
    }

    private boolean fits() {
        int width = textWidth();
        for (String word : text.split("\\s+")) {
            if (textPaint.measureText(word) > width) {
                return false;
            }
        }
        return makeLayout().getHeight() <= getHeight() - 2 * padding();
    }

    private int padding() {
        return Math.round(PADDING_DP * density);
    }

    private int textWidth() {
        return Math.max(1, getWidth() - 2 * padding());
    }

    private StaticLayout makeLayout() {
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, textWidth())
                .setAlignment(alignment)
                .setIncludePad(false)
                .build();
    }

    /**
     * Draws the background drawable over the whole box and the text centred vertically in it.
     */
    @Override
    protected void drawContent(Canvas canvas) {
        if (drawable != null) {
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(canvas);
        }
        StaticLayout layout = makeLayout();
        canvas.save();
        canvas.translate(padding(), (getHeight() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }
}
