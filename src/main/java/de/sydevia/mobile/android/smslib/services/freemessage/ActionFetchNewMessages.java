/*
 * Requests one page of new messages for an owner number with a GET to the MessageFetch endpoint,
 * passing the offset and amount as query parameters. The paging values and the auto-fetch flag are
 * stored on the response before the request runs, so whatever handles the response can see which
 * page it holds.
 */
package de.sydevia.mobile.android.smslib.services.freemessage;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import org.apache.http.client.methods.HttpGet;

public class ActionFetchNewMessages extends AbstractFreemessageServiceAction {
	private static final String TAG = "ActionFetchNewMessages";

	private final boolean autoFetchAll;
	private final int amount;
	private final int offset;
	private final String ownerPhone;

	/**
	 * This constructor defaults autoFetchAll to true.
	 */
	public ActionFetchNewMessages(AbstractService owner, String ownerPhone, final int offset, final int amount) {
		this(owner, ownerPhone, offset, amount, true);
	}

	public ActionFetchNewMessages(AbstractService owner, String ownerPhone, final int offset, final int amount,
			final boolean autoFetchAll) {
		super(owner);
		this.ownerPhone = ownerPhone;
		this.offset = offset;
		this.amount = amount;
		this.autoFetchAll = autoFetchAll;
	}

	@Override
	public FreeMessageServiceAction getActionType() {
		return FreeMessageServiceAction.FETCH_NEW_MESSAGES;
	}

	@Override
	public FreemessageServiceResponse call() throws Exception {
		FreemessageServiceResponse response = new FreemessageServiceResponse(getActionType());

		Uri.Builder uri = getBaseUri(ServiceName.FREEMESSAGE_SERVICE).buildUpon();
		uri.appendEncodedPath(this.ownerPhone);
		uri.appendEncodedPath(FreeMessageService.ENDOINT_MESSAGEFETCH);
		// With offset 50 and amount 50, the query becomes ?!offset=50&!amount=50, because '!' is
		// left unescaped by appendQueryParameter.
		uri.appendQueryParameter("!offset", Integer.toString(offset));
		uri.appendQueryParameter("!amount", Integer.toString(amount));
		final HttpGet req = new HttpGet(uri.build().toString());
		req.setHeader("Accept", "application/json");

		// These values are set before executeHttpRequest so that they are already on the response
		// while the request is being handled.
		response.rememberPaging(offset, amount);
		response.setAutoFetchAll(autoFetchAll);

		executeHttpRequest(req, response);

		return response;
	}
}
