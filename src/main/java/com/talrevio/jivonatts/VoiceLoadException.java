package com.talrevio.jivonatts;

/**
 * Thrown when a voice can not be loaded.
 */
public class VoiceLoadException extends JIvonaException {

	private static final long serialVersionUID = 2052765661394163804L;

	/**
	 * Only this package constructs it, for example when load fails.
	 */
	VoiceLoadException(String msg) {
		super(msg);
	}

	VoiceLoadException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
