/*
 * Shows the car_mode_activity layout and nothing else; CarModeReceiver starts it from a broadcast.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bralevio.v2.rc.R;

public class CarModeActivity extends AppCompatActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.car_mode_activity);
	}
}
