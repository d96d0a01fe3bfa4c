/*
 * Removes one blacklist entry by its numeric id with an HTTP DELETE on the owner's Blacklist path
 * of the FREEMESSAGE service; executeHttpRequest fills the response.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import org.apache.http.client.methods.HttpDelete;

public class ActionRemoveEntry extends AbstractBlacklistServiceAction {
	
	private static final String TAG = "ActionRemoveEntry";

	private final String ownerPhone;
	private final int entryId;

	public ActionRemoveEntry(AbstractService owner, String ownerPhone,
			int entryId) {
		super(owner);
		this.ownerPhone = ownerPhone;
		this.entryId = entryId;
	}

	@Override
	public BlacklistServiceAction getActionType() {
		return BlacklistServiceAction.REMOVE_ENTRY;
	}

	@Override
    public BlacklistServiceResponse call() throws Exception {
		BlacklistServiceResponse response = new BlacklistServiceResponse(
				getActionType());
		// The id is the last path segment, for example id 7 gives <base><owner>/Blacklist/7;
		// unlike the other two actions, no Accept header is set.
		final HttpDelete req = new HttpDelete(
				getBaseUri(ServiceName.FREEMESSAGE_SERVICE)
						+ ownerPhone + "/"
						+ BlacklistService.ENDPOINT_SEGMENT + "/" + entryId);
		executeHttpRequest(req, response);
		return response;
    }
}
