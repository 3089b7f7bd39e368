/*
 * Draws a fixed-height line of DIVIDER_COLOR under every visible row. getItemOffsets reserves that
 * many pixels below each child, and onDraw fills exactly that gap, inset by the list's left and
 * right padding.
 */
package com.sollavo.v2.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A line of the given height in pixels below every row.
 */
public class ListDivider extends RecyclerView.ItemDecoration {
    private static final int DIVIDER_COLOR = 0x1F000000;

    private final int mHeight;
    private final Paint mPaint = new Paint();

    public ListDivider(int height) {
        mHeight = height;
        mPaint.setColor(DIVIDER_COLOR);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Without this offset the next row would sit on top of the line drawn in onDraw.
        outRect.set(0, 0, 0, mHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Spans from the child's bottom edge down mHeight pixels. For a height of 2 under a
            // row ending at y=300, it covers y 300 to 302.
            c.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(),
                    child.getBottom() + mHeight, mPaint);
        }
    }
}
