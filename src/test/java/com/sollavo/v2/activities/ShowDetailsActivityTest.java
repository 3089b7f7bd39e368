/*
 * Tests the show details screen with shows loaded from the content server. Setup waits until the
 * client features, the current show and the main schedule are stored, then keeps the schedule's
 * shows. Tests pick a show by tense or derive a past one from a server show, open the screen with
 * it and an autoplay flag, then read the action bar's visible words and colours. The download
 * tests follow ShowsDownloadManager's status for the show, check the bar at each status broadcast,
 * and inspect the app's shows directory.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.testsupport.Await;
import com.sollavo.testsupport.StartedServices;
import com.sollavo.v2.view.KissActionBar;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Show details of the content server's shows: summary, actions by tense, autoplay, share and download. */
@RunWith(RobolectricTestRunner.class)
public class ShowDetailsActivityTest {
    private Application mApp;
    private List<ShowModel> mShows;

    @Before
    public void loadData() {
        ContentServer.ensureStarted();
        mApp = RuntimeEnvironment.getApplication();
        SollavoDataStore store = SollavoDataStore.getInstance();
        // The current show serves as the live case in the tense test, and the main schedule fills
        // mShows.
        Await.until(() -> store.getClientFeatures(false) != null && store.getCurrentShow() != null
                && store.getShows(false, "main") != null);
        mShows = store.getShows(false, "main").getAllShows();
    }

    /** A server show (one with a contact) moved to yesterday, with the given stream. */
    private ShowModel pastShow(String stream) throws Exception {
        // Only shows with a contact are taken, so the past show always offers Get in touch.
        ShowModel model = mShows.stream().filter(s -> s.getGetInTouch() != null).findFirst().get();
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
        // Copies the show's JSON and moves it to a slot from 27 to 25 hours ago, so it is past
        // whatever the time of day. For example, at 10:00 it ran from 07:00 to 09:00 the day
        // before; the id past sets it apart from the server's copy.
        JSONObject json = new JSONObject(model.getJSONObject().toString())
                .put("id", "past").put("startTime", OffsetDateTime.now().minusHours(27).format(iso))
                .put("endTime", OffsetDateTime.now().minusHours(25).format(iso));
        // A null stream keeps the copied show's own stream.
        return new ShowModel(stream == null ? json : json.put("stream", stream));
    }

    private ShowModel showOfTense(DateHelper.Tense tense) {
        // Throws NoSuchElementException if the schedule holds no show of that tense.
        return mShows.stream().filter(s -> s.getTense() == tense).findFirst().get();
    }

    private ShowDetailsActivity open(ShowModel show, boolean autoPlay) {
        Intent intent = new Intent(mApp, ShowDetailsActivity.class)
                .putExtra(ShowDetailsActivity.SHOW_MODEL_KEY, show).putExtra(ShowDetailsActivity.AUTOPLAY, autoPlay);
        return Robolectric.buildActivity(ShowDetailsActivity.class, intent).setup().get();
    }

