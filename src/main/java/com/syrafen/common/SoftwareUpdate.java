/*
 * Checks for an app update over HTTP and starts installing a downloaded package. getUpdateUrl
 * sends a GET request with app name, version, IMEI and user ID as URL-encoded query parameters,
 * and returns the response body as text from convertStreamToString. install hands an APK path to
 * the system package installer.
 */
package com.syrafen.common;

import com.syrafen.spboard.Dbg;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

public final class SoftwareUpdate {
	public static String getUpdateUrl(final String imei, final String user_id) {
		final HttpClient httpclient = new DefaultHttpClient();
		final StringBuilder sb = new StringBuilder(1024);
		final String url;
		String ret = null;
		sb.append("http://updates.example/software_updates/check");
		sb.append("?app_name=").append(
				URLEncoder.encode("mowik_android_demo_tester_i2"));
		sb.append("&app_version=").append(
				URLEncoder.encode(""));
		sb.append("&app_imei=").append(URLEncoder.encode(imei));
		sb.append("&app_user=").append(URLEncoder.encode(user_id));

		url = sb.toString();
		Dbg.i("AU Query: " + url);

		final HttpGet httpget = new HttpGet(url);
		HttpResponse response;
		try {
			// An unknown host or a connect timeout yields a fixed message starting with "ERR:";
			// any other failure, or a response without an entity, leaves null. The client is used
			// once, and its connection manager is shut down in every case.
			response = httpclient.execute(httpget);
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				final InputStream instream = entity.getContent();
				ret = Helpers.convertStreamToString(instream);
				instream.close();
			}
		} catch (final UnknownHostException uhex) {
			Dbg.e(uhex);
			ret = "ERR:Nie uda\u0142o si\u0119 odnale\u017a\u0107 serwera. Sprawd\u017a czy masz dzia\u0142aj\u0105ce po\u0142\u0105czenie z internetem.";
		} catch (final ConnectTimeoutException ctex) {
			Dbg.e(ctex);
			ret = "ERR:Serwer zbyt d\u0142ugo nie odpowiada. Spr\u00f3buj p\u00f3\u017aniej.";
		} catch (final Exception e) {
			Dbg.e(e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return ret;
	}

	public static void install(final Context cntx, final String path) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is required when cntx is not an Activity, such as an application
		// or service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)),
				"application/vnd.android.package-archive");

		cntx.startActivity(intent);
	}

}
