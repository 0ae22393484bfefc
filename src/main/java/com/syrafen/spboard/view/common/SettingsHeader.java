/*
 * A smaller settings header row with the same structure as the big header: it inflates its own
 * layout, sets the title from the unqualified "text" XML attribute, and carries that title through
 * saved instance state inside a Bundle that wraps the parent's state.
 */
package com.syrafen.spboard.view.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrafen.spboard.demo.R;

public class SettingsHeader extends LinearLayout {
	private static final String SUPERSTATE = "superState";
	private static final String TEXT = "text";
	private TextView mTitle = null;

	public SettingsHeader(Context context) {
		super(context);
		initHeader(null);
	}

	public SettingsHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader(attrs);
	}

	private void initHeader(AttributeSet attrs) {
		// Nothing is inflated in the layout editor, so mTitle stays null there; at runtime the
		// context must be an Activity.
		if (!this.isInEditMode()) {
			LayoutInflater inf = ((Activity) getContext()).getLayoutInflater();
			View v = inf.inflate(R.layout.settings_header, null, false);
			addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			mTitle = (TextView) findViewById(R.id.HeaderText);
			// The context-only constructor passes null attrs and leaves the title empty.
			mTitle.setText((attrs != null) ? attrs.getAttributeValue(null, "text") : null);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(SUPERSTATE, super.onSaveInstanceState());
		// Saves the currently displayed text, so a title assigned after construction is what gets
		// restored.
		bundle.putString(TEXT, mTitle.getText().toString());
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable ss) {
		// Casts to the Bundle from onSaveInstanceState; the title is restored before the parent's
		// state is passed on.
		Bundle bundle = (Bundle)ss;
		mTitle.setText(bundle.getString(TEXT));
		super.onRestoreInstanceState(bundle.getParcelable(SUPERSTATE));
	}
}
