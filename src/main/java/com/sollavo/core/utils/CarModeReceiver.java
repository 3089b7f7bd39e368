/*
 * Logs the "fly_brake_car" extra of a received broadcast and opens CarModeActivity; the extra's
 * value does not change what is launched.
 */
package com.sollavo.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sollavo.v2.activities.CarModeActivity;

public class CarModeReceiver extends BroadcastReceiver {
	private static final String TAG = CarModeReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String flyBrakeCarValue = intent.getStringExtra("fly_brake_car");

		Log.d(TAG,"flyBrakeCarValue: "+flyBrakeCarValue);

		Intent carModeIntent = new Intent(context, CarModeActivity.class);
		// NEW_TASK is needed to start an activity from a receiver's non-activity context;
		// CLEAR_TOP reuses a running CarModeActivity by closing the activities above it.
		carModeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(carModeIntent);
	}
}
