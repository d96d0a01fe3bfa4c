/*
 * Fetches an owner's blacklist with a GET on the owner's Blacklist path of the FREEMESSAGE
 * service, asking for JSON. The response is filled by the inherited executeHttpRequest and parsed
 * later through BlacklistServiceResponse.getEntries.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import org.apache.http.client.methods.HttpGet;

public class ActionFetchList extends AbstractBlacklistServiceAction {
	
	private static final String TAG = "ActionFetchList";

	private final String ownerPhone;

	public ActionFetchList(AbstractService owner, String ownerPhone) {
		super(owner);
		this.ownerPhone = ownerPhone;
	}

	@Override
	public BlacklistServiceAction getActionType() {
		return BlacklistServiceAction.FETCH_LIST;
	}

	@Override
	public BlacklistServiceResponse call() throws Exception {
		BlacklistServiceResponse response = new BlacklistServiceResponse(
				getActionType());
		// Same URL shape as the add action: base URI, owner number, /Blacklist.
		final HttpGet req = new HttpGet(
		        getBaseUri(ServiceName.FREEMESSAGE_SERVICE) + ownerPhone + "/"
						+ BlacklistService.ENDPOINT_SEGMENT);
		req.setHeader("Accept", "application/json");
		executeHttpRequest(req, response);
		return response;
	}
}