    /** The visible items' words; each must be in the colour. */
    private List<String> actions(ShowDetailsActivity details, int colorId) {
        KissActionBar bar = (KissActionBar) details.findViewById(R.id.showDetailsActionBar);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView item = (TextView) bar.getChildAt(i);
            if (item.getVisibility() == View.VISIBLE) {
                words.add(item.getText().toString());
                // The colour is asserted for each visible item, so a wrong colour fails here
                // rather than in the caller's comparison of words.
                assertEquals(mApp.getResources().getColor(colorId), item.getCurrentTextColor());
            }
        }
        return words;
    }

    private TextView item(ShowDetailsActivity details, String word) {
        KissActionBar bar = (KissActionBar) details.findViewById(R.id.showDetailsActionBar);
        ArrayList<View> found = new ArrayList<>();
        // Searches the bar's visible items for text containing the word, ignoring case, so
        // Download also matches Downloading. found.get(0) throws if nothing matches.
        bar.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    @Test
    public void eachTenseShowsItsSummaryAndActionsInItsColour() throws Exception {
        ShowModel past = pastShow(null);
        ShowDetailsActivity details = open(past, false);
        assertEquals(past.getSummary(), ((TextView) details.findViewById(R.id.showSummary)).getText().toString());
        // A past show with a contact offers Get in touch, Share and Download, all in green.
        assertEquals(List.of("Get in touch", "Share", "Download"), actions(details, R.color.green));

        // The show on air (the server's current show) offers the station's webcam, not a download.
        ShowModel live = SollavoDataStore.getInstance().getCurrentShow();
        // The live show's list depends on whether the server gave it a contact; with one, it is
        // Get in touch, Share and Webcam.
        List<String> expected = new ArrayList<>(live.getGetInTouch() != null ? List.of("Get in touch") : List.of());
        expected.addAll(List.of("Share", "Webcam"));
        assertEquals(expected, actions(open(live, false), R.color.green));

        ShowModel future = showOfTense(DateHelper.Tense.FUTURE);
        details = open(future, false);
        assertEquals(future.getSummary(), ((TextView) details.findViewById(R.id.showSummary)).getText().toString());
        // A future show offers only Share, in purple.
        assertEquals(List.of("Share"), actions(details, R.color.purple));

        item(open(live, false), "Webcam").performClick();
        Intent web = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // Checked against the extras' text, so only the webcam image path has to appear in some
        // extra.
        assertTrue(web.getExtras().toString().contains("/images/webcam.png"));
    }

    @Test
    public void autoplayPlaysAPastShowOnDemandAndTheLiveStreamForAnOngoingOne() throws Exception {
        ShowModel past = pastShow(null);
        open(past, true);
        // A past show plays its own stream on demand and becomes the played show.
        assertEquals(past.getStreamUrl(), StartedServices.last(mApp, PlaybackService.ACTION_PLAY).getStringExtra(PlaybackService.STREAM_URL_KEY));
        assertEquals(past, PlaybackDataStore.getInstance().getPlayedShow());

        ShowModel ongoing = showOfTense(DateHelper.Tense.ONGOING);
        open(ongoing, true);
        // An ongoing show plays the live stream rather than its own.
        assertTrue(StartedServices.last(mApp, PlaybackService.ACTION_PLAY).getStringExtra(PlaybackService.STREAM_URL_KEY).endsWith("/audio/live.aac"));
    }

    @Test
    public void shareSendsTheShowAndDownloadFetchesItsStreamWhileTheItemFollows() throws Exception {
        ShowModel past = pastShow(null);
        ShowDetailsActivity details = open(past, false);
        item(details, "Share").performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the show's name, a newline, then its stream URL.
        assertEquals(past.getName() + "\n" + past.getStreamUrl(), send.getStringExtra(Intent.EXTRA_TEXT));

        // The screen's receiver came first, so each status broadcast finds the items it set.
        List<List<String>> seen = new ArrayList<>();
        // Records the bar's visible words at each status broadcast; actions also asserts the green
        // colour each time.
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(actions(details, R.color.green));
            }
        }, new IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED));
        item(details, "Download").performClick();
        ShowsDownloadManager manager = ShowsDownloadManager.getInstance(mApp);
        Await.until(() -> manager.getStatus(past) == 2);
        // The first broadcast shows Downloading in place of Download; the last shows neither once
        // the file is stored.
        assertEquals(List.of("Get in touch", "Share", "Downloading"), seen.get(0));
        assertEquals(List.of("Get in touch", "Share"), seen.get(seen.size() - 1));
        // Exactly one file lands under the app's shows directory, and its bytes equal the server's
        // show.mp3.
        File[] files = new File(mApp.getFilesDir(), "shows").listFiles();
        assertEquals(1, files.length);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/audio/show.mp3").toPath()),
                Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void aFailedDownloadToastsAndOffersTheDownloadAgain() throws Exception {
        // Points the stream at a file the server lacks by replacing show.mp3 and everything after
        // it; for example, a path ending audio/show.mp3?x becomes audio/missing.mp3.
        ShowModel past = pastShow(mShows.get(0).getStreamUrl().replaceAll("show\\.mp3.*", "missing.mp3"));
        ShowDetailsActivity details = open(past, false);
        item(details, "Download").performClick();
        Await.until(() -> ShowsDownloadManager.getInstance(mApp).getStatus(past) == 0);
        assertEquals(mApp.getString(R.string.details_download_failed), ShadowToast.getTextOfLatestToast());
        // After the failure, the bar offers Download again.
        assertEquals(List.of("Get in touch", "Share", "Download"), actions(details, R.color.green));
    }
}
