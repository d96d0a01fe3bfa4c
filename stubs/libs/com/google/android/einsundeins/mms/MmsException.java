package com.google.android.einsundeins.mms;

/**
 * Stand-in for the MMS library's MmsException (the library is not available): thrown when an MMS
 * row cannot be read.
 */
public class MmsException extends Exception {

	public MmsException(String message) {
		super(message);
	}
}
