/*
 * Opens the schedule for the main source and checks its rows: a header for each day followed by
 * that day's shows, and a show row whose click opens the details screen with that show.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ShowModel;
import com.sollavo.testsupport.Await;
import com.sollavo.v2.view.ShowCellView;

import contentserver.ContentServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The schedule with the content server's shows: five today, five tomorrow. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

    @Test
    public void groupsShowsUnderDayHeadersAndAShowOpensItsDetails() {
        ContentServer.ensureStarted();
        // The framework's clock (DateUtils.isToday) starts in 1970 here; the server's times are real.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Intent open = new Intent().putExtra("source", "main").putExtra("title", "Schedule");
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, open).setup().get();
        ListView list = (ListView) schedule.findViewById(R.id.showsListView);
        // Twelve rows: a header and five shows for today, then a header and five shows for
        // tomorrow. Today's shows sit at 1 to 5, tomorrow's header at 6 and its shows at 7 to 11.
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
        ListAdapter adapter = list.getAdapter();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Tomorrow's header is the full weekday name in the default locale, upper-cased.
        String tomorrowName = new SimpleDateFormat("EEEE", Locale.getDefault()).format(tomorrow.getTime()).toUpperCase();
        assertEquals("TODAY", ((TextView) adapter.getView(0, null, list)).getText().toString());
        assertEquals(tomorrowName, ((TextView) adapter.getView(6, null, list)).getText().toString());
        String[] names = {"Night Shift", "Morning Drive", "Midday Mix", "Afternoon Show", "Evening Lounge"};
        for (int i = 0; i < names.length; i++) {
            // Both days list the same five shows in the same order, so index i is checked at 1 + i
            // and at 7 + i.
            assertEquals(names[i], ((ShowModel) adapter.getItem(1 + i)).getName());
            assertEquals(names[i], ((ShowModel) adapter.getItem(7 + i)).getName());
        }

        // Row 3 is today's third show, Midday Mix.
        ShowCellView cell = (ShowCellView) adapter.getView(3, null, list);
        assertTrue(((TextView) cell.findViewById(R.id.show_cell_time_range)).getText().toString().contains(" - "));
        cell.performClick();

        Intent details = shadowOf(schedule).getNextStartedActivity();
        assertEquals(ShowDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the same show model that the adapter holds for that row.
        assertEquals(adapter.getItem(3), details.getParcelableExtra(ShowDetailsActivity.SHOW_MODEL_KEY));
    }
}
