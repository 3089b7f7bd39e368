package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.bralevio.v2.rc.R;

/**
 * A like toggle for the show or song in the hero. A tap flips the liked state; it is kept while the
 * same show or song is set again and cleared for another one. Without a show or song it is hidden.
 */
public class LikeView extends ImageView implements View.OnClickListener {
    private Model mModel;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.like);
        setOnClickListener(this);
    }

    public void setShow(ShowModel show) {
        setModel(show);
    }

    public void setSong(SongModel song) {
        setModel(song);
    }

    private void setModel(Model model) {
        if (model == null || !model.equals(mModel)) {
            setSelected(false);
        }
        mModel = model;
        setVisibility(model == null ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        setSelected(!isSelected());
    }
}
