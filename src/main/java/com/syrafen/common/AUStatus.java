package com.syrafen.common;

import android.content.Context;
import android.content.Intent;

import com.syrafen.common.properties.PString;
import com.syrafen.common.properties.Pint;

/**
 * The state of an update check or download, with SoftwareUpdater's STATUS_* values or the
 * download progress (0-100).
 */
public class AUStatus extends BroadcastMessage {

	/**
	 * Sets only the status; the error extra stays unset.
	 */
	public AUStatus(final Context context, final int status) {
		super(context);
		this.STATUS.set(status);
	}

	public AUStatus(final Context context, final int status, final String error) {
		this(context, status);
		this.ERROR.set(error);
	}

	/**
	 * Copies a received intent, so STATUS and ERROR read the sender's extras.
	 */
	public AUStatus(final Context cntx, final Intent intent) {
		super(cntx, intent);
	}

	public Pint STATUS = new Pint(this, "status");
	public PString ERROR = new PString(this, "error");
}
