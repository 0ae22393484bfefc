package com.syrafen.inspect;

/**
 * Holds only USER, which incident reports send as app_user.
 */
public class G {
	/** the user id that the incident reports carry */
	public static String USER;
}
