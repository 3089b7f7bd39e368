/*
 * Robolectric test of SleepTimerDialog inside a fully set-up CarModeActivity: it relies on the
 * constructor showing the dialog, confirms one dialog with a chosen length, then cancels a second
 * one, and checks that the listener heard both in that order.
 */
package com.sollavo.v2.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

import com.bralevio.v2.rc.R;
import com.sollavo.v2.activities.CarModeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerDialogTest {

    @Test
    public void startReportsTheLengthAndCancelReachesOnCancel() {
        Activity activity = Robolectric.buildActivity(CarModeActivity.class).setup().get();
        // One list holds both kinds of callback, Long lengths and the marker "cancel", so the
        // final assert checks their values and their order together.
        final List<Object> reports = new ArrayList<>();
        SleepTimerDialog.OnTimeSelectedListener listener = new SleepTimerDialog.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(long millis) {
                reports.add(millis);
            }

            @Override
            public void onCancel() {
                reports.add("cancel");
            }
        };

        new SleepTimerDialog(activity, listener);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Minutes keep their preset 30.
        ((NumberPicker) dialog.findViewById(R.id.npHours)).setValue(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper, so the listener call lands before the
        // second dialog opens.
        shadowOf(Looper.getMainLooper()).idle();

        new SleepTimerDialog(activity, listener);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // One hour plus the preset 30 minutes is 90 minutes: 90 × 60 × 1000 = 5,400,000 ms.
        assertEquals(List.of(5_400_000L, "cancel"), reports);
    }
}
