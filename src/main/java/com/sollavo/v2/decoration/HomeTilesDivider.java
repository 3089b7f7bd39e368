package com.sollavo.v2.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bralevio.v2.rc.R;

/**
 * Spaces the home tiles evenly: half the spacing on each side of a tile, so neighbours sit a full
 * spacing apart. Rows that take every span (the hero) get no space.
 */
public class HomeTilesDivider extends RecyclerView.ItemDecoration {
    private final int mHalfSpacing;
    private final int mSpanCount;

    public HomeTilesDivider(Context context, int spanCount) {
        mHalfSpacing = context.getResources().getDimensionPixelSize(R.dimen.tile_spacing) / 2;
        mSpanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        if (params.getSpanSize() == mSpanCount) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(mHalfSpacing, mHalfSpacing, mHalfSpacing, mHalfSpacing);
        }
    }
}
