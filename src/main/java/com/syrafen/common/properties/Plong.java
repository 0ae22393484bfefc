/*
 * Reads and writes a long extra of an Intent under a fixed name; get returns 0 when absent, so
 * has() tells that apart from a stored zero.
 */
package com.syrafen.common.properties;

import android.content.Intent;

public class Plong extends PropertyBase{
	
	public Plong(Intent in,String name) {
		super(in,name);
	}
	
	
	@Override
	public boolean has() {
		return mIntent.hasExtra(mName);
	}
	
	
	public void set(long value) {
		mIntent.putExtra(mName, value);
	}
	
	public long get(){
		return mIntent.getLongExtra(mName, 0L);
	}
	
	
}
