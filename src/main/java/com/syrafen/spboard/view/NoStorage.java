package com.syrafen.spboard.view;

import android.os.Bundle;
import android.view.Window;

import com.syrafen.common.EnvyActivity;
import com.syrafen.spboard.demo.R;

/**
 * Screen with no controls, shown only to display the no_storage layout.
 */
public class NoStorage extends EnvyActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.no_storage);
	}
}
