// Stand-in for the StickerView library (com.xiaopo.flying.sticker): an icon event that scales and
// rotates the selected sticker about its centre while the icon is dragged.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public class ZoomIconEvent implements StickerIconEvent {
    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
        stickerView.zoomAndRotateCurrentSticker(event);
    }

    /**
     * Empty in this stub, unlike the library, which tells the sticker operation listener that
     * zooming finished.
     */
    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
    }
}
