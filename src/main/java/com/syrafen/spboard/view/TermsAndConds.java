/*
 * Shows the licence terms from a bundled HTML asset in a WebView and reports to the calling
 * activity whether the user accepted them. onCreate wires the two buttons, builds the WebView into
 * a holder layout and sets a cancelled result as the default, which only the agree button replaces
 * with an OK result before finishing. Refusing, or pressing back, opens an error dialog from the
 * base activity and leaves the screen open.
 */
package com.syrafen.spboard.view;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.InputStream;

import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.Helpers;
import com.syrafen.spboard.demo.R;

public class TermsAndConds extends TmfActivity
{
    //-----------------------------------------------------------------------//
    // Local data

    private WebView mWebView;

    private LinearLayout mWebViewHolder;

    //-----------------------------------------------------------------------//
    // Local Commands

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, otherwise the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.terms_and_conditions);

        findViewById(R.id.TermsAgree)
            .setOnClickListener(mUDOk);

        findViewById(R.id.TermsDisagree)
            .setOnClickListener(mUDCancel);

        mWebViewHolder = (LinearLayout)findViewById(R.id.TermsWebHolder);

        loadLicence();
        // This is the default result, so the caller receives RESULT_CANCELED whenever the activity
        // ends other than through the agree button.
        setResult(RESULT_CANCELED);
    }

    //-----------------------------------------------------------------------//
    // Web view thing

    //-----------------------------------------------------------------------//
    private void loadLicence()
    {
        mWebView = new WebView(this);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(false);

        String data="";

        mWebView.setBackgroundColor(Color.parseColor("#ffffff"));

        try{
            InputStream data_stream = getAssets().open("terms_wh.html");
            data = Helpers.convertStreamToString(data_stream);
        }catch (Exception e){
            // On any read failure the error is only logged and data keeps its initial value, so
            // the view is still built and added.
            Dbg.e(e);
        }

        // loadData treats its data as URL-encoded, so the HTML is percent-encoded first; otherwise
        // characters such as '%' or '#' in the page would be misread.
        mWebView.loadData( Uri.encode(data), "text/html", "UTF-8");
        mWebView.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT ) );

        int cur_font=mWebView.getSettings().getDefaultFontSize();
        // Shrinks the text by three points from the WebView's default; for example, 16 becomes 13.
        mWebView.getSettings().setDefaultFontSize(cur_font-3);

        mWebViewHolder.addView(mWebView);
    }

    //-----------------------------------------------------------------------//

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean res=false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            showNoGo();
            // Returning true consumes the back key, so back shows the refusal message instead of
            // closing the screen; other keys get the base handling.
            res = true;
            break;

        default:
            res = super.onKeyDown(keyCode, event);
            break;
        }
        return res;
    }

    //-----------------------------------------------------------------------//
    // User Dialog

    private View.OnClickListener mUDOk = new View.OnClickListener()
    {
        public void onClick( View aView )
        {
            // The OK result has to be set before finish() for the caller to receive it.
            setResult(RESULT_OK);
            finish();
        }
    };

    //-----------------------------------------------------------------------//
    private View.OnClickListener mUDCancel = new View.OnClickListener(){
        public void onClick( View aView ){
            showNoGo();
        }
    };

    //-----------------------------------------------------------------------//
    private void showNoGo(){
        showErrorDialog("Aby móc używać aplikacji musisz zaakceptować warunki licencji.");
    }

}
