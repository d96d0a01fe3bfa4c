/*
 * Holds the result of one blacklist request and parses a fetched list into BlacklistEntry objects.
 * Construction, the response body and the mapping of action strings come from
 * AbstractServiceResponse.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import android.os.Parcelable;

import de.sydevia.mobile.android.smslib.model.BlacklistEntry;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistServiceResponse extends
		AbstractServiceResponse<BlacklistServiceAction> {
	
	private static final String TAG = "BlacklistServiceResponse";

	/**
	 * Unique serial version.
	 * 
	 * @see java.io.Serializable
	 */
	private static final long serialVersionUID = 8587920705397817123L;

	public BlacklistServiceResponse(BlacklistServiceAction action) {
		super(action);
	}

	public BlacklistServiceResponse(BlacklistServiceAction action,
			HttpResponse response) {
		super(action, response);
	}

	public BlacklistServiceResponse(Parcelable in) {
		super(in);
	}

	/**
	 * Returns the list of all entries in the user's blacklist.
	 * 
	 * @return List<BlacklistEntry> The entries in the user's blacklist.
	 * @see ActionFetchList
	 */
	public List<BlacklistEntry> getEntries() {
		ArrayList<BlacklistEntry> entries = new ArrayList<BlacklistEntry>();
		try {
			// The body must be a JSON object whose entries array, under the key from
			// BlacklistEntry.Node.entries, holds one object per entry. On any JSONException the
			// error is logged and the entries parsed so far are returned, so a malformed body
			// gives an empty or partial list rather than an exception.
			final JSONObject json = new JSONObject(responseBody);
			final JSONArray jEntries = json
					.getJSONArray(BlacklistEntry.Node.entries.name());
			for (int i = 0; i < jEntries.length(); i++) {
				BlacklistEntry be = new BlacklistEntry(jEntries.getJSONObject(i));
				entries.add(be);
			}
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage());
		}
		return entries;
	}

	@Override
	protected BlacklistServiceAction getAction(String value) {
		// Maps a stored action string back to the enum; unknown strings give null.
		return BlacklistServiceAction.create(value);
	}

}
