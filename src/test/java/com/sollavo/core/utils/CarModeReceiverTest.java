/*
 * Sends the car-mode broadcast and checks that it opens CarModeActivity, then builds that activity
 * from the started intent and checks that its logo shows the station logo drawable.
 */
package com.sollavo.core.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.bralevio.v2.rc.R;
import com.sollavo.v2.activities.CarModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarModeReceiverTest {

    @Test
    public void enterCarModeBroadcastOpensCarModeActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // Reaches the receiver the manifest registers; the test registers none.
        app.sendBroadcast(new Intent("android.app.action.ENTER_CAR_MODE"));
        // Broadcasts are dispatched on the main looper, so it is idled before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CarModeActivity.class.getName(), started.getComponent().getClassName());

        // setup() runs create, start and resume, so the layout is inflated before the logo is
        // looked up.
        CarModeActivity activity = Robolectric.buildActivity(CarModeActivity.class, started).setup().get();
        ImageView logo = (ImageView) activity.findViewById(R.id.carModeLogo);
        // getCreatedFromResId gives the resource id the drawable was loaded from.
        assertEquals(R.drawable.station_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }
}
