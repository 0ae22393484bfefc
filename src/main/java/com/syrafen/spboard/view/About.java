/*
 * Shows a title-less about screen with three text views that render HTML anchors (two mailto links
 * and one web link) as tappable links. It also has an image that opens the same web address
 * through an ACTION_VIEW intent, in a viewer the system chooses.
 */
package com.syrafen.spboard.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syrafen.spboard.demo.R;

public class About extends TmfActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android throws if a
		// window feature is requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		TextView infoView = (TextView) findViewById(R.id.AboutMailOffice);
		infoView.setText(Html
				.fromHtml("Biuro: <a href=\"mailto:biuro@company.example\">biuro@company.example</a>"));
		// Without LinkMovementMethod the anchor is still drawn as a link, but taps on it are
		// ignored.
		infoView.setMovementMethod(LinkMovementMethod.getInstance());

		TextView supportView = (TextView) findViewById(R.id.AboutMailSupport);
		supportView.setText(Html
				.fromHtml("Pomoc: <a href=\"mailto:pomoc@company.example\">pomoc@company.example</a>"));
		supportView.setMovementMethod(LinkMovementMethod.getInstance());

		TextView shopLink = (TextView) findViewById(R.id.AboutShopLink);
		shopLink.setText(Html
				.fromHtml("<a href=\"http://store.example/\">store.example/</a>"));
		shopLink.setMovementMethod(LinkMovementMethod.getInstance());

		findViewById(R.id.AboutShopImage).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://store.example/")));
					}
				});

	}
}
