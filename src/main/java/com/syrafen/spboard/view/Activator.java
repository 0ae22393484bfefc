/*
 * Asks for an activation code and compares it with the expected code that the caller passes in
 * through the intent. The caller supplies the key to display under DEV_KEY and the expected code
 * under DEV_PROPER_CODE. On a match the screen finishes with RESULT_OK and returns the typed code
 * under DEV_CODE; otherwise the result stays RESULT_CANCELED. The back key is intercepted and only
 * shows a reminder.
 */
package com.syrafen.spboard.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.syrafen.spboard.demo.R;

public class Activator extends TmfActivity {
	protected static final String DEV_CODE = "devcode";
	protected static final String DEV_PROPER_CODE = "devpcode";
	protected static final String DEV_KEY = "devkey";
	EditText code;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activator_view);
		code = (EditText) findViewById(R.id.actCode);
		((TextView) findViewById(R.id.actUserKey)).setText(getIntent()
				.getStringExtra(DEV_KEY));
		((TextView) findViewById(R.id.actVersion)).setText("M\u00d3Wik Demo (Jacek) 1.2A r93  i2");
		findViewById(R.id.actGo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only the length is checked here; activate() compares the actual content.
						if (code.getText().toString().length() != 8)
							showErrorDialog("Prawidłowy klucz powinien mieć 8 znaków");
						else
							activate();
					}
				});
		// This is the default result, so a screen closed by any means other than a correct code
		// reports cancellation to the caller.
		setResult(RESULT_CANCELED);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showInfoDialog("Musisz podać kod aktywacyjny aby używać tej aplikacji!");
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	};

	protected void activate() {
		String pcode = getIntent().getStringExtra(DEV_PROPER_CODE);
		// The comparison is exact and case-sensitive, so for example 'abcd1234' does not match
		// 'ABCD1234'.
		if (pcode.equals(code.getText().toString())) {
			Intent i = new Intent();
			i.putExtra(DEV_CODE, code.getText().toString());
			setResult(RESULT_OK, i);
			finish();
		} else {
			showErrorDialog("Podany kod jest nieprawidłowy!");
		}
	}
}
