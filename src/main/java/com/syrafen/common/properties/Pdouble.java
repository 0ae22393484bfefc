/*
 * Reads and writes a double extra of an Intent under a fixed name; get returns 0.0 when absent, so
 * has() tells that apart from a stored zero.
 */
package com.syrafen.common.properties;

import android.content.Intent;

public class Pdouble extends PropertyBase{
	
	public Pdouble(Intent in,String name) {
		super(in,name);
	}
	
	
	@Override
	public boolean has() {
		return mIntent.hasExtra(mName);
	}
	
	
	public void set(double value) {
		mIntent.putExtra(mName, value);
	}
	
	public double get(){
		return mIntent.getDoubleExtra(mName, 0.0);
	}
	
	
}
