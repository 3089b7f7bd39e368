package com.sollavo.v2.view;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView that turns URLs, @mentions and #hashtags into links, unless formatting is suppressed.
 * Set the suppress flag before the text: it applies when the text is set.
 */
public class TwitterTextView extends TextView {
    private static final Pattern MENTION_PATTERN = Pattern.compile("(?<!\\w)@(\\w+)");
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("(?<!\\w)#(\\w+)");
    private static final String MENTION_URL = "https://twitter.com/";
    private static final String HASHTAG_URL = "https://twitter.com/hashtag/";

    private boolean mSuppressFormatting;

    public TwitterTextView(Context context) {
        super(context);
    }

    public TwitterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuppressFormatting(boolean suppressFormatting) {
        mSuppressFormatting = suppressFormatting;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (mSuppressFormatting || text == null) {
            super.setText(text == null ? null : text.toString(), type);
        } else {
            SpannableString spannable = new SpannableString(text);
            Linkify.addLinks(spannable, Linkify.WEB_URLS);
            addLinks(spannable, MENTION_PATTERN, MENTION_URL);
            addLinks(spannable, HASHTAG_PATTERN, HASHTAG_URL);
            super.setText(spannable, type);
        }
    }

    /**
     * Links each match that is not inside an earlier link, so a URL's own "#part" stays in the URL:
     * "@name" links to prefix + "name".
     */
    private static void addLinks(SpannableString spannable, Pattern pattern, String prefix) {
        Matcher matcher = pattern.matcher(spannable);
        while (matcher.find()) {
            if (spannable.getSpans(matcher.start(), matcher.end(), URLSpan.class).length == 0) {
                spannable.setSpan(new URLSpan(prefix + matcher.group(1)), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * A touch on a link opens it; any other touch goes on as usual, so a tap beside the links still
     * reaches the row that holds this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Layout layout = getLayout();
        if (getText() instanceof Spanned && layout != null) {
            int line = layout.getLineForVertical((int) event.getY() - getTotalPaddingTop() + getScrollY());
            int offset = layout.getOffsetForHorizontal(line, event.getX() - getTotalPaddingLeft() + getScrollX());
            ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
            if (links.length > 0) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    links[0].onClick(this);
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
