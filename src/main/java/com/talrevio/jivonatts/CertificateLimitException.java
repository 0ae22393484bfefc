package com.talrevio.jivonatts;

/**
 * Thrown when a limit of the certificate is exceeded.
 */
public class CertificateLimitException extends JIvonaException {

	private static final long serialVersionUID = 2915578644101155662L;

	/**
	 * Only this package constructs it; callers can catch it but not throw it.
	 */
	CertificateLimitException(String msg) {
		super(msg);
	}

	CertificateLimitException(String msg, Throwable cause) {
		super(msg, cause);
	}

	
}
