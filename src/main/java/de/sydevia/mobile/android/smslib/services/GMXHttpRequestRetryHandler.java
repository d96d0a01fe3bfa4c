/*
 * Retry policy installed on the shared HTTP client by HttpClientHolder.
 */
package de.sydevia.mobile.android.smslib.services;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Retries a request twice after I/O errors, but not when the host cannot be reached at all.
 */
public class GMXHttpRequestRetryHandler implements HttpRequestRetryHandler {

	private static final int MAX_RETRIES = 2;

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		// executionCount counts failed attempts: failures 1 and 2 may be retried and the third
		// ends it, so there are at most three attempts.
		if (executionCount > MAX_RETRIES) {
			return false;
		}
		// InterruptedIOException also covers socket timeouts, so a timed-out request is not sent
		// again.
		return !(exception instanceof UnknownHostException || exception instanceof ConnectException
				|| exception instanceof InterruptedIOException || exception instanceof SSLException);
	}
}
