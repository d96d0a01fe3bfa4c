/*
 * Checked exception set on a response when the service answers 401, carrying the number of tries
 * made.
 */
package de.sydevia.mobile.android.smslib.services;

/**
 * The service refused the credentials (HTTP 401).
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * setResponse always passes 1.
	 */
	private final int numberOfTries;

	public AuthenticationException(int numberOfTries) {
		super("authentication failed after " + numberOfTries + " tries");
		this.numberOfTries = numberOfTries;
	}

	public int getNumberOfTries() {
		return numberOfTries;
	}
}
