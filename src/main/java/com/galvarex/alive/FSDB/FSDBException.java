package com.galvarex.alive.FSDB;

/**
 * Checked exception of the FSDB file store. The native accessor throws it with the store's error text.
 */
public class FSDBException extends Exception {

    private static final long serialVersionUID = 3120742526317744529L;

    public FSDBException() {
        super();
    }

    public FSDBException(String message) {
        super(message);
    }
}
