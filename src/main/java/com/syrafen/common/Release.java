/*
 * Holds the release code as one public string constant.
 */
package com.syrafen.common;

public class Release {
	public static final String CODE = "";
}
