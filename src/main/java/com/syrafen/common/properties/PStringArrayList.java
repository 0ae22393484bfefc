/*
 * Reads and writes a String list extra of an Intent under a fixed name; get returns null when the
 * extra is absent, which has() reports.
 */
package com.syrafen.common.properties;

import android.content.Intent;

import java.util.ArrayList;

public class PStringArrayList extends PropertyBase{
	
	public PStringArrayList(Intent in,String name) {
		super(in,name);
	}
	
	
	@Override
	public boolean has() {
		return mIntent.hasExtra(mName);
	}
	
	
	public void set(ArrayList<String> value) {
		mIntent.putExtra(mName, value);
	}
	
	public ArrayList<String> get(){
		return mIntent.getStringArrayListExtra(mName);
	}
	
	
}
