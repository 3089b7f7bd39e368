/*
 * Builds a horizontal row of equal-width items, one TextView for each action type, with the type's
 * word under its icon. setActions rebuilds the row in list order and records each view in mItems.
 * showItem and hideItem find views through mItems, and showItem appends a missing type. A tap
 * passes the item's type to the ActionBarListener set through setActionListener. The text colour
 * is applied to both the words and the icons.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavo.v2.common.ActionBarListener;
import com.bralevio.v2.rc.R;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A row of actions, one item (a word under an icon) for each type it is given. Taps go to the
 * ActionBarListener.
 */
public class KissActionBar extends LinearLayout {

    /**
     * Each type carries the string and drawable resources that addItem puts on its view.
     */
    public enum ActionBarItemType {
        GetInTouch(R.string.details_action_get_in_touch, R.drawable.ic_details_get_in_touch),
        Share(R.string.details_action_share, R.drawable.ic_details_share),
        Download(R.string.details_action_download, R.drawable.ic_details_download),
        Downloading(R.string.details_action_downloading, R.drawable.ic_details_downloading),
        Webcam(R.string.details_action_webcam, R.drawable.ic_details_webcam);

        private final int mTitleResId;
        private final int mIconResId;

        ActionBarItemType(int titleResId, int iconResId) {
            mTitleResId = titleResId;
            mIconResId = iconResId;
        }
    }

    /**
     * Maps each type to its view in the row; addItem fills it and setActions clears it.
     */
    private final Map<ActionBarItemType, TextView> mItems = new EnumMap<ActionBarItemType, TextView>(ActionBarItemType.class);
    /**
     * White until setTextColor is called.
     */
    private int mTextColor = Color.WHITE;
    private ActionBarListener mActionListener;

    public KissActionBar(Context context) {
        this(context, null);
    }

    public KissActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Recolours the existing items; items added later take mTextColor in addItem.
     */
    public void setTextColor(int color) {
        mTextColor = color;
        for (TextView item : mItems.values()) {
            colorItem(item);
        }
    }

    /**
     * The row is emptied and rebuilt, so items appear in the order of the list.
     */
    public void setActions(List<ActionBarItemType> actions) {
        removeAllViews();
        mItems.clear();
        for (ActionBarItemType type : actions) {
            addItem(type);
        }
    }

    public void setActionListener(ActionBarListener listener) {
        mActionListener = listener;
    }

    /**
     * Shows the item, adding it at the end of the row when the actions did not hold it.
     */
    public void showItem(ActionBarItemType type) {
        // When the type is absent it is created here, which makes it the last item in the row.
        TextView item = mItems.get(type);
        if (item == null) {
            item = addItem(type);
        }
        item.setVisibility(VISIBLE);
    }

    public void hideItem(ActionBarItemType type) {
        TextView item = mItems.get(type);
        // A type that was never added is ignored.
        if (item != null) {
            item.setVisibility(GONE);
        }
    }

    /**
     * Every item is laid out with width 0 and weight 1, so the row's width is split evenly among
     * all items, hidden ones excepted.
     */
    private TextView addItem(final ActionBarItemType type) {
        int padding = getResources().getDimensionPixelSize(R.dimen.details_action_item_padding);
        TextView item = new TextView(getContext());
        item.setText(type.mTitleResId);
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.details_action_item_text_size));
        item.setGravity(Gravity.CENTER);
        item.setPadding(padding, padding, padding, padding);
        item.setCompoundDrawablePadding(padding / 2);
        item.setCompoundDrawablesWithIntrinsicBounds(0, type.mIconResId, 0, 0);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before a listener is set do nothing.
                if (mActionListener != null) {
                    mActionListener.onActionTapped(type);
                }
            }
        });
        // Must follow setCompoundDrawablesWithIntrinsicBounds, because colorItem tints the top
        // drawable set there.
        colorItem(item);
        addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mItems.put(type, item);
        return item;
    }

    /**
     * Index 1 of getCompoundDrawables is the top drawable, where addItem puts the icon. mutate
     * gives this view its own drawable state, so tinting it leaves other users of the same
     * resource untouched.
     */
    private void colorItem(TextView item) {
        item.setTextColor(mTextColor);
        // The placeholder icons are white shapes: tinting gives them the text colour.
        item.getCompoundDrawables()[1].mutate().setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
    }
}
