package com.syrafen.spboard.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syrafen.spboard.demo.R;

/**
 * The editor's packages with a first row for a new one: returns "name" for a package picked,
 * or "new_name" for the name that NewPackageName asks.
 */
public class SelectPackageNameOrNew extends SelectPackageName
{
	private static final String NEW_PACKAGE = "Nowy pakiet...";
	private static final int RCODE_NEW_NAME = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// ArrayAdapter.insert adds to the list it was built on, which is this.list, so row
		// positions still match list in onPicked.
		super.onCreate(savedInstanceState);
		((ArrayAdapter<String>) ((ListView) findViewById(R.id.SelPkgList)).getAdapter()).insert(NEW_PACKAGE, 0);
	}

	@Override
	protected void onPicked(int position)
	{
		// Row 0 is always the new-package row.
		if (position == 0)
			startActivityForResult(new Intent(this, NewPackageName.class), RCODE_NEW_NAME);
		else
			super.onPicked(position);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled name request leaves this screen open with RESULT_CANCELED still set.
		if (requestCode == RCODE_NEW_NAME && resultCode == RESULT_OK)
			reply("new_name", data.getStringExtra(NewPackageName.RESULT_NAME));
		super.onActivityResult(requestCode, resultCode, data);
	}
}
