/*
 * Asks for a package name and returns it under RESULT_NAME with RESULT_OK; an empty name shows an
 * error and keeps the screen open, and cancel or back leaves RESULT_CANCELED.
 */
package com.syrafen.spboard.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syrafen.spboard.demo.R;

public class NewPackageName extends TmfActivity {

	public static final String RESULT_NAME = "msg";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_package);
		
		findViewById(R.id.NewPackageCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		findViewById(R.id.NewPackageOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String name = ((EditText)findViewById(R.id.NewPackageName)).getText().toString();
				
				if(name.length() == 0) {
					showErrorDialog("Musisz wprowadzi\u0107 nazw\u0119");
				} else {
					Intent i = new Intent();
					i.putExtra(RESULT_NAME, name);
					setResult(RESULT_OK, i);
					finish();
				}
			}
			
		});

		
		// Set after the listeners but before any click can run, so leaving without OK reports a
		// cancel.
		setResult(RESULT_CANCELED);
	}
}
