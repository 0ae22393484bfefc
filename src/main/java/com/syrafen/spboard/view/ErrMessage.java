/*
 * Shows an error text on its own screen: show() starts this activity with the message as the MSG
 * extra, and the OK button finishes it.
 */
package com.syrafen.spboard.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.syrafen.spboard.demo.R;

public class ErrMessage extends TmfActivity{
	public static final String MSG = "msg";
	
	public static void show(final Context cntx,final String message) {
		// The start is posted through a Handler created on the calling thread, so show() needs a
		// thread with a Looper. FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity context
		// such as the application context.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
		Intent intent = new Intent(cntx, ErrMessage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(MSG, message);
		cntx.startActivity(intent);
			}
		});
	}
	
	
	private View.OnClickListener okListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_msg);
		findViewById(R.id.MsgOk).setOnClickListener(okListener);
		TextView msg = (TextView) findViewById(R.id.MsgBody);
		msg.setText(getIntent().getStringExtra(MSG));
		
	}

}
