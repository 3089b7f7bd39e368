package com.sollavo.core.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.bralevio.v2.rc.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Times from the server are ISO-8601 texts with an offset, e.g. "2024-05-01T06:00:00+02:00".
 */
public class DateHelper {

    public enum Tense {
        PAST, ONGOING, FUTURE
    }

    public static final Iso8601 iso8601 = new Iso8601();

    public static class Iso8601 {
        private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";

        public Calendar getCalendar(String text) throws ParseException {
            // SimpleDateFormat is not thread safe, so each call makes its own.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(PATTERN, Locale.US).parse(text));
            return calendar;
        }
    }

    public static Calendar calendar(String text) throws ParseException {
        return iso8601.getCalendar(text);
    }

    /**
     * The weekday name of the time, or the "today" text for today's times when useToday is set.
     * A time that does not parse gives the text itself.
     */
    public static String dayName(Context context, String time, boolean useToday) {
        Calendar calendar;
        try {
            calendar = iso8601.getCalendar(time);
        } catch (ParseException e) {
            Logger.logE("Failed to parse day " + time, e);
            return time;
        }
        Calendar today = Calendar.getInstance();
        if (useToday && calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return LocaleUtils.getInstance().getString(context.getString(R.string.today));
        }
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * "2 hours ago"-style text for times less than maxTime old; older or missing times give the
     * fallback text.
     */
    public static String relativeDate(Calendar calendar, long minResolution, int flags, long maxTime, String fallback) {
        long now = System.currentTimeMillis();
        if (calendar == null || now - calendar.getTimeInMillis() > maxTime) {
            return fallback;
        }
        return DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis(), now, minResolution, flags).toString();
    }
}
