/*
 * Shows a no-storage screen without a title bar until its exit button is pressed.
 */
package com.syrafen.spboard.view;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.syrafen.common.EnvyActivity;
import com.syrafen.spboard.demo.R;

/**
 * Tells that there is no storage; its exit button closes it.
 */
public class NoStorage extends EnvyActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs to come before setContentView, after which the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.no_storage);
		findViewById(R.id.NOSDExit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
