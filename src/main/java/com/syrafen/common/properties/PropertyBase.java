package com.syrafen.common.properties;

import android.content.Intent;

//abstract class to simplify message content access
public abstract class PropertyBase {

	/**
	 * Reads and writes go straight to this Intent, so properties built on the same Intent share
	 * its extras. The name is the extra key.
	 */
	protected Intent mIntent;
	protected String mName;
	
	public PropertyBase(Intent in,String name){
		mIntent=in;
		mName=name;
	}
	
	/**
	 * True when the extra is present, whatever type it was stored as.
	 */
	public abstract boolean has();
}
