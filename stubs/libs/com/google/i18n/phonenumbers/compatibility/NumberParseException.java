package com.google.i18n.phonenumbers.compatibility;

/**
 * Stands in for the "compatibility" NumberParseException of the phone number library build the
 * code was written against, which cannot be had. It hands on to libphonenumber's own
 * {@link com.google.i18n.phonenumbers.NumberParseException} (its cause). Unlike that one it is
 * unchecked, so callers catch it only where they act on it.
 */
public class NumberParseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NumberParseException(com.google.i18n.phonenumbers.NumberParseException cause) {
		super(cause.getMessage(), cause);
	}
}
