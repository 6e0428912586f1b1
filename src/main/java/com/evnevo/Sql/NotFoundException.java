package com.evnevo.Sql;

/**
 * The record that was asked for does not exist.
 */
public class NotFoundException extends Exception {

	public NotFoundException(String strMessage) {
		super(strMessage);
	}
}
