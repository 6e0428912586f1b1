package com.evnevo.Tools.encrypt;

/**
 * An encryption that failed; the cause tells why.
 */
public class ExcryptException extends Exception {

	public ExcryptException(Throwable cause) {
		super(cause);
	}
}
