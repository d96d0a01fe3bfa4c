/*
 * Eagerly built singleton wrapping one DefaultHttpClient with a pooling connection manager, shared
 * timeouts, a fixed user agent and the retry handler. Every request passes through execute, which
 * adds Basic authentication.
 */
package de.sydevia.mobile.android.smslib.services;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;

/**
 * Holds the one HTTP client all service requests share.
 */
public final class HttpClientHolder {

	private static final String USER_AGENT = "SmsLib-Android";
	/**
	 * Used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT_MS = 30000;

	private static final HttpClientHolder instance = new HttpClientHolder();

	private final DefaultHttpClient httpClient;

	private HttpClientHolder() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParamBean protocol = new HttpProtocolParamBean(params);
		// Expect: 100-continue is switched off, so request bodies go out without waiting for an
		// interim answer.
		protocol.setUseExpectContinue(false);
		protocol.setUserAgent(USER_AGENT);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		// The pooling manager lets several threads use the one client at once.
		httpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
		httpClient.setHttpRequestRetryHandler(new GMXHttpRequestRetryHandler());
	}

	public static HttpClientHolder getInstance() {
		return instance;
	}

	public String getUserAgent() {
		return USER_AGENT;
	}

	/**
	 * Executes the request with HTTP Basic authentication.
	 * @param encodedCredentials base64 of "user:password".
	 */
	public HttpResponse execute(HttpUriRequest request, String encodedCredentials) throws IOException {
		// setHeader replaces any Authorization header already on the request.
		request.setHeader("Authorization", "Basic " + encodedCredentials);
		return httpClient.execute(request);
	}
}
