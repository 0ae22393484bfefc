/*
 * Declared by native operations such as loadCertificate, destroy, unload and dictSave.
 */
package com.talrevio.jivonatts;

public class SystemException extends JIvonaException {

	private static final long serialVersionUID = 1428959660619239157L;

	SystemException(String msg) {
		super(msg);
	}

	SystemException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
