/*
 * Makes one request to the update URI, as HEAD or as GET according to the constructor flag. The
 * response object gets the same flag and the last processed time. It uses these to decide whether
 * the info changed and whether there is a body to parse.
 */
package de.sydevia.mobile.android.smslib.services.update;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

/**
 * Asks the update info at the update URI: HEAD to learn its Last-Modified, GET for the JSON.
 */
public class ActionFetchUpdateInfo extends AbstractServiceAction<ApplicationUpdateAction, ApplicationUpdateResponse> {

	private final boolean isHeadRequest;
	private final long lastUpdate;
	private final String updateUri;

	/**
	 * @param lastUpdate the Last-Modified time (ms) of the info processed last.
	 */
	public ActionFetchUpdateInfo(AbstractService<?, ?> owner, boolean isHeadRequest, long lastUpdate, String updateUri) {
		super(owner);
		this.isHeadRequest = isHeadRequest;
		this.lastUpdate = lastUpdate;
		this.updateUri = updateUri;
	}

	@Override
	public ApplicationUpdateAction getActionType() {
		return ApplicationUpdateAction.PULL;
	}

	@Override
	public ApplicationUpdateResponse call() throws Exception {
		ApplicationUpdateResponse response = new ApplicationUpdateResponse(isHeadRequest, lastUpdate);
		// A HEAD answer has no body, so the response skips JSON parsing for it.
		executeHttpRequest(isHeadRequest ? new HttpHead(updateUri) : new HttpGet(updateUri), response);
		return response;
	}
}
