/*
 * Builds and shows a sleep timer dialog from its constructor, with one picker for hours and one
 * for minutes in ten-minute steps, and reports the choice in milliseconds. Pressing the positive
 * button passes the combined time to onTimeSelected, and cancelling the dialog calls onCancel. A
 * null listener is allowed and simply gets no calls.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.concurrent.TimeUnit;

public class SleepTimerDialog {

    public interface OnTimeSelectedListener {
        void onTimeSelected(long millis);
        void onCancel();
    }

    public SleepTimerDialog(Context context, final OnTimeSelectedListener l) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_sleep_timer, null, false);
        final NumberPicker npHours = (NumberPicker) view.findViewById(R.id.npHours);
        final NumberPicker npMinutes = (NumberPicker) view.findViewById(R.id.npMinutes);

        npHours.setMinValue(0);
        npHours.setMaxValue(MAX_HOURS);
        String[] hValues = new String[MAX_HOURS + 1];
        for (int i = 0; i <= MAX_HOURS; i++) {
            // Labels are padded to a width of two characters.
            hValues[i] = String.format("%2d", i);
        }
        npHours.setDisplayedValues(hValues);
        npHours.setValue(0);

        npMinutes.setMinValue(0);
        npMinutes.setMaxValue(NUM_MINUTES - 1);
        String[] mValues = new String[NUM_MINUTES];
        for (int i = 0; i < NUM_MINUTES; i++) {
            // Only the labels are multiplied by ten; the picker value stays an index from 0 to 5.
            // The labels therefore run from 0 to 50, and the default index 3 shows 30.
            mValues[i] = String.format("%2d", i * 10);
        }
        npMinutes.setDisplayedValues(mValues);
        npMinutes.setValue(3);

        String set = (LocaleUtils.getInstance().getString(context.getString(R.string.timer_start)));

        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (l != null) {
                            // Example: 1 hour with minute index 3 gives 3,600,000 + 1,800,000 =
                            // 5,400,000 ms.
                            long time = parseTime(npHours.getValue(), npMinutes.getValue());
                            l.onTimeSelected(time);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (l != null) {
                            l.onCancel();
                        }
                    }
                })
                .show();
    }

    /**
     * MAX_HOURS is the highest hour choice, inclusive; NUM_MINUTES is the number of minute steps,
     * so the top minute label is 50.
     */
    private static final int MAX_HOURS = 6;
    private static final int NUM_MINUTES = 6;

    // minutes is the picker index, each step being ten minutes
    private long parseTime(int hours, int minutes) {
        long hourMillis = TimeUnit.HOURS.toMillis(hours);
        long minMillis = TimeUnit.MINUTES.toMillis(minutes * 10);
        return hourMillis + minMillis;
    }
}
