/*
 * Reads and writes a String extra of an Intent under a fixed name; get returns null when the extra
 * is absent.
 */
package com.syrafen.common.properties;

import android.content.Intent;

public class PString extends PropertyBase{
	
	public PString(Intent in,String name) {
		super(in,name);
	}
	
	
	@Override
	public boolean has() {
		return mIntent.hasExtra(mName);
	}
	
	
	public void set(String value) {
		mIntent.putExtra(mName, value);
	}
	
	public String get(){
		return mIntent.getStringExtra(mName);
	}
	
	
}
