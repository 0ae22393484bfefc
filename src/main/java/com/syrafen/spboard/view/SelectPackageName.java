/*
 * Only folders are listed, sorted by name. A tap passes its position to onPicked, which subclasses
 * may override, and reply sends a name back and closes the screen.
 */
package com.syrafen.spboard.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syrafen.spboard.Constants;
import com.syrafen.spboard.demo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the editor's packages (the folders under Constants.EDITOR_FOLDER) and returns the one
 * picked as "name".
 */
public class SelectPackageName extends TmfActivity
{
	protected ArrayList<String> list = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_package);
		File[] folders = new File(Constants.EDITOR_FOLDER).listFiles();
		// listFiles gives null for a missing or unreadable folder, and the list then stays empty.
		if (folders != null)
			for (File f : folders)
				if (f.isDirectory())
					list.add(f.getName());
		Collections.sort(list);

		ListView lv = (ListView) findViewById(R.id.SelPkgList);
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.sel_pkg_item, R.id.SelPkgItemText, list));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long rowId)
			{
				onPicked(position);
			}
		});
		// Cancellation is set as the default, so leaving without a pick reports it; reply replaces
		// it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	protected void onPicked(int position)
	{
		reply("name", list.get(position));
	}

	/**
	 * The key parameter lets a subclass answer under another extra name, such as new_name.
	 */
	protected void reply(String key, String name)
	{
		Intent res = new Intent();
		res.putExtra(key, name);
		setResult(RESULT_OK, res);
		finish();
	}
}
