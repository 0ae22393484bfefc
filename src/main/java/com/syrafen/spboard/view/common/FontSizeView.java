/*
 * A compound view that inflates a font-size picker layout, holds a preview's text size between a
 * minimum and a maximum, and shows the current size in an indicator label. The down and up buttons
 * read the preview's size, step it by one and pass it to setSize, which does all clamping and
 * label updates. The limits, the starting size and the preview text come from unqualified XML
 * attributes, read once during construction. The size is saved and restored through a Bundle that
 * wraps the parent's state.
 */
package com.syrafen.spboard.view.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrafen.spboard.demo.R;

public class FontSizeView extends LinearLayout {	
	private static final String SUPERSTATE = "superState";
	private static final String SIZE = "size";
	private TextView mIndicator;
	private ImageButton mDown;
	private ImageButton mUp;
	private TextView mPreview;
	
	private float mMin;
	private float mMax;
	
	public FontSizeView(Context context) {
		super(context);
		init(null);
	}
	
    public FontSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Everything is skipped in the layout editor, so the child views stay null there; at runtime
     * the context must be an Activity because its inflater is used.
     */
    private void init(AttributeSet attrs) {
		if (!this.isInEditMode()) {
			LayoutInflater inf = ((Activity)getContext()).getLayoutInflater();
			View v = inf.inflate(R.layout.font_size, null, false);
			addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			mDown = (ImageButton)findViewById(R.id.FontSizeDown);
			mDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					float new_size = getSize() - 1f;
					setSize(new_size);
				}});
			mUp = (ImageButton)findViewById(R.id.FontSizeUp);
			mUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					float new_size = getSize() + 1f;
					setSize(new_size);
				}});
			mPreview = (TextView)findViewById(R.id.FontSizePreview);
			mIndicator = (TextView)findViewById(R.id.FontSizeSize);
			String min = (attrs != null) ? attrs.getAttributeValue(null, "min") : null;
			// Defaults are 8 to 64 with a start of 14; a non-numeric attribute throws
			// NumberFormatException out of the constructor.
			mMin = (min != null) ? Float.valueOf(min).floatValue() : 8f;
			String max = (attrs != null) ? attrs.getAttributeValue(null, "max") : null;
			mMax = (max != null) ? Float.valueOf(max).floatValue() : 64f;
			String size = (attrs != null) ? attrs.getAttributeValue(null, "size") : null;
			float new_size = (size != null) ? Float.parseFloat(size) : 14f;
			// The limits must be read before this call because setSize clamps against them, e.g.
			// size="100" with the default max becomes 64.
			setSize(new_size);
			String txt = (attrs != null) ? attrs.getAttributeValue(null, "text") : null;
			mPreview.setText((txt != null) ? txt : "Abc");
		}
    }
    
    public void setPreviewColor(int color) {
    	mPreview.setTextColor(color);
    }
    
    public void setPreviewBackground(int color) {
    	mPreview.setBackgroundColor(color);
    }
    
    /**
     * Returns pixels, the same unit setSize applies, so each button press moves the size by
     * exactly one pixel.
     */
    public float getSize() {
    	return mPreview.getTextSize();
    }
    
    public void setSize(float size) {
		if (size<mMin)
			size = mMin;
		else if (size>mMax)
			size = mMax;
		mPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		// The label shows the truncated whole number, so 14.7 displays as 14.
		mIndicator.setText(String.valueOf((int)size));
    }
    
	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(SUPERSTATE, super.onSaveInstanceState());
		bundle.putFloat(SIZE, getSize());
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable ss) {
		// Expects the Bundle built by onSaveInstanceState; the restored size is clamped again
		// against the current limits.
		Bundle bundle = (Bundle)ss;
		setSize(bundle.getFloat(SIZE));
		super.onRestoreInstanceState(bundle.getParcelable(SUPERSTATE));
	}
}
