/*
 * Inflates the card layout once and fills it per post through setDetails. The title and subtitle
 * are hidden when empty. The image is hidden when there is no URL; otherwise it is sized by the
 * post's ratio and loaded by Picasso, with the station logo shown until it arrives.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Picasso;

/**
 * A news feed card for one post: its image at the post's ratio, title and subtitle. Parts the post
 * does not have are hidden.
 */
public class FeedCardView extends FrameLayout {
    /**
     * Passed to getImageRatio as the default ratio for a post.
     */
    private static final float DEFAULT_IMAGE_RATIO = 16f / 9f;

    private RatioImageView mIvImage;
    private TextView mTvTitle;
    private TwitterTextView mTvSubtitle;

    public FeedCardView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_feed_card, this, true);
        mIvImage = (RatioImageView) findViewById(R.id.feed_card_image);
        mTvTitle = (TextView) findViewById(R.id.feed_card_title);
        mTvSubtitle = (TwitterTextView) findViewById(R.id.feed_card_subtitle);
    }

    public void setDetails(PostModel post) {
        setText(mTvTitle, post.getTitle());
        setText(mTvSubtitle, post.getSubtitle());

        // An empty or null URL hides the image and skips the Picasso load entirely.
        if (TextUtils.isEmpty(post.getImageUrl())) {
            mIvImage.setVisibility(GONE);
        } else {
            mIvImage.setVisibility(VISIBLE);
            // RatioImageView derives its height from this ratio and its width.
            mIvImage.setImageRatio((float) post.getImageRatio(DEFAULT_IMAGE_RATIO));
            Picasso.with(getContext()).load(post.getImageUrl())
                    .placeholder(SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId())
                    .into(mIvImage);
        }
    }

    /**
     * Empty or null text collapses the view, so it takes no space in the card.
     */
    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
