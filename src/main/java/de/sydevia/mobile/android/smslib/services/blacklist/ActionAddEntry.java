/*
 * Adds phone numbers to an owner's blacklist by POSTing them as a URL-encoded form to the owner's
 * Blacklist path on the FREEMESSAGE service. The inherited executeHttpRequest sends the request
 * and fills the response.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ActionAddEntry extends AbstractBlacklistServiceAction {
	
	private static final String TAG = "ActionAddEntry";

	private final String ownerPhone;
	private final String[] blacklistNumbers;

	public ActionAddEntry(AbstractService owner, String ownerPhone,
			String[] blacklistNumbers) {
		super(owner);
		this.ownerPhone = ownerPhone;
		this.blacklistNumbers = blacklistNumbers;
	}

	@Override
	public BlacklistServiceAction getActionType() {
		return BlacklistServiceAction.ADD_ENTRY;
	}

	@Override
    public BlacklistServiceResponse call() throws Exception {
		BlacklistServiceResponse response = new BlacklistServiceResponse(
				getActionType());
		// The URL is the service base URI, then the owner number, then /Blacklist; nothing is
		// inserted between the base and the number, so the base must supply its own trailing
		// separator.
		final HttpPost req = new HttpPost(
				getBaseUri(ServiceName.FREEMESSAGE_SERVICE) + ownerPhone
						+ "/"
						+ BlacklistService.ENDPOINT_SEGMENT);
		req.setHeader("Accept", "application/json");
		ArrayList<NameValuePair> dataList = new ArrayList<NameValuePair>();
		// Each number becomes its own blacklistedPhonenumber field, so two numbers a and b give
		// blacklistedPhonenumber=a&blacklistedPhonenumber=b in the body.
		for (String number : blacklistNumbers) {
			dataList.add(new BasicNameValuePair("blacklistedPhonenumber",
					number));
		}
		final UrlEncodedFormEntity data = new UrlEncodedFormEntity(dataList,
				"UTF-8");
		req.setEntity(data);
		// Set explicitly so the header declares UTF-8 together with the form type.
		req.setHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		executeHttpRequest(req, response);
		return response;
    }
}
