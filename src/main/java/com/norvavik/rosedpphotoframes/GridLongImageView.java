package com.norvavik.rosedpphotoframes;

import android.content.Context;
import android.util.AttributeSet;

public class GridLongImageView extends androidx.appcompat.widget.AppCompatImageView {

    int screenWidth;
    public GridLongImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sizes the cell from the width stored in AppConstants.screenWidth, falling back to the
     * measured width when that is not yet set.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        try{
            screenWidth = AppConstants.screenWidth;         }
        catch (Exception e) {e.printStackTrace();}
        if ( screenWidth > 0)
        {
            // Width is a fifth of that value but height uses a sixth, e.g. 1080 gives 216 wide and
            // 180 times aspectRatio tall.
            setMeasuredDimension(screenWidth/5, (int)((double)(screenWidth/6) * AppConstants.aspectRatio));
        }
        else
        {
            // Before a width is known the view keeps its measured width and derives height from
            // aspectRatio.
            setMeasuredDimension(getMeasuredWidth(), (int) ((double) getMeasuredWidth() * AppConstants.aspectRatio));
        }
    }

}
