/*
 * Signals internal failures, including a range error from an instance's first certificate load.
 */
package com.talrevio.jivonatts;

/** Thrown when an internal error occurred. */
public class InternalException extends JIvonaException {


	private static final long serialVersionUID = -5220701838282137736L;


	InternalException(String msg) {
		super(msg);
	}

	InternalException(String msg, Throwable cause) {
		super(msg, cause);
	}

	
}
