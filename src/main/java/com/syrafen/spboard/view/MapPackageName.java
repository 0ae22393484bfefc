/*
 * Shows a sorted list of package names from the app's data router, minus three reserved entries,
 * and returns the tapped name to the caller. onCreate fetches and filters the names into the list
 * field. The ListView's click listener and the inner adapter both read that field by position, and
 * it is not reassigned after the adapter is attached. The result becomes OK, with the chosen name
 * under RESULT_NAME, only when a row is tapped.
 */
package com.syrafen.spboard.view;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrafen.spboard.Dbg;
import com.syrafen.inspect.ExceptionHandler;
import com.syrafen.spboard.App;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.fs.DataRouter;

import java.util.ArrayList;
import java.util.Collections;

public class MapPackageName extends TmfActivity
{
	public static final String RESULT_NAME = "name";
	/**
	 * Starts as an empty array, so if getPackages throws, list stays empty and the screen just
	 * shows no rows.
	 */
	private String[] list = new String[0];
	App app;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_package);
		app = (App)getApplication();
		
		try {
			list = app.getRouter().getPackages();
		} catch (Exception e) {
			Dbg.e(e);
			ExceptionHandler.incident(e);
		}
		
		// Reached only when getPackages returned null; an exception keeps the empty array and
		// takes the else branch instead.
		if(list==null)
		{
			ErrMessage.show(this,"Nie udało się pobrać listy pakietów");
			finish();
		}
		else
		{
			ArrayList<String> ret = new ArrayList<String>();
			for(String pkg: list)
			{
				Dbg.d("pkg: "+pkg);
				// Reserved entries are dropped before sorting, so positions in the final array
				// match the rows shown.
				if(pkg.equals("Podstawowy")) continue;
				if(pkg.equals(DataRouter.EDITOR_PREFIX)) continue;
				if(pkg.equals(DataRouter.OWNERS_PREFIX)) continue;
				ret.add(pkg);
			}
			Collections.sort(ret);
			list = ret.toArray(new String[0]);
			
			ListView lv = (ListView) findViewById(R.id.SelPkgList);
			
			lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long rowId) 
				{
					Intent res = new Intent();
					res.putExtra(MapPackageName.RESULT_NAME, list[position]);
					setResult(RESULT_OK,res);
					finish();
				}
			});
			
			lv.setAdapter(new Adapter());
			// Cancelled is the default result, so leaving with back reports RESULT_CANCELED; a tap
			// overwrites it with RESULT_OK.
			setResult(RESULT_CANCELED);
		}
	}
	
	/**
	 * Serves rows straight from the list array. Observer calls are ignored and row ids are
	 * positions, since the array stays fixed once attached.
	 */
	private class Adapter implements ListAdapter
	{
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {}

		@Override
		public int getCount() {
			return list.length;
		}

		@Override
		public Object getItem(int i) {
			return list[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			View v = view;
			// Reuses a recycled row when one is passed in, and inflates sel_pkg_item only when
			// none is.
			if(v==null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sel_pkg_item,null);
			}
			
			TextView tv = (TextView) v.findViewById(R.id.SelPkgItemText);
			tv.setText(list[position]);
			
			return v;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return !(list.length>0);
		}
	}

}
