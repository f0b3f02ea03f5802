/*
 * Checked exception carrying an optional message or cause; its three constructors pass straight to
 * Exception's matching constructors.
 */
package com.vmware.vcops.analytics.alertdef;

public class ResourceUnavailableException extends Exception {
	private static final long serialVersionUID = -8734557714145587496L;

	public ResourceUnavailableException() {
		super();
	}

	public ResourceUnavailableException(String message) {
		super(message);
	}

	public ResourceUnavailableException(Throwable e) {
		super(e);
	}
}
