/*
 * Checked exception that carries an optional detail message and adds nothing else beyond
 * Exception.
 */
package com.syrafen.spboard.exceptions;

public class StorageUnaException extends Exception{

    private static final long serialVersionUID = -4571732906966062890L;

    public StorageUnaException() {
        super();
    }

    public StorageUnaException(String detailMessage) {
        super(detailMessage);
    }

}
