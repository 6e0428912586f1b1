package com.evnevo.CityLine;

/**
 * An error that the CityLine server answered, with its code (for example 11004 for a wrong
 * password, 12009 for a seat another transaction holds, 15204 for no special offer), or code 0
 * when the answer does not match the request.
 */
public class CLAPIException extends Exception {
	public int intCode;

	public CLAPIException(int intCode, String strMessage) {
		super(strMessage);
		this.intCode = intCode;
	}

	public int getErrorCode() {
		return intCode;
	}
}
