package com.evnevo.CityLine;

/**
 * The CityLine server could not answer: an HTTP error status (its code) or a body that is not
 * its XML (code -1), as during maintenance.
 */
public class CLServerErrorException extends CLAPIException {
	public CLServerErrorException(int intCode, String strMessage) {
		super(intCode, strMessage);
	}
}
