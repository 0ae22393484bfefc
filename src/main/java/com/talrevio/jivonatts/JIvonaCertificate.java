package com.talrevio.jivonatts;

/**
 * A certificate loaded into a {@link JIvonaInstance}.
 */
public class JIvonaCertificate {


	static {
		System.loadLibrary("jivonatts_native");
	}

	/**
	 * Stays zero until the certificate is set from outside this class; a new certificate owns
	 * nothing.
	 */
	private long tts_certificatePtr;

	public JIvonaCertificate() {
		super();
		tts_certificatePtr = 0;
	}


	/** Retrieves the information of the certificate for the given key. */
	public native String get(String key);

}
