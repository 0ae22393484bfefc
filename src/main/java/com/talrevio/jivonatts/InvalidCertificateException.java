package com.talrevio.jivonatts;

/**
 * Thrown by the library when a certificate is invalid.
 */
public class InvalidCertificateException extends JIvonaException {

	private static final long serialVersionUID = 1333691630226740377L;

	/**
	 * Only this package constructs it; loadCertificate declares it for rejected data.
	 */
	InvalidCertificateException(String msg) {
		super(msg);
	}

	InvalidCertificateException(String msg, Throwable cause) {
		super(msg, cause);
	}

	
}
