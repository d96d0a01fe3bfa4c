/*
 * Copies the message and stack trace of an HTTP connect failure into a plain ConnectException,
 * leaving out the host object and the cause.
 */
package de.sydevia.mobile.android.smslib.util;

import org.apache.http.conn.HttpHostConnectException;

import java.net.ConnectException;

/**
 * Stands for an {@link HttpHostConnectException} whose host cannot be serialized: same message and
 * stack trace, no host.
 */
public class SerializableHttpHostConnectException extends ConnectException {

	private static final long serialVersionUID = 1L;

	public SerializableHttpHostConnectException(HttpHostConnectException exception) {
		super(exception.getMessage());
		setStackTrace(exception.getStackTrace());
	}
}
