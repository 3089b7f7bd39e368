/*
 * Drives a home screen list made of an optional hero row followed by one row per tile.
 * getItemViewType decides, for position 0, whether a hero is present and whether it shows the
 * playing song or the current show. It bases this on the hero type, song and show held by the
 * adapter. getItemCount and getTilePosition both depend on that answer, so changing any of the
 * three can shift every tile's adapter position by one. The setters redraw the whole list with
 * notifyDataSetChanged. Holders bind from the adapter's state at their current adapter position
 * and report taps to a single listener.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.TwitterTextView;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_SHOW = 0;
    private static final int TYPE_SONG = 1;
    private static final int TYPE_FEED = 2;
    private static final float TILE_IMG_RATIO = 1f;
    private static final String TAG = HomeAdapter.class.getSimpleName();

    private final List<TileModel> mTiles = new ArrayList<>();
    private SongModel mPlayingSong;
    private ShowModel mCurrentShow;

    private FeedModel.HeroType mHeroType;

    private OnItemClickListener mListener;
    public HomeAdapter(Context context) {
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mListener = l;
    }

    public void setCurrentShow(ShowModel show) {
        Log.d(TAG, "setting current show");

        // With the SONG hero type and a song playing the show is only stored, without a redraw.
        // getItemViewType falls back to it when no song is playing.
        boolean isSame = show.equals(mCurrentShow);
        // show must not be null, since equals is called on it; an equal show is not stored again.
        if (!isSame) {
            mCurrentShow = show;
        }
        if (mHeroType != FeedModel.HeroType.SONG || mPlayingSong == null) {
            if (!isSame) {
                Log.d(TAG, "current show is set");
                notifyDataSetChanged();
            }
        }
    }

    public void setPlayingSong(SongModel song) {
        Log.d(TAG, "setting current song");

        // While no song is stored, any call counts as a change, including one passing null.
        boolean isSame = mPlayingSong != null && mPlayingSong.equals(song);
        if (!isSame) {
            mPlayingSong = song;
        }
        // A redraw happens only when no hero type is set or the type is SONG; with SHOW or IMAGE
        // the song is stored but not shown.
        if (mHeroType == null || mHeroType == FeedModel.HeroType.SONG) {
            if (!isSame) {
                Log.d(TAG, "current song is set");
                notifyDataSetChanged();
            }
        }
    }

    public void setHeroType(FeedModel.HeroType heroType) {
        // Besides redrawing on a real change, this also redraws on any call made while no type is
        // set, even one passing null.
        if (mHeroType == null || mHeroType != heroType) {
            mHeroType = heroType;
            notifyDataSetChanged();
        }
    }

    public void setFeed(List<TileModel> tiles) {
        mTiles.clear();
        if (tiles != null) mTiles.addAll(tiles);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Song and show heroes share HeroView; only TYPE_FEED gets the inflated tile layout.
        if (viewType != TYPE_FEED) {
            HeroView heroView = new HeroView(parent.getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            heroView.setLayoutParams(params);
            holder = new HeroViewHolder(heroView);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_tile, parent, false);
            holder = new TileViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_FEED) {
            ((TileViewHolder) holder).bindTile();
        } else {
            ((HeroViewHolder) holder).bindHero();
        }
    }

    @Override
    public int getItemCount() {
        // Example: with hero type SONG, no song playing but a current show, getItemViewType(0) is
        // TYPE_SHOW, so 5 tiles give 6 rows; with no hero type they give 5 rows.
        int count = mTiles.size() + (getItemViewType(0) != TYPE_FEED ? 1 : 0);
        return count;
    }

    // Maps an adapter position to a tile index, skipping the hero row when one is shown
    private int getTilePosition(int position) {
        // Example: with a hero row, adapter position 3 is tile 2, and position 0 maps to -1.
        return getItemViewType(0) != TYPE_FEED ? position - 1 : position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be a hero. SHOW and IMAGE need a current show, and SONG prefers the
        // playing song and falls back to the show. Any other hero type, or none, leaves position 0
        // as a tile.
        if (position == 0 && mHeroType != null) {
            switch (mHeroType) {
                case SHOW:
                case IMAGE:
                    if (mCurrentShow != null) return TYPE_SHOW;
                    break;
                case SONG:
                    if (mPlayingSong != null) return TYPE_SONG;
                    else if (mCurrentShow != null) return TYPE_SHOW;
                    break;
            }
        }
        return TYPE_FEED;
    }

    public boolean isHeader(int position) {
        boolean isHeader = false;

        // Goes through the same cases as getItemViewType, so it is true exactly when that method
        // gives a hero type for the position; change the two together.
        if (position == 0 && mHeroType != null) {
            switch (mHeroType) {
                case SHOW:
                case IMAGE:
                    isHeader = (mCurrentShow != null);
                    break;
                case SONG:
                    isHeader = (mPlayingSong != null) || (mCurrentShow != null);
                    break;
            }
        }
        return isHeader;
    }

    public interface OnItemClickListener {
        void onTileClick(TileModel tile, int position, View starterView);
        void onHeroClick(ShowModel show, View starterView);
    }

    public class HeroViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        HeroView heroView;

        public HeroViewHolder(View itemView)
        {
            super(itemView);

            heroView = (HeroView) itemView;
            // Every hero built by this adapter blurs its background once its image loads.
            heroView.setBlurBackground(true);
            heroView.setOnClickListener(this);
        }

        public void bindHero() {
            // The choice follows the view type recorded for this holder, not the current hero
            // type.
            switch (getItemViewType()) {
                case TYPE_SONG:
                    heroView.setSong(mPlayingSong);
                    break;
                case TYPE_SHOW:
                    heroView.setShow(mCurrentShow);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Taps are passed on only for hero type SHOW, and only while position 0 still resolves
            // to a show; taps on IMAGE or song heroes are ignored.
            if (mListener != null && mHeroType == FeedModel.HeroType.SHOW) {
                if (HomeAdapter.this.getItemViewType(getAdapterPosition()) == TYPE_SHOW) {
                    mListener.onHeroClick(mCurrentShow, heroView);
                }
            }
        }
    }

    public class TileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvTitle;
        TwitterTextView tvSubtitle;
        ImageView ivImage;

        public TileViewHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.home_tile_title);
            if (LocaleUtils.getInstance().isRtlLocale())
                tvTitle.setGravity(Gravity.RIGHT);
            tvSubtitle = (TwitterTextView) itemView.findViewById(R.id.home_tile_subtitle);
            ivImage = (ImageView) itemView.findViewById(R.id.home_tile_image);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                int position = getTilePosition(getAdapterPosition());
                // RecyclerView.NO_POSITION (-1) maps to -1 or -2 here, so this check keeps it from
                // indexing mTiles.
                if (position >= 0) {
                    mListener.onTileClick(mTiles.get(position), position, itemView);
                }
            }
        }

        public void bindTile() {
            // The tile comes from the holder's own adapter position, moved past the hero row.
            TileModel tile = mTiles.get(getTilePosition(getAdapterPosition()));

            tvTitle.setText(tile.getTileTitle(tvTitle.getContext()));
            @DrawableRes int drResId = getDrawableResId(tile.getType());

            // In right-to-left locales the type icon goes to the right of the title, matching the
            // right gravity set in the constructor.
            if(LocaleUtils.getInstance().isRtlLocale())
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(0,0,drResId,0);
            else
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(drResId,0,0,0);

            // Subtitle formatting stays on only for TWITTER tiles.
            tvSubtitle.setSuppressFormatting(tile.getType() != TileModel.Type.TWITTER);
            // STREAM tiles show their title as subtitle text; every other type shows the tile
            // subtitle.
            if (tile.getType() == TileModel.Type.STREAM) {
                tvSubtitle.setText(tile.getTitle());
            } else {
                tvSubtitle.setText(tile.getTileSubtitle());
            }

            setImage(tile);
        }

        @DrawableRes
        private int getDrawableResId(TileModel.Type type) {
            int resId;
            // LISTEN_AGAIN and STREAM share the listen icon, and any type not listed gets the
            // article icon.
            switch (type) {
                case FACEBOOK:
                    resId = R.drawable.ic_tile_facebook;
                    break;
                case TWITTER:
                    resId = R.drawable.ic_tile_twitter;
                    break;
                case INSTAGRAM:
                    resId = R.drawable.ic_tile_instagram;
                    break;
                case VIDEO:
                    resId = R.drawable.ic_tile_video;
                    break;
                case PODCAST:
                    resId = R.drawable.ic_tile_podcast;
                    break;
                case LISTEN_AGAIN:
                case STREAM:
                    resId = R.drawable.ic_tile_listen;
                    break;
                default:
                    resId = R.drawable.ic_tile_article;
                    break;
            }
            return resId;
        }

        public void setImage(TileModel tile) {
            String imageUrl = tile.getThumbnailUrlOrDefault();
            // An image is requested only when the URL is non-empty and both thumbnail sizes are
            // non-zero; otherwise the image view is hidden. The station logo shows as placeholder
            // at CENTER_INSIDE until onSuccess switches to FIT_CENTER.
            if (!TextUtils.isEmpty(imageUrl) && tile.getThumbnailWidth() != 0 && tile.getThumbnailHeight() != 0) {
                ivImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                Picasso picasso = Picasso.with(itemView.getContext());
                RequestCreator creator = picasso.load(imageUrl).placeholder(SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId());
                requestImage(creator);
            } else {
                ivImage.setVisibility(View.GONE);
            }
        }

        private void requestImage(RequestCreator creator) {
            // The view must be made visible again because a reused holder may have been hidden by
            // an earlier tile with no image or a failed load.
            ivImage.setVisibility(View.VISIBLE);
            creator.into(ivImage, new Callback() {
                @Override
                public void onSuccess() {
                    ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                @Override
                public void onError() {
                    ivImage.setVisibility(View.GONE);
                }
            });
        }
    }
}
