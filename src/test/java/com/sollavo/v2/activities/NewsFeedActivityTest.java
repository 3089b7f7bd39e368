/*
 * Opens the news feed for the main source and waits until its three posts are bound and laid out.
 * It then checks the first post's title, and that clicking the post starts the web screen with
 * that title and the story page's URL.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.testsupport.Await;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The news feed with the content server's posts. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedActivityTest {

    @Test
    public void listsThePostsAndAPostOpensTheWebScreen() {
        ContentServer.ensureStarted();
        Intent open = new Intent().putExtra("source", "main").putExtra("title", "News");
        NewsFeedActivity feed = Robolectric.buildActivity(NewsFeedActivity.class, open).setup().get();
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.newsFeedListView);
        // The wait covers a laid-out child as well as the count, so getChildAt(0) below finds a
        // row.
        Await.until(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 0);

        assertEquals("New studio opens", ((TextView) list.getChildAt(0).findViewById(R.id.feed_card_title)).getText().toString());
        list.getChildAt(0).performClick();

        Intent web = shadowOf(feed).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("New studio opens", web.getStringExtra(WebActivity.TITLE_KEY));
        // The expected URL joins server_url and pages/story.html with no separator of its own.
        assertEquals(feed.getString(R.string.server_url) + "pages/story.html", web.getStringExtra(WebActivity.URL_KEY));
    }
}
