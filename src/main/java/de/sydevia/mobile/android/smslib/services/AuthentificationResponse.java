/*
 * Response of the sign-in, with a single LOGIN action and the user type read from the JSON body.
 */
package de.sydevia.mobile.android.smslib.services;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of the sign-in request ({@link ActionLogin}): on success the user type, on 401 an
 * {@link AuthenticationException} as exception.
 */
public class AuthentificationResponse extends AbstractServiceResponse<AuthentificationResponse.Action> {

	/** The one action of the sign-in. */
	public enum Action implements IServiceAction {
		LOGIN;

		@Override
		public IServiceAction fromString(String serviceAction) {
			return LOGIN.name().equals(serviceAction) ? LOGIN : null;
		}
	}

	public AuthentificationResponse() {
		super(Action.LOGIN);
	}

	@Override
	protected Action getAction(String value) {
		// Always LOGIN, whatever the parcel named, since the sign-in has only one action.
		return Action.LOGIN;
	}

	/**
	 * @return 0 for a free user, 1 for a club user; 0 when unknown.
	 */
	public int getUserType() {
		try {
			// A missing userType field gives 0; a body that is not a JSON object, as after a
			// network failure, throws and also gives 0.
			return new JSONObject(responseBody).optInt("userType", 0);
		} catch (JSONException e) {
			return 0;
		}
	}
}
