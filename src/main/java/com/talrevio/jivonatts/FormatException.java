package com.talrevio.jivonatts;

/**
 * Thrown if the input is malformed.
 */
public class FormatException extends JIvonaException {

	private static final long serialVersionUID = 8365868840669137458L;

	/**
	 * Only this package constructs it, for example when an input or dictionary entry is malformed.
	 */
	FormatException(String msg) {
		super(msg);
	}

	FormatException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
