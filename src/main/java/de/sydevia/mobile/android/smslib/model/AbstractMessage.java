/*
 * Holds the fields shared by outgoing messages and leaves their JSON form to subclasses, which
 * read the protected fields directly.
 */
package de.sydevia.mobile.android.smslib.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message the app submits to the service as XMS JSON.
 */
public abstract class AbstractMessage {

	protected String sender;
	protected String[] recipients;
	protected String body;
	/** When to send it, in milliseconds; 0 or a past time means now. */
	protected long sendTimestamp;

	protected AbstractMessage(String sender, String[] recipients, String body, long sendTimestamp) {
		this.sender = sender;
		// The array reference is stored as given, so later changes by the caller show through
		// getRecipients and toJson.
		this.recipients = recipients;
		this.body = body;
		this.sendTimestamp = sendTimestamp;
	}

	public String getSender() {
		return sender;
	}

	public String[] getRecipients() {
		return recipients;
	}

	public String getBody() {
		return body;
	}

	public long getSendTimestamp() {
		return sendTimestamp;
	}

	/**
	 * The XMS JSON of the submission.
	 */
	public abstract JSONObject toJson() throws JSONException;
}
