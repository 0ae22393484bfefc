/*
 * A Gallery whose horizontal fling speed is capped at an adjustable trigger, with methods that
 * step one item at a time by simulating arrow keys.
 */
package com.syrafen.spboard.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MemobiGallery extends Gallery {
	private float mTrigger = 900f;

	public MemobiGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MemobiGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MemobiGallery(Context context) {
		super(context);
	}
	/**
	 * Sends a right arrow key with a null event to the Gallery's own key handling.
	 */
	public void next () {
		super.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
	}
	
	public void prev() {
	     super.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean res;
		float trigger = mTrigger;
		// The cap applies only above 1.5 times the trigger: with 900, a fling of 1500 is cut to
		// 900, while 1200 passes through unchanged.
		if (Math.abs(velocityX)> mTrigger*1.5f) {
			if (velocityX>trigger)
				velocityX = trigger;
			if (velocityX<-trigger)
				velocityX = -trigger;
			res = super.onFling(e1, e2, velocityX, velocityY);
		} else {
			res = super.onFling(e1, e2, velocityX, velocityY);
		}

		return res;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
	public void setTrigger(float trig) {
		mTrigger = trig;
	}
}
