/*
 * Reads and writes a boolean extra of an Intent under a fixed name.
 */
package com.syrafen.common.properties;

import android.content.Intent;

public class Pboolean extends PropertyBase{
	
	public Pboolean(Intent in,String name) {
		super(in,name);
	}
	
	
	@Override
	public boolean has() {
		return mIntent.hasExtra(mName);
	}
	
	
	public void set(boolean value) {
		mIntent.putExtra(mName, value);
	}
	
	/**
	 * Returns false when the extra is absent, so use has() to tell a stored false from a missing
	 * value.
	 */
	public boolean get(){
		return mIntent.getBooleanExtra(mName, false);
	}
	
	
}
