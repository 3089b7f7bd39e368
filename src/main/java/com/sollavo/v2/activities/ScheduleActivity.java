/*
 * Lists a schedule's shows grouped under one header per calendar day, fed by SollavoDataStore.
 * While resumed, the activity listens on a notification name built from the page source value. The
 * cached model is shown at once, and each fetched model arrives through notifiedModelFetched.
 * setShows copies the model's shows, reversed, into mShows, and the inner adapter regroups them
 * into day sections, noting the list position of the show on air so the list can scroll to it.
 * Pull-to-refresh forces a reload, and error messages swap the list for the error container.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.SectionsListViewAdapter;
import com.sollavo.v2.view.ShowCellView;
import com.bralevio.v2.rc.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ScheduleActivity extends DrawerBaseActivity {
    private static final String TAG = ScheduleActivity.class.getSimpleName();

    /**
     * Shared between the activity and ShowsListAdapter: setShows fills it and onShowsUpdated reads
     * it to build sections, so it must be refilled before onShowsUpdated is called.
     */
    private final List<ShowModel> mShows = new ArrayList<>();
    private ShowsListAdapter mShowsListAdapter;
    private ShowsModel mShowsModel;
    private SwipeRefreshLayout mPullToRefreshView;
    private ListView mListView;
    /**
     * List position of the last ongoing show found by onShowsUpdated, counting header rows; it
     * stays -1 until such a show is found.
     */
    private int mOngoingIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        mPullToRefreshView = (SwipeRefreshLayout) findViewById(R.id.showsListViewSwipe);
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Force a reload; the refresh indicator is cleared once the shows arrive
                SollavoDataStore.getInstance().getShows(true, getPageSourceValue());
            }
        });

        mListView = (ListView) findViewById(R.id.showsListView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause under the same name, so model notifications reach
        // this activity only while it is in the foreground.
        SollavoDataStore.getInstance().registerListener(this, "SHOWS_NOTIFICATION" + getPageSourceValue());

        // Takes whatever the store returns without forcing a reload; a null result leaves the
        // progress bar up until a notification delivers the shows.
        setShows(SollavoDataStore.getInstance().getShows(false, getPageSourceValue()));
        mListView.invalidateViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        SollavoDataStore.getInstance().unregisterListener(this, "SHOWS_NOTIFICATION" + getPageSourceValue());
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.SCHEDULE;
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {

    }

    @Override
    protected void notifiedModelFetched(String notificationName, final Object model) {
        // Other notification names are ignored; the name must match the one registered in
        // onResume.
        if (("SHOWS_NOTIFICATION" + getPageSourceValue()).equals(notificationName)) {
            // Views are touched only on the UI thread, so the update is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScheduleActivity.this.setShows((ShowsModel) model);
                    // Checked after setShows, so an empty model replaces the list with the generic
                    // content error.
                    if (mShows.isEmpty()) {
                        Logger.logI("ShowsActivity: notifiedModelFetched: Shows model is empty");
                        showErrorMessage(getResources().getString(R.string.generic_content_error_message));
                    }
                }
            });
        }
    }


    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
        // Ends the pull-to-refresh spinner; the error only replaces the screen when there are no
        // earlier shows to keep visible.
        mPullToRefreshView.setRefreshing(false);
        if (mShows.isEmpty()) {
            Logger.logI("ShowsActivity: notifiedModelFetchFailed: Model failed and nothing to show");
            showErrorMessage(getResources().getString(R.string.connection_error_message));
        }
    }

    @Override
    protected void retryMainModelRequest() {
        // Repeats the request under the same notification name this activity listens on, so the
        // result arrives through notifiedModelFetched.
        SollavoDataStore.getInstance().resend("SHOWS_NOTIFICATION" + getPageSourceValue());
    }

    @Override
    protected void showErrorMessage(String errorMessage) {
        // The list and the error container are kept mutually exclusive: this hides the list, and
        // hideErrorContainer shows it again.
        mPullToRefreshView.setVisibility(View.GONE);
        super.showErrorMessage(errorMessage);
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        mPullToRefreshView.setVisibility(View.VISIBLE);
    }

    private void setShows(ShowsModel shows) {
        // Cleared on every call, including repeats of the same model, so a refresh that returns
        // unchanged data still ends the spinner.
        mPullToRefreshView.setRefreshing(false);

        // An equal model skips the rebuild, so repeated deliveries of the same shows do not reset
        // the list.
        if (shows != null && !shows.equals(mShowsModel)) {
            boolean newAdapter = mShowsListAdapter == null;
            if (newAdapter) {
                mShowsListAdapter = new ShowsListAdapter(this);
                mListView.setAdapter(mShowsListAdapter);
            }
            mShowsModel = shows;

            ArrayList<ShowModel> showsList =  shows.getAllShows();
            // Reversed before copying, so the adapter groups the shows in the opposite order to
            // the model's list.
            Collections.reverse(showsList);

            mShows.clear();
            mShows.addAll(showsList);
            // Sections are rebuilt from mShows before the list is notified, so the list never
            // draws old sections against new data.
            mShowsListAdapter.onShowsUpdated();
            mShowsListAdapter.notifyDataSetChanged();
            hideErrorContainer();

            // Scrolls only when the adapter is first created, so later updates keep the user's
            // scroll position; post defers setSelection until the list has taken in the new
            // adapter.
            if (newAdapter && mOngoingIndex != -1) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelection(mOngoingIndex);
                    }
                });
            }
        }
        View progress = findViewById(R.id.loadingProgressBar);
        // A null model means nothing has loaded yet, so the progress bar replaces the list; any
        // model, even an empty one, hides the progress bar.
        if (shows == null) {
            mPullToRefreshView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            mPullToRefreshView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }

    }

    /**
     * Turns mShows into day sections for SectionsListViewAdapter and binds show cells and day
     * headers.
     */
    private class ShowsListAdapter extends SectionsListViewAdapter {

        private Activity _context;

        /**
         * Header texts, one per section and in the same order as the sections passed to
         * setSections, so getSectionView can look them up by section index.
         */
        private ArrayList<String> _sectionNames;

        public ShowsListAdapter(Activity context) {
            super();

            _context = context;
            _sectionNames = new ArrayList<String>();
        }

        /**
         * Walks mShows once: consecutive shows with the same day of year share one bin, and a new
         * bin with a header name starts whenever the day changes.
         */
        public void onShowsUpdated() {
            _sectionNames.clear();
            ArrayList<ArrayList<Object>> sections = new ArrayList<ArrayList<Object>>();
            // List position, counting section headers as rows
            int index = 0;
            // -1 never equals a day of year, so the first parsed show always opens a section.
            int previousDay = -1;
            ArrayList<Object> bin = null;

            for (ShowModel show : mShows) {
                String time = show.getStartTime();

                Log.d(TAG, "star time: " + time);
                Log.d(TAG, "show: " + show.getName());

                try {
                    Calendar cal = DateHelper.iso8601.getCalendar(time);

                    int day = cal.get(Calendar.DAY_OF_YEAR);
                    Log.d(TAG, "day of year: " + day);
                    if (previousDay != day) {
                        // Date changed
                        previousDay = day;

                        if (bin != null) {
                            sections.add(bin);
                        }

                        bin = new ArrayList<Object>();
                        String dayString = DateHelper.dayName(_context, time, true);
                        Log.d(TAG, "day name: " + dayString);
                        _sectionNames.add(dayString);

                        // Counts the header row. Example: two shows on one day and then one on the
                        // next give header 0, shows 1 and 2, header 3 and show 4; if the third
                        // show is ongoing, mOngoingIndex becomes 4.
                        index++;
                    }

                    if (bin != null) {
                        bin.add(show);
                    }

                    // Check if this show is currently on AIR
                    DateHelper.Tense tense = show.getTense();
                    if (tense == DateHelper.Tense.ONGOING) {
                        mOngoingIndex = index;
                    }
                    index++;

                } catch (ParseException e) {
                    // A show whose start time fails to parse is left out of every section and does
                    // not advance the index.
                    Logger.logE("Failed to parse show date", e);
                }
            }
            // Adds the last bin, which the loop never closes because no later day change follows
            // it.
            if (bin != null && bin.size() > 0)
                sections.add(bin);

            setSections(sections);
        }

        @Override
        public View getItemView(Object item, View convertView, ViewGroup viewGroup, int index) {
            // Reuses a recycled cell when the list offers one; otherwise a new ShowCellView is
            // created.
            ShowCellView showView = (ShowCellView) convertView;
            if (showView == null)
                showView = new ShowCellView(_context);
            final ShowModel showModel = (ShowModel) item;
            showView.configure(showModel);

            // The listener is set on every bind, so a recycled cell opens the show it now displays
            // and not the one it showed before.
            showView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping a show without a stream URL does nothing. Otherwise the details
                    // screen is asked to start playback and open the player, and the thumbnail is
                    // shared with it under the transition name showImage.
                    if (showModel != null && showModel.getStreamUrl() != null) {
                        Intent intent = new Intent(_context, ShowDetailsActivity.class);
                        intent.putExtra(ShowDetailsActivity.SHOW_MODEL_KEY, showModel);
                        intent.putExtra(ShowDetailsActivity.AUTOPLAY, true);
                        intent.putExtra(ShowDetailsActivity.AUTOOPENPLAYER, true);
                        ActivityOptionsCompat options =
                                ActivityOptionsCompat.makeSceneTransitionAnimation(ScheduleActivity.this,
                                        v.findViewById(R.id.cellThumbnailImage),
                                        "showImage"
                               );

                        startActivity(intent, options.toBundle(), true, false);
                    }
                }
            });

            return showView;
        }

        @Override
        public View getSectionView(int index, View convertView, ViewGroup parent) {
            // Get section object
            String sectionName = _sectionNames.get(index);
            TextView sectionView;
            if (convertView == null) {
                // The parent is passed only for layout parameters, with attachToRoot false; the
                // list adds the view itself.
                sectionView = (TextView) LayoutInflater.from(_context).inflate(R.layout.show_section_view, parent, false);
            } else {
                sectionView = (TextView) convertView;
            }

            sectionView.setText(sectionName.toUpperCase());

            return sectionView;
        }
    }

}
