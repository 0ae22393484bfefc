/*
 * Reads and writes a boolean array extra of an Intent under a fixed name, accepting either an
 * array or a list.
 */
package com.syrafen.common.properties;

import android.content.Intent;

import java.util.List;

public class PbooleanList extends PropertyBase{
	
	public PbooleanList(Intent in,String name) {
		super(in,name);
	}
	
	
	@Override
	public boolean has() {
		return mIntent.hasExtra(mName);
	}
	
	
	public void set(boolean[] value) {
		mIntent.putExtra(mName, value);
	}
	
	/**
	 * Unboxes each element into a boolean array, so get returns the same values; a null element
	 * throws NullPointerException.
	 */
	public void set(List<Boolean> value) {
		boolean[] array = new boolean[value.size()];
		for (int i = 0;i<value.size();i++){
			array[i] = value.get(i);
		}
		mIntent.putExtra(mName, array);
	}

	public boolean[] get(){
		return mIntent.getBooleanArrayExtra(mName);
	}
	
	
}
