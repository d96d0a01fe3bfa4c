/*
 * Turns a free message into the submission JSON and carries it between components as a Parcelable.
 * The parcel keeps the send time, which the JSON leaves out.
 */
package de.sydevia.mobile.android.smslib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A free message: sent through the free-message service instead of the phone network.
 */
public class FreeMessage extends AbstractMessage implements Parcelable {

	/**
	 * The keys of the XMS JSON.
	 */
	public static enum Node {
		/** The service's id of a message to one recipient; also the key of its delivery state. */
		xmsURI,
		messageType,
		sender,
		recipients,
		body,
		sendDate
	}

	/** The messageType of a free message; a paid SMS has "SMS". */
	public static final String MESSAGE_TYPE = "FREEMESSAGE";

	public FreeMessage(String sender, String[] recipients, String body, long sendTimestamp) {
		super(sender, recipients, body, sendTimestamp);
	}

	/**
	 * The send date goes as a query parameter of the submission, not in the JSON.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(Node.messageType.name(), MESSAGE_TYPE);
		json.put(Node.sender.name(), sender);
		JSONArray to = new JSONArray();
		// Recipients are copied into the JSONArray in their order; a null recipients array throws
		// NullPointerException here.
		for (String recipient : recipients) {
			to.put(recipient);
		}
		json.put(Node.recipients.name(), to);
		json.put(Node.body.name(), body);
		return json;
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is sender, recipients, body, time; createFromParcel must read in exactly
		// this order.
		dest.writeString(sender);
		dest.writeStringArray(recipients);
		dest.writeString(body);
		dest.writeLong(sendTimestamp);
	}

	public static final Parcelable.Creator<FreeMessage> CREATOR = new Parcelable.Creator<FreeMessage>() {
		public FreeMessage createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the reads run in the same order as
			// the writes in writeToParcel.
			return new FreeMessage(in.readString(), in.createStringArray(), in.readString(), in.readLong());
		}

		public FreeMessage[] newArray(int size) {
			return new FreeMessage[size];
		}
	};
}
