package com.clockbyte.admobadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad library's RecyclerViewAdapterBase (not the real library; there is no ad
 * service here). A RecyclerView adapter whose view holders wrap the views made by onCreateItemView.
 */
public abstract class RecyclerViewAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(onCreateItemView(parent, viewType)) {
        };
    }

    protected abstract View onCreateItemView(ViewGroup parent, int viewType);

    public abstract Object getItem(int position);
}
