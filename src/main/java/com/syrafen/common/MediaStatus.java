/*
 * A BroadcastMessage subclass carrying one integer status, either given directly as STATUS_MOUNTED
 * or STATUS_UNMOUNTED or built from a received Intent.
 */
package com.syrafen.common;

import android.content.Context;
import android.content.Intent;

import com.syrafen.common.properties.Pint;

public class MediaStatus extends BroadcastMessage {

	public MediaStatus(final Context context, final int status) {
		super(context);

		this.STATUS.set(status);
	}

	public MediaStatus(final Context cntx, final Intent intent) {
		super(cntx, intent);
	}

	public static final int STATUS_MOUNTED = 0;
	public static final int STATUS_UNMOUNTED = 1;

	public Pint STATUS = new Pint(this, "status");
}
