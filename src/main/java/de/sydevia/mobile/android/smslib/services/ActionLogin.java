/*
 * Signs a user in by sending one GET to the submission service with credentials given by the
 * caller instead of the stored ones. It returns the resulting AuthentificationResponse whatever
 * the outcome.
 */
package de.sydevia.mobile.android.smslib.services;

import android.util.Base64;

import de.sydevia.mobile.android.smslib.util.Data;
import de.sydevia.mobile.android.smslib.util.Log;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;

/**
 * The sign-in: one GET of "UserInfo" at the SMS submission service with the given credentials.
 * Blocks, so call it off the UI thread.
 */
public final class ActionLogin {

	private static final String TAG = "ActionLogin";

	private ActionLogin() {
	}

	/**
	 * @return the response: {@link AuthentificationResponse#isSuccess()} and
	 *         {@link AuthentificationResponse#getUserType()}; on wrong credentials not successful
	 *         with an {@link AuthenticationException}, on a network failure with the IOException.
	 */
	public static AuthentificationResponse login(String username, String password) {
		AuthentificationResponse response = new AuthentificationResponse();
		// The base URI ends with a slash, so the path is appended directly.
		HttpGet request = new HttpGet(Data.getInstance().getUrlBuilder().getBaseUri(ServiceName.SMS_SUBMISSION_SERVICE) + "UserInfo");
		request.setHeader("Accept", "application/json");
		// NO_WRAP keeps the Base64 text on one line, since a line break would end the
		// Authorization header early. The bytes use the platform default charset.
		String credentials = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
		try {
			response.setResponse(HttpClientHolder.getInstance().execute(request, credentials));
		} catch (IOException e) {
			Log.w(TAG, e);
			response.setException(e);
		}
		return response;
	}
}
