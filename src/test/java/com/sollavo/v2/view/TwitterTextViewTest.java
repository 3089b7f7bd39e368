/*
 * Robolectric test of how TwitterTextView links a tweet: it sets text holding a mention, a
 * hashtag, a URL with a fragment and a mail address, reads each URLSpan back as "covered text ->
 * URL", and checks that suppressed formatting leaves no links.
 */
package com.sollavo.v2.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterTextViewTest {

    private static String[] links(TwitterTextView view) {
        CharSequence text = view.getText();
        // Plain, unspanned text means nothing was linked, so it counts as zero links.
        if (!(text instanceof Spanned)) return new String[0];
        URLSpan[] spans = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
        String[] urls = new String[spans.length];
        for (int i = 0; i < spans.length; i++) {
            // Each entry pairs the span's covered text with its target, so the test checks both
            // what was linked and where it points; the array comparison depends on the order
            // getSpans gives.
            urls[i] = text.subSequence(((Spanned) text).getSpanStart(spans[i]), ((Spanned) text).getSpanEnd(spans[i]))
                    + " -> " + spans[i].getURL();
        }
        return urls;
    }

    @Test
    public void linksMentionsHashtagsAndUrlsUnlessSuppressed() {
        TwitterTextView view = new TwitterTextView(RuntimeEnvironment.getApplication());
        // A URL's "#part" stays in the URL and a mail address holds no mention.
        String tweet = "Live with @mira_lund #studio at https://example.org/live#now, mail hi@example.org";
        view.setText(tweet);
        // Mentions go to twitter.com/NAME and hashtags to twitter.com/hashtag/TAG; "#now" and
        // "@example" in the mail address get no span of their own.
        assertArrayEquals(new String[]{
                "https://example.org/live#now -> https://example.org/live#now",
                "@mira_lund -> https://twitter.com/mira_lund",
                "#studio -> https://twitter.com/hashtag/studio"}, links(view));

        view.setSuppressFormatting(true);
        view.setText(tweet);
        assertEquals(0, links(view).length);
    }
}
