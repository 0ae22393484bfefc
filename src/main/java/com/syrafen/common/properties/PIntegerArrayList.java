/*
 * Reads and writes an Integer list extra of an Intent under a fixed name; get returns null when
 * the extra is absent, which has() reports.
 */
package com.syrafen.common.properties;

import android.content.Intent;

import java.util.ArrayList;

public class PIntegerArrayList extends PropertyBase{
	
	public PIntegerArrayList(Intent in,String name) {
		super(in,name);
	}
	
	
	@Override
	public boolean has() {
		return mIntent.hasExtra(mName);
	}
	
	
	public void set(ArrayList<Integer> value) {
		mIntent.putExtra(mName, value);
	}
	
	public ArrayList<Integer> get(){
		return mIntent.getIntegerArrayListExtra(mName);
	}
	
	
}
