package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its measured width and the image ratio (width / height). For
 * example, a width of 320 px with the default 16:9 ratio gives a height of 180 px.
 */
public class RatioImageView extends ImageView {
    private static final float DEFAULT_RATIO = 16f / 9f;

    private float mImageRatio = DEFAULT_RATIO;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageRatio(float imageRatio) {
        if (mImageRatio != imageRatio) {
            mImageRatio = imageRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, Math.round(width / mImageRatio));
    }
}
