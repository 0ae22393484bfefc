package com.syrafen.common;

import android.content.Context;
import android.content.Intent;

/**
 * A message sent between the app's parts as a broadcast. Its action is the message's class, as
 * EnvyActivity registers it; its properties live in the extras.
 */
public class BroadcastMessage extends Intent {

	public static final String CATEGORY = "com.syrafen.common.MESSAGE";

	public BroadcastMessage(final Context context) {
		// getClass() is the runtime class, so each subclass, such as AUStatus, gets its own
		// action.
		setAction(getClass().toString());
		addCategory(CATEGORY);
	}

	public BroadcastMessage(final Context context, final Intent intent) {
		// Action and category come from the copied intent and are not set again.
		super(intent);
	}
}
