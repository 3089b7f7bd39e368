/*
 * The base class's setContentView(int) inflates the screen's layout and calls the
 * setContentView(View) overridden here, which wraps it in the drawer layout. Back in
 * setContentView(int), this class sets the toolbar elevation, the station header and logo, and the
 * page list. onResume fills the list and listens for client features so it can refill the list
 * later. A tap on a page closes the drawer and opens that page's screen, unless the page is this
 * screen's own.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.StationInfo;
import com.bralevio.v2.rc.R;

/**
 * Player screen with a navigation drawer that lists the station's pages; each opens its screen
 * with the page's source and title.
 */
public abstract class DrawerBaseActivity extends PlayerBaseActivity {
    /**
     * Set in setContentView(View). The home button toggles its start drawer.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Created in setContentView(int). refreshPages uses it, so setContentView must run before
     * onResume.
     */
    private ArrayAdapter<PageModel> mPagesAdapter;

    @Override
    public void setContentView(View view) {
        // The drawer layout becomes the root: the screen's view goes into its drawer_content
        // container, and the whole drawer layout is handed to the base.
        mDrawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.drawer_activity, null);
        ((ViewGroup) mDrawerLayout.findViewById(R.id.drawer_content)).addView(view);
        super.setContentView(mDrawerLayout);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The base wraps the layout and hands it to setContentView(View) above.
        super.setContentView(layoutResID);

        // This must follow super.setContentView, because the toolbar exists only after that.
        // Subclasses return false from showShadow to drop the elevation.
        ViewCompat.setElevation(findViewById(R.id.base_toolbar),
                showShadow() ? getResources().getDimension(R.dimen.drawer_toolbar_elevation) : 0);

        // The station header and the action bar logo both need a current station. With none,
        // neither is touched.
        StationInfo station = SollavoDataStore.getInstance().getCurrentStationInfo();
        if (station != null && shouldShowStationDrawer()) {
            findViewById(R.id.drawer_station).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.drawer_station_name)).setText(station.getName());
            ((ImageView) findViewById(R.id.drawer_station_logo)).setImageResource(station.getLogoResourceId());
        }
        if (station != null && showStationSpinner()) {
            getSupportActionBar().setLogo(station.getLogoResourceId());
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        mPagesAdapter = new ArrayAdapter<PageModel>(this, R.layout.drawer_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ArrayAdapter, given only a layout id, needs drawer_item to be a TextView, which
                // makes this cast hold.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getTitle());
                // Marks this screen's own row, so the layout can highlight it.
                view.setActivated(isCurrentPage(getItem(position)));
                return view;
            }
        };
        ListView listView = (ListView) findViewById(R.id.drawer_list);
        listView.setAdapter(mPagesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPage(mPagesAdapter.getItem(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pages come with the client features, which may still be on their way.
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        // Fills the list with the features the store holds now. If they arrive later,
        // onModelFetched refills it.
        refreshPages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so a paused screen gets no feature
        // notifications.
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
    }

    /**
     * The client features are the drawer's own: they refresh the pages and the menu and are not
     * handed on to the screen.
     */
    @Override
    public void onModelFetched(String notification, Object model) {
        // The features refresh the list, and the menu is rebuilt, since it may depend on them.
        if (SollavoDataStore.CLIENT_FEATURES_NOTIFICATION.equals(notification)) {
            refreshPages();
            supportInvalidateOptionsMenu();
        } else {
            super.onModelFetched(notification, model);
        }
    }

    @Override
    public void onModelFetchFailed(String notification, Throwable error) {
        // Failures of the client features are dropped here and never reach the screen's own error
        // handling.
        if (!SollavoDataStore.CLIENT_FEATURES_NOTIFICATION.equals(notification)) {
            super.onModelFetchFailed(notification, error);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On these screens the home button toggles the drawer instead of the base's finish().
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getNavigationResId() {
        // A non-zero id makes the base show this icon as the navigation button.
        return R.drawable.ic_drawer;
    }

    /**
     * isCurrentPage compares page types against this type.
     */
    protected abstract PageModel.Type getDrawerItemType();

    protected boolean shouldShowStationDrawer() {
        return false;
    }

    protected boolean showStationSpinner() {
        return false;
    }

    protected boolean showShadow() {
        return true;
    }

    /**
     * The page of this screen's type, and of its source when the screen was opened with one.
     */
    private boolean isCurrentPage(PageModel page) {
        String source = getPageSourceValue();
        // For example, a schedule screen opened without a source treats every SCHEDULE page as
        // current. Opened with source "x", only the SCHEDULE page whose source equals "x" is
        // current.
        return page.getType() == getDrawerItemType() && (source == null || source.equals(page.getSource()));
    }

    private void refreshPages() {
        // Clearing first keeps pages from doubling when this runs on both resume and notification.
        mPagesAdapter.clear();
        mPagesAdapter.addAll(SollavoDataStore.getInstance().getClientFeatures().getPages());
    }

    private void openPage(PageModel page) {
        // The drawer closes on every tap, including a tap on the current page.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        if (isCurrentPage(page)) {
            return;
        }

        Class<?> screen;
        switch (page.getType()) {
            case HOME:
                screen = HomeActivity.class;
                break;
            case ACTIVITY:
                screen = NewsFeedActivity.class;
                break;
            case SCHEDULE:
                screen = ScheduleActivity.class;
                break;
            case PODCAST:
                screen = PodcastsActivity.class;
                break;
            case VIDEOS:
                screen = VideosActivity.class;
                break;
            // Any other page type only closes the drawer.
            default:
                return;
        }

        Intent intent = new Intent(this, screen);
        // PlayerBaseActivity reads these back: the title becomes the toolbar title, and the source
        // is returned by getPageSourceValue.
        intent.putExtra(PAGE_SOURCE_KEY, page.getSource());
        intent.putExtra(PAGE_TITLE_KEY, page.getTitle());
        if (screen == HomeActivity.class) {
            // Back to the home screen below instead of a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent);
    }
}
