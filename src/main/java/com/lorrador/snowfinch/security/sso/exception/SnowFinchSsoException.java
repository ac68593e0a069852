/*
 * Checked exception whose constructors pass an optional message and causing exception straight to
 * Exception.
 */
package com.lorrador.snowfinch.security.sso.exception;

public class SnowFinchSsoException extends Exception {

	private static final long serialVersionUID = 1L;

	public SnowFinchSsoException() {
		super();
	}

	public SnowFinchSsoException(String message) {
		super(message);
	}

	/**
	 * The message becomes the cause's toString(), or null when the cause is null.
	 */
	public SnowFinchSsoException(Exception e) {
		super(e);
	}

	public SnowFinchSsoException(String message, Exception e) {
		super(message, e);
	}

}
