package com.talrevio.jivonatts;

/**
 * Thrown when execution is aborted by the user.
 */
public class UserAbortedException extends JIvonaException {

	private static final long serialVersionUID = 9055704849064306948L;


	/**
	 * Only this package constructs it.
	 */
	UserAbortedException(String msg) {
		super(msg);
	}

	UserAbortedException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
