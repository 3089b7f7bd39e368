/*
 * Checks how ShowModel derives its tense from its start and end times against the current clock
 * and from its live flag. It also checks that show equality goes by id and survives a Parcel round
 * trip, and that PostsModel lists are compared by their content. Times are written as ISO-8601
 * strings offset by whole hours from now, so results do not depend on when the test runs.
 */
package com.sollavo.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.DateHelper.Tense;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShowModelTest {

    /**
     * Formats now plus the given hours with a zone offset (XXX, e.g. "+02:00"); the long literal
     * keeps the millisecond product in long arithmetic, so -3 gives a time 10,800,000 ms earlier.
     */
    private static String hoursFromNow(int hours) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                .format(new Date(System.currentTimeMillis() + hours * 3600000L));
    }

    /**
     * Builds a named show whose start and end lie the given number of hours from now.
     */
    private static ShowModel show(int startHours, int endHours) throws Exception {
        return new ShowModel(new JSONObject().put("name", "Show")
                .put("startTime", hoursFromNow(startHours)).put("endTime", hoursFromNow(endHours)));
    }

    @Test
    public void tenseComesFromStartAndEndAgainstNow() throws Exception {
        // Offsets of whole hours leave margins wide enough that a slow run cannot move now across
        // a boundary: -3..-1 ends before now, -1..1 spans now, 1..3 starts after now.
        assertEquals(Tense.PAST, show(-3, -1).getTense());
        assertEquals(Tense.ONGOING, show(-1, 1).getTense());
        assertEquals(Tense.FUTURE, show(1, 3).getTense());

        // Without times, only a live show is on air.
        ShowModel untimed = new ShowModel(new JSONObject("{\"name\":\"Live radio\"}"));
        // A show with no times that is not live is treated as over; setting the live flag alone
        // turns it ONGOING.
        assertEquals(Tense.PAST, untimed.getTense());
        untimed.setIsLive(true);
        assertEquals(Tense.ONGOING, untimed.getTense());
    }

    @Test
    public void modelsAreEqualByIdentifierAndSurviveAParcel() throws Exception {
        ShowModel show = new ShowModel(new JSONObject(
                "{\"id\":\"morning-0\",\"name\":\"Morning Drive\",\"stream\":\"http://h/live.aac\",\"streamType\":\"AAC\"}"));
        show.setIsLive(true);

        // Round trip: write, rewind with setDataPosition(0) so the read starts at the first byte
        // written, then rebuild through CREATOR.
        Parcel parcel = Parcel.obtain();
        show.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ShowModel copy = ShowModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(show, copy);
        assertEquals("Morning Drive", copy.getName());
        assertEquals(StreamingConsts.StreamType.AAC, copy.getStreamUrlType());
        assertTrue("a flag set after parsing travels too", copy.isLive());

        // Same id with a different name is equal; a different id with the same name is not.
        assertEquals(show, new ShowModel(new JSONObject("{\"id\":\"morning-0\",\"name\":\"Renamed\"}")));
        assertNotEquals(show, new ShowModel(new JSONObject("{\"id\":\"morning-1\",\"name\":\"Morning Drive\"}")));

        // Lists have no id: they are equal while their content is.
        String posts = "{\"posts\":[{\"id\":\"p1\",\"type\":\"story\"}]}";
        assertEquals(new PostsModel(new JSONObject(posts)), new PostsModel(new JSONObject(posts)));
        // One post against two posts (p2 then p1) differs in content, so the lists are not equal.
        assertNotEquals(new PostsModel(new JSONObject(posts)),
                new PostsModel(new JSONObject("{\"posts\":[{\"id\":\"p2\",\"type\":\"story\"},{\"id\":\"p1\",\"type\":\"story\"}]}")));
    }
}
