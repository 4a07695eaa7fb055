// Stand-in for the StickerView library (com.xiaopo.flying.sticker): an icon event that mirrors
// the selected sticker horizontally when the icon is released.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public class FlipHorizontallyEvent implements StickerIconEvent {
    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        stickerView.flipCurrentSticker();
    }
}
