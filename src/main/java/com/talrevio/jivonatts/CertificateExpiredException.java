package com.talrevio.jivonatts;

/** Thrown by the library when a certificate has expired. */
public class CertificateExpiredException extends JIvonaException {

	private static final long serialVersionUID = 4631285267305331408L;

	/**
	 * Package-private constructors, so only code in this package raises this exception.
	 */
	CertificateExpiredException(String msg) {
		super(msg);
	}

	CertificateExpiredException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
}
