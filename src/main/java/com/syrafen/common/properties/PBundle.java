/*
 * Reads and writes one Bundle extra of an Intent under the name given at construction; get returns
 * null when the extra is absent.
 */
package com.syrafen.common.properties;

import android.content.Intent;
import android.os.Bundle;

public class PBundle extends PropertyBase{
	
	public PBundle(Intent in,String name) {
		super(in,name);
	}
	
	
	@Override
	public boolean has() {
		return mIntent.hasExtra(mName);
	}
	
	
	public void set(Bundle value) {
		mIntent.putExtra(mName, value);
	}
	
	public Bundle get(){
		return mIntent.getBundleExtra(mName);
	}
	
	
}
