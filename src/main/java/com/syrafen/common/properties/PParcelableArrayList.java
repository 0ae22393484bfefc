/*
 * Reads and writes a list of Parcelable objects as an Intent extra under a fixed name.
 */
package com.syrafen.common.properties;

import android.content.Intent;
import android.os.Parcelable;

import java.util.ArrayList;

public class PParcelableArrayList extends PropertyBase{
	
	public PParcelableArrayList(Intent in,String name) {
		super(in,name);
	}
	
	
	@Override
	public boolean has() {
		return mIntent.hasExtra(mName);
	}
	
	
	public void set(ArrayList<? extends Parcelable> value) {
		mIntent.putParcelableArrayListExtra(mName, value);
	}
	
	/**
	 * The element type is not checked here, so callers must know which kind of Parcelable the list
	 * holds.
	 */
	public ArrayList<? extends Parcelable> get(){
		return mIntent.getParcelableArrayListExtra(mName);
	}
	
	
}
