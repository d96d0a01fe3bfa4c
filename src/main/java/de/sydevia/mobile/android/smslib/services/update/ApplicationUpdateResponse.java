/*
 * Holds the result of one update request and answers version questions about it. onSetResponse
 * parses the body of a successful GET into json, using the inherited isSuccess and responseBody;
 * HEAD answers keep the empty object. The query methods read either the Last-Modified header of
 * httpResponse, for isModified, or the three parts of json. The parts are read through getVersion
 * and getText, which give -1 or null for a missing part or field.
 */
package de.sydevia.mobile.android.smslib.services.update;

import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.client.utils.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update info. A HEAD answer tells only Last-Modified; a GET answer carries JSON with up to
 * three parts, each {"version":int,"title":..,"text":..}: "force" (installed versions below it
 * must update), "current" (the version in the store) and "note" (an incident note for installed
 * versions up to it).
 */
public class ApplicationUpdateResponse extends AbstractServiceResponse<ApplicationUpdateAction> {

	private static final String TAG = "ApplicationUpdateResponse";

	private static final String FORCE = "force";
	private static final String CURRENT = "current";
	private static final String NOTE = "note";

	private final boolean isHeaderResponse;
	private final long lastUpdate;
	/**
	 * Starts empty, so every query works on HEAD answers and failed requests, which all report no
	 * parts.
	 */
	private JSONObject json = new JSONObject();

	/**
	 * @param lastUpdate the Last-Modified time (ms) of the info processed last.
	 */
	public ApplicationUpdateResponse(boolean isHeaderResponse, long lastUpdate) {
		super(ApplicationUpdateAction.PULL);
		this.isHeaderResponse = isHeaderResponse;
		this.lastUpdate = lastUpdate;
	}

	@Override
	protected ApplicationUpdateAction getAction(String value) {
		return ApplicationUpdateAction.create(value);
	}

	@Override
	protected void onSetResponse() {
		// On success, an empty or whitespace-only body keeps the empty json, so isEmpty is true. A
		// body that is not JSON turns the response into a failure.
		if (isSuccess && !isHeaderResponse && responseBody.trim().length() > 0) {
			try {
				json = new JSONObject(responseBody);
			} catch (JSONException e) {
				Log.w(TAG, e);
				isSuccess = false;
			}
		}
	}

	public boolean isHeaderResponse() {
		return isHeaderResponse;
	}

	/**
	 * @return the Last-Modified date of the info, or null when not told.
	 */
	public Date getLastModified() {
		Header header = httpResponse == null ? null : httpResponse.getFirstHeader("Last-Modified");
		// Without the header, or without an HTTP response, the result is null.
		return header == null ? null : DateUtils.parseDate(header.getValue());
	}

	/**
	 * @return true when the info changed since it was processed last (or its date is unknown).
	 */
	public boolean isModified() {
		Date lastModified = getLastModified();
		// E.g. with lastUpdate 1000, a Last-Modified of 2000 ms gives true and an equal time gives
		// false. A response without the header always counts as modified.
		return lastModified == null || lastModified.getTime() > lastUpdate;
	}

	/**
	 * @return true when the info has none of its parts.
	 */
	public boolean isEmpty() {
		return !isForceUpdate() && !isUpdate() && !isNote();
	}

	public boolean isForceUpdate() {
		return json.has(FORCE);
	}

	public boolean isForceNeeded(int installedVersion) {
		// The comparison is strict: with force version 40, installed 39 must update and 40 need
		// not. A force part without a version gives -1, so nothing is forced.
		return isForceUpdate() && installedVersion < getVersion(FORCE);
	}

	public boolean isUpdate() {
		return json.has(CURRENT);
	}

	public boolean isUpdateAvailable(int installedVersion) {
		// The same strict rule for current: installed 39 against current 40 offers the update.
		return isUpdate() && installedVersion < getCurrent();
	}

	public boolean isNote() {
		return json.has(NOTE);
	}

	public boolean isNoteNeeded(int installedVersion) {
		// Inclusive, unlike the other two: note version 40 is shown to installed 40 and below.
		return isNote() && installedVersion <= getNote();
	}

	public String getForceTitle() {
		return getText(FORCE, "title");
	}

	public String getForceText() {
		return getText(FORCE, "text");
	}

	public int getCurrent() {
		return getVersion(CURRENT);
	}

	public String getCurrentTitle() {
		return getText(CURRENT, "title");
	}

	public String getCurrentText() {
		return getText(CURRENT, "text");
	}

	public int getNote() {
		return getVersion(NOTE);
	}

	public String getNoteTitle() {
		return getText(NOTE, "title");
	}

	public String getNoteText() {
		return getText(NOTE, "text");
	}

	private int getVersion(String part) {
		JSONObject o = json.optJSONObject(part);
		// -1 marks a missing part or version, so the force, update and note checks above all come
		// out false for any installed version of 0 or more.
		return o == null ? -1 : o.optInt("version", -1);
	}

	private String getText(String part, String field) {
		JSONObject o = json.optJSONObject(part);
		// With the null fallback, a missing field gives null rather than an empty string.
		return o == null ? null : o.optString(field, null);
	}
}
