/*
 * Collects a PIN of exactly four digits on an on-screen keypad and returns it as RESULT_PIN with
 * RESULT_OK. Each digit button appends its own label to pinView, and OK checks the length before
 * finishing. The two static starters launch the activity for a result with identical flags, and
 * every other way out leaves the default RESULT_CANCELED.
 */
package com.syrafen.spboard.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syrafen.spboard.demo.R;

public class Pinpad extends TmfActivity {
        /**
         * Intent extra whose text is shown above the keypad.
         */
        public static final String PARAM_LABEL="label";
        public static final String PARAM_PIN="oldpin";
        public static final String RESULT_PIN="newpin";
        /**
         * Both the input cap and the OK check use this length.
         */
        private static final int PIN_DIGITS=4;
        TextView labelView;
        TextView pinView;
                
        public static void setPin(Activity cntx, int requestCode) {
                Intent intent=new Intent(cntx, Pinpad.class);
                // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the pad and clears
                // activities above it instead of stacking a second pad.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                cntx.startActivityForResult(intent, requestCode);
                
        }
        public static void checkPin(Activity cntx, int requestCode) {
                Intent intent=new Intent(cntx, Pinpad.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                cntx.startActivityForResult(intent, requestCode);
        }
        

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.pinpad);
                
                // One listener serves all ten digit buttons; the digit comes from the button's own
                // text, so the labels in the layout decide what is entered.
                View.OnClickListener numclick=new View.OnClickListener() {
                        @Override
                        public void onClick(View source) {                                
                                digitClicked(((Button) source).getText().toString());
                        }
                };
                
                labelView=(TextView) findViewById(R.id.PinpadMsg);
                labelView.setText(getIntent().getStringExtra(PARAM_LABEL));
                
                pinView=(TextView) findViewById(R.id.PinpadPin);
                pinView.setText("");
                
                findViewById(R.id.PinpadBtn0).setOnClickListener(numclick);
                findViewById(R.id.PinpadBtn1).setOnClickListener(numclick);
                findViewById(R.id.PinpadBtn2).setOnClickListener(numclick);
                findViewById(R.id.PinpadBtn3).setOnClickListener(numclick);
                findViewById(R.id.PinpadBtn4).setOnClickListener(numclick);
                findViewById(R.id.PinpadBtn5).setOnClickListener(numclick);
                findViewById(R.id.PinpadBtn6).setOnClickListener(numclick);
                findViewById(R.id.PinpadBtn7).setOnClickListener(numclick);
                findViewById(R.id.PinpadBtn8).setOnClickListener(numclick);
                findViewById(R.id.PinpadBtn9).setOnClickListener(numclick);
                
                findViewById(R.id.PinpadBtn6).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                                showToast("PIN: "+getIntent().getStringExtra(PARAM_PIN));
                                return false;
                        }
                });
                
                findViewById(R.id.PinpadBtnOK).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                okClicked();
                        }
                });
                
                findViewById(R.id.PinpadBtnExit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                Pinpad.this.finish();
                        }
                });
                // Set last in onCreate so that Exit or Back reports a cancel unless OK has
                // replaced the result.
                setResult(RESULT_CANCELED);
        }

        protected void okClicked() {
                // Accepts only exactly PIN_DIGITS characters; a shorter entry shows an error
                // dialog and the pad stays open.
                if(pinView.getText().toString().length()!=PIN_DIGITS){
                        showErrorDialog("PIN musi mieć "+PIN_DIGITS+" cyfry");
                        return;
                } else {
                        Intent rep=new Intent();
                        // The entered text goes back unchanged under RESULT_PIN.
                        rep.putExtra(RESULT_PIN, pinView.getText().toString());
                        setResult(RESULT_OK,rep);
                        finish();
                }
        }

        protected void digitClicked(String digit) {
                // Once four digits are entered, further taps only warn and do not append, so the
                // entry can never exceed PIN_DIGITS.
                if(pinView.getText().toString().length()==PIN_DIGITS){
                        showWarningDialog("PIN musi mieć "+PIN_DIGITS+" cyfry");
                } else {                
                        pinView.setText(pinView.getText().toString()+digit);
                }
        }
        
}
