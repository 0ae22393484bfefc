package com.talrevio.jivonatts;

/**
 * Thrown for a value out of range either at parameter setup or at other
 * values, like adding voices to a streamer.
 */
public class RangeException extends JIvonaException {


	private static final long serialVersionUID = 3634760772208308086L;



	/**
	 * Only this package constructs it, for values out of range.
	 */
	RangeException(String msg) {
		super(msg);
	}

	RangeException(String msg, Throwable cause) {
		super(msg, cause);
	}

	
}
