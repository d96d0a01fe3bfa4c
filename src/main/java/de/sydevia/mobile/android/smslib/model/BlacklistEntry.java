/*
 * Wraps one object of the blacklist's entries array, read by the key names in Node.
 */
package de.sydevia.mobile.android.smslib.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A number the user blocked for free messages.
 */
public class BlacklistEntry {

	/**
	 * The keys of the service's JSON: {"entries":[{"id":..,"blacklistedPhonenumber":..}]}.
	 */
	public static enum Node {
		entries, id, blacklistedPhonenumber
	}

	private final int id;
	private final String number;

	public BlacklistEntry(JSONObject json) throws JSONException {
		// getInt and getString throw JSONException when a key is missing, so a partial entry is
		// never built.
		this.id = json.getInt(Node.id.name());
		this.number = json.getString(Node.blacklistedPhonenumber.name());
	}

	/** The id RemoveEntry takes. */
	public int getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}
}
