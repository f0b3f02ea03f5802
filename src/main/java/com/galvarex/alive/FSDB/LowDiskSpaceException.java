/*
 * Subtype of FSDBException that carries only a message, passed straight to the parent constructor.
 */
package com.galvarex.alive.FSDB;

public class LowDiskSpaceException extends FSDBException {

	public LowDiskSpaceException(String message) {
		super(message);
	}
}
