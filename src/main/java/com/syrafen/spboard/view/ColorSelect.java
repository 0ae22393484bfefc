/*
 * Palette screen that returns the chosen color to its caller. Eight views each hold an ARGB value
 * as their tag and share one click listener, which reads the tag and finishes with RESULT_OK and
 * the color under RESULT. Closing the screen without a pick leaves RESULT_CANCELED. After layout,
 * the frame that holds the swatches is resized to a square.
 */
package com.syrafen.spboard.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.demo.R;

public class ColorSelect extends TmfActivity {

	public static final String RESULT = "result";

	LinearLayout frame;

	private final View.OnClickListener mColorClicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			colorPicked((Integer) v.getTag());
		}
	};

	/**
	 * The tag is the only link between a view and its color, and mColorClicker unboxes it, so
	 * every view given this listener needs an Integer tag.
	 */
	private void setColor(View ll, int color) {
		ll.setOnClickListener(mColorClicker);
		ll.setTag(Integer.valueOf(color));
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.color_select);
		setResult(RESULT_CANCELED);
		// The values are 0xAARRGGBB with full alpha, and because the ids are not consecutive, the
		// mapping from view to color exists only in these calls.
		setColor(findViewById(R.id.CSColor0), 0xFFFFB547);
		setColor(findViewById(R.id.CSColor1), 0xFFB8DC70);
		setColor(findViewById(R.id.CSColor4), 0xFFFFFF4D);
		setColor(findViewById(R.id.CSColor7), 0xFFB0E0E6);
		setColor(findViewById(R.id.CSColor2), 0xFFFFC0CB);
		setColor(findViewById(R.id.CSColor5), Color.RED);
		setColor(findViewById(R.id.CSColor8), Color.WHITE);
		setColor(findViewById(R.id.CSColor9), Color.BLACK);
		frame = (LinearLayout) findViewById(R.id.CSFrame);
		// make the frame square once its size is known
		frame.post(new Runnable() {

			@Override
			public void run() {
				Dbg.d("FRAME: w=" + frame.getWidth() + " h="
						+ frame.getHeight());
				int edge = Math.min(frame.getWidth(), frame.getHeight());
				// The new LinearLayout.LayoutParams replace any margins or weight that the layout
				// file gave the frame.
				frame.setLayoutParams(new LinearLayout.LayoutParams(edge, edge));

			}
		});
	}

	/**
	 * Opens ColorPicker with initial color 0 and returns whatever color it reports, in the same
	 * way as a swatch tap.
	 */
	protected void otherColor() {
		ColorPicker colors = new ColorPicker(this,
				new ColorPicker.OnColorChangedListener() {

					@Override
					public void colorChanged(int color) {
						Dbg.i("picked color " + color);
						reply(color);
					}
				}, 0);
		colors.show();
	}

	private void reply(int color) {
		Intent rep = new Intent();
		rep.putExtra(RESULT, color);
		setResult(RESULT_OK, rep);
		finish();
	}

	protected void colorPicked(int color) {
		Dbg.d("color picked " + color);
		reply(color);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
