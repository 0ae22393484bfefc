/*
 * Reads and writes a double array extra of an Intent under a fixed name, accepting either an array
 * or a list.
 */
package com.syrafen.common.properties;

import android.content.Intent;

import java.util.List;

public class PDoubleList extends PropertyBase{
	
	public PDoubleList(Intent in,String name) {
		super(in,name);
	}
	
	
	@Override
	public boolean has() {
		return mIntent.hasExtra(mName);
	}
	
	
	/**
	 * Unboxes each element into a double array, so get returns the same values; a null element
	 * throws NullPointerException.
	 */
	public void set(List<Double> value) {
		double[] array = new double[value.size()];
		for (int i = 0;i<value.size();i++){
			array[i] = value.get(i);
		}
		mIntent.putExtra(mName, array);
	}
	
	public void set(double[] value) {
		mIntent.putExtra(mName, value);
	}

	public double[] get(){
		return mIntent.getDoubleArrayExtra(mName);
	}

	
}
