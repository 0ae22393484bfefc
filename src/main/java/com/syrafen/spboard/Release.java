/*
 * Holds the release code string as a compile-time constant.
 */
package com.syrafen.spboard;

	public class Release {
		public static final String CODE = "";
}
