/*
 * Shows a hero card with a title, an optional subtitle, an image and a like control, filled from a
 * show, song or post. Each model setter goes through setTitle, setSubtitle and setImage, then
 * gives the model to the LikeView. setImage loads through Picasso with this view as the callback.
 * onSuccess then sets the final scale type and, when setBlurBackground turned blurring on, puts a
 * blurred copy of the loaded bitmap behind the image. Child views are looked up only outside the
 * layout editor.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class HeroView extends FrameLayout implements Callback {
    private TextView mTvTitle, mTvSubtitle;
    private RatioImageView mIvImage;
    private ImageUtils mImageUtils;
    private String mImageUrl;
    private boolean mBlurBackground;
    private LikeView mLikeView;

    public HeroView(Context context) {
        this(context, null);
    }

    public HeroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {

        // Right-to-left locales inflate their own layout.
        int layoutResId = LocaleUtils.getInstance().isRtlLocale()? R.layout.view_hero_rtl : R.layout.view_hero;

        LayoutInflater.from(context).inflate(layoutResId, this, true);
        // In the layout editor the child fields stay null, so the setters must not be called
        // there.
        if (!isInEditMode()) {
            mTvTitle = (TextView) findViewById(R.id.hero_title);
            mTvSubtitle = (TextView) findViewById(R.id.hero_subtitle);
            mLikeView = (LikeView) findViewById(R.id.hero_like_view);
            mIvImage = (RatioImageView) findViewById(R.id.hero_img);
            mImageUtils = new ImageUtils(context);
            ViewCompat.setTransitionName(this, "hero");
        }
    }

    public RatioImageView getImageView() {
        return mIvImage;
    }

    public void setBlurBackground(boolean blurBackground) {
        mBlurBackground = blurBackground;
    }

    public void setShow(ShowModel show) {
        setTitle(show.getName());
        setSubtitle(show.getDescription());
        setImage(show.getImageUrl());
        mLikeView.setShow(show);
    }

    public void setSong(SongModel song) {
        setTitle(song.getTitle());
        setSubtitle(song.getArtist());
        setImage(song.getImageUrl());
        mLikeView.setSong(song);
    }

    public void setPost(PostModel post) {
        setTitle(post.getTitle());
        setSubtitle(post.getSubtitle());
        mIvImage.setImageRatio((float) post.getImageRatio(16f / 9f));
        setImage(post.getImageUrl());
        mLikeView.setSong(post.getSong());
    }

    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }

    public void setTitleIcon(int iconResId) {
        mTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconResId, 0);
        // The subtitle's right padding is set to the title's right compound padding, which now
        // includes the icon, so both texts end at the same edge.
        int padding = mTvTitle.getCompoundPaddingRight();
        mTvSubtitle.setPadding(mTvSubtitle.getPaddingLeft(), mTvSubtitle.getPaddingTop(),
                padding, mTvSubtitle.getPaddingBottom());
    }

    public void setSubtitle(CharSequence subtitle) {
        // A null or empty subtitle hides the view and leaves its old text in place.
        if (!TextUtils.isEmpty(subtitle)) {
            mTvSubtitle.setText(subtitle);
            mTvSubtitle.setVisibility(VISIBLE);
        } else {
            mTvSubtitle.setVisibility(GONE);
        }
    }

    public void setImage(String imageUrl) {
        // A URL equal to the last one requested is not loaded again; while no URL is stored, every
        // call loads.
        if (TextUtils.isEmpty(mImageUrl) || !mImageUrl.equals(imageUrl)) {
            mIvImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mImageUrl = imageUrl;
            Picasso picasso = Picasso.with(getContext());

            int placeHolder = SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId();
            // The station logo serves as both placeholder and error image, and onError adds
            // nothing to that.
            RequestCreator creator = picasso.load(imageUrl)
                    .placeholder(placeHolder)
                    .error(placeHolder);

            creator.into(mIvImage, this);
        }
    }

    @Override
    public void onSuccess() {
        mIvImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (mBlurBackground) {
            // The drawable is cast to BitmapDrawable; its blurred copy becomes the background
            // behind the fitted image.
            Bitmap bmp = ((BitmapDrawable) mIvImage.getDrawable()).getBitmap();
            if (bmp != null) {
                bmp = mImageUtils.getBlurredBackground(bmp, 160, 90);
                ImageUtils.setBackground(mIvImage, bmp);
            }
        }
    }

    @Override
    public void onError() {

    }
}
