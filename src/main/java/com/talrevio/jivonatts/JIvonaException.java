/*
 * Checked base of the library's exceptions; package-private constructors keep their creation
 * inside this package.
 */
package com.talrevio.jivonatts;

public abstract class JIvonaException extends Exception {

	private static final long serialVersionUID = 6475965336329265206L;

	JIvonaException(String msg) {
		super(msg);
	}

	JIvonaException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
