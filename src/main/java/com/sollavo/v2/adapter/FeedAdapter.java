/*
 * Shows a list of PostModel items in a RecyclerView, with each row a FeedCardView that fills the
 * parent's width. setFeed replaces the list and redraws everything. onCreateViewHolder builds the
 * card through onCreateItemView, and onBindViewHolder gives the card the post at that position. A
 * tap on a card reaches the listener, if one is set, with the post and the row's current adapter
 * position.
 */
package com.sollavo.v2.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.clockbyte.admobadapter.RecyclerViewAdapterBase;
import com.sollavo.core.models.PostModel;
import com.sollavo.v2.view.FeedCardView;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerViewAdapterBase {
    private final List<PostModel> mDataSet = new ArrayList<>();
    private OnFeedItemClickListener mListener;

    public void setFeed(List<PostModel> feed) {
        mDataSet.clear();
        // The caller's list is copied into the adapter's own list, not kept, and a null feed
        // leaves the adapter empty.
        if (feed != null) mDataSet.addAll(feed);
        notifyDataSetChanged();
    }

    public void setOnFeedItemClickListener(OnFeedItemClickListener l) {
        mListener = l;
    }

    @Override
    public PostModel getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    protected View onCreateItemView(ViewGroup parent, int viewType) {
        FeedCardView feedCardView = new FeedCardView(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        feedCardView.setLayoutParams(params);
        return feedCardView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder((FeedCardView) onCreateItemView(parent, viewType));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PostModel details = getItem(position);
        ((FeedCardView) holder.itemView).setDetails(details);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


    public interface OnFeedItemClickListener {
        void onFeedItemClick(PostModel post, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(FeedCardView itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The position is read when the tap happens, not when the holder was made,
                        // so it follows any later change to the data.
                        int pos = getAdapterPosition();
                        mListener.onFeedItemClick(getItem(pos), pos);
                    }
                }
            });
        }
    }

}
