/*
 * Tool screen that turns an 8-character user key into an activation code with FileMangler and can
 * append the pair to a licences file. While the key is typed, its first character selects the
 * edition label shown in info ('1', '5', '6' or '9'; any other character is reported as invalid).
 * If FileMangler can't be created, onCreate returns before the views are wired, so the buttons
 * have no listeners.
 */
package com.syrafen.spboard.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrafen.spboard.Constants;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.FileMangler;
import com.syrafen.spboard.demo.R;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Mangler extends TmfActivity {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	FileMangler mangler;
	EditText input;
	TextView info;
	TextView output;
	
	/**
	 * SimpleDateFormat is not thread-safe, and here it is only used from click handlers on the UI
	 * thread.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.std_view);
		try {
			mangler = new FileMangler();
		} catch (Exception e) {
			Dbg.e(e);
			showErrorDialog("Nie udało się uruchomi enkryptora: " + e.getMessage());
			return;
		}
		input = (EditText)findViewById(R.id.mglUserKey);
		output  = (TextView)findViewById(R.id.mglResult);
		info = (TextView) findViewById(R.id.mglKeyInfo);
		input.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The output is cleared on every edit, so save() refuses until generate() has run
				// again for the key now shown.
				output.setText("");
				if(s.length()!=8){
					
					info.setText("Klucz musi mieć 8 znaków");
				}
				else{
					String ver;
					// Only the first character decides the label and the other seven are not
					// checked here; for example, '5xxxxxxx' shows the Pro label.
					char id = s.charAt(0);
					switch (id) {
					case '1':
						ver = "Standard Jacek";
						break;
					case '5':
						ver = "Pro Jacek";
						break;
					case '6':
						ver = "Standard Maja";
						break;
					case '9':
						ver = "Pro Maja";
						break;
					default:
						ver = "Klucz nieprawidłowy";
						break;
					}
					info.setText(ver);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		findViewById(R.id.mglGo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				generate();
			}
		});
		findViewById(R.id.mglSave).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}
	
	protected void save() {
		String key = input.getText().toString();
		String value = output.getText().toString();
		if(key.length()==8 && value.length()==8){
			try {
				// The file is opened in append mode, so earlier lines are kept. Each line records
				// the key, the code, the edition label and the current time as yyyy-MM-dd
				// HH:mm:ss.
				BufferedWriter out = new BufferedWriter(
						new FileWriter(Constants.FILE_LICENCES, true),
						1024);
				String s = "klucz: " + key + " kod: " + value+ " - " + info.getText().toString() + ", wygenerowano " + dateFormat.format(new Date());
				out.append(s);
				out.newLine();
				out.flush();
				out.close();
				showToast("Zapisano");
			} catch (IOException e) {
				showErrorDialog("Nie udało się zapisać: " + e.getMessage());
			}
			
		}else{
			showErrorDialog("Należy podać klucz użytkownika i wygerować kod aktywacji");
		}
	}

	protected void generate() {
		String key = input.getText().toString();
		if(key.length()!=8){
			showErrorDialog("Klucz musi mieć 8 znaków");
		}
		else{
			output.setText(mangler.getDeviceUnlock(key));
		}
	}

}
