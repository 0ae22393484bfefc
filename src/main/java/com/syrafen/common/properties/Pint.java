/*
 * Reads and writes an int extra of an Intent under a fixed name; get returns 0 when absent, so
 * has() tells that apart from a stored zero.
 */
package com.syrafen.common.properties;

import android.content.Intent;

public class Pint extends PropertyBase{
	
	public Pint(Intent in,String name) {
		super(in,name);
	}
	
	
	@Override
	public boolean has() {
		return mIntent.hasExtra(mName);
	}
	
	
	public void set(int value) {
		mIntent.putExtra(mName, value);
	}
	
	public int get(){
		return mIntent.getIntExtra(mName, 0);
	}
	
	
}
