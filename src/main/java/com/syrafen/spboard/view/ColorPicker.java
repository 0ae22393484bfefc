/*
 * The 24 by 24 grid of swatches is drawn through the same colorAt mapping that turns a touch into
 * a colour, so a finger gets the colour under it. A release reports that colour once and then
 * closes the dialog.
 */
package com.syrafen.spboard.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dialog that offers every hue (left to right) in every brightness (top to bottom); the
 * colour touched is handed to the listener.
 */
public class ColorPicker extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int STEPS = 24;
	private final OnColorChangedListener listener;

	public ColorPicker(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
	}

	/**
	 * x picks the hue from 0 to 360 degrees, and y the brightness falling from 1. Both are clamped
	 * below 1: at the right edge, x=1 gives hue 359.64 instead of wrapping round to red at 360.
	 */
	private static int colorAt(float x, float y) {
		return Color.HSVToColor(new float[] { Math.min(x, 0.999f) * 360f, 1f, 1f - Math.min(y, 0.999f) });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View palette = new View(getContext()) {
			private final Paint paint = new Paint();

			@Override
			protected void onDraw(Canvas canvas) {
				float w = getWidth() / (float) STEPS, h = getHeight() / (float) STEPS;
				for (int i = 0; i < STEPS; i++)
					for (int j = 0; j < STEPS; j++) {
						paint.setColor(colorAt(i / (float) STEPS, j / (float) STEPS));
						canvas.drawRect(i * w, j * h, (i + 1) * w, (j + 1) * h, paint);
					}
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					listener.colorChanged(colorAt(event.getX() / getWidth(), event.getY() / getHeight()));
					dismiss();
				}
				// Returning true keeps the touch stream coming, so the release that picks the
				// colour arrives.
				return true;
			}
		};
		palette.setMinimumWidth(480);
		palette.setMinimumHeight(480);
		setContentView(palette);
	}
}
