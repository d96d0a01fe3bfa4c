/*
 * An IntentService that handles one send request at a time on its worker thread. It loads the
 * outbox SMS by id, POSTs it as XMS JSON to the submission endpoint, and stores the outcome as the
 * SMS's type. The endpoint is built from the host and suffix that a subclass supplies; only
 * getBaseHost and getBaseSuffix are read here. A send date in the future is passed as a query
 * parameter, and a successful answer then counts as queued rather than sent.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.model.SMS;
import de.sydevia.mobile.android.smslib.model.XMS;
import de.sydevia.mobile.android.smslib.services.HttpClientHolder;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageService;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.sydevia.mobile.android.smslib.util.URLBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a paid SMS through the submission service and moves it from the outbox to sent (queued
 * for a future send date) or failed. Start it with {@link #ACTION_SEND_SMS} and the outbox id of
 * the SMS in {@link #EXTRA_SMS_ID}.
 */
public abstract class SMSSendService extends IntentService {

	private static final String TAG = "SMSSendService";

	/** Action: send the outbox SMS named by {@link #EXTRA_SMS_ID}. */
	public static final String ACTION_SEND_SMS = ApplicationConstants.getInstance().getIntentAction("SMSSendService.SEND_SMS");

	/** Extra (long): the id of the SMS in the outbox (SMSProvider, -2 and below). */
	public static final String EXTRA_SMS_ID = ApplicationConstants.getInstance().getIntentExtra("SMS_ID");

	public SMSSendService() {
		super(TAG);
	}

	/**
	 * The path placed between the host root and the service name in getSubmissionUri.
	 */
	public abstract String getBaseSuffix();

	public abstract String getBaseHost();

	public abstract String getBaseHostPreLive();

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SEND_SMS.equals(intent.getAction())) {
			return;
		}
		// Gives -1 when the extra is missing. The null-body check below is what stops handling
		// when no SMS was loaded.
		SMS sms = new SMS(intent.getLongExtra(EXTRA_SMS_ID, -1));
		sms.populateSelf(this);
		if (sms.getBody() == null) {
			Log.w(TAG, "no SMS " + sms.getId());
			return;
		}
		// Decided once, before sending. E.g. a send date one hour ahead gives future=true, adds
		// ?sendDate=<ms> to the URI, and a 2xx answer stores QUEUED. A date of now or earlier
		// posts without the parameter and stores SENT.
		boolean future = sms.getSendDate() > System.currentTimeMillis();
		boolean sent = false;
		try {
			HttpPost req = new HttpPost(getSubmissionUri() + (future ? "?sendDate=" + sms.getSendDate() : ""));
			req.setHeader("Accept", "application/json");
			req.setHeader("Content-Type", XMS.MIME_JSON);
			req.setEntity(new StringEntity(toXms(sms).toString(), "UTF-8"));
			// The credentials are read from stored data on each send. Any exception in this block,
			// from the network or from building the JSON, leaves sent false.
			HttpResponse response = HttpClientHolder.getInstance().execute(req, URLBuilder.getEncodedCredentialsFromData());
			int status = response.getStatusLine().getStatusCode();
			// Reading the body consumes the entity; its text is only logged.
			Log.d(TAG, "submission " + status + " " + EntityUtils.toString(response.getEntity()));
			// Only 2xx counts as success: e.g. 204 counts as sent, while 302 or 409 count as
			// failed.
			sent = status >= 200 && status < 300;
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		// The type is always written, so a failed send also leaves the outbox, marked FAILED.
		sms.setType(!sent ? SMS.SMSType.FAILED : future ? SMS.SMSType.QUEUED : SMS.SMSType.SENT);
		sms.insertOrUpdateSelf(this);
	}

	/**
	 * @return the submission URI: https://getBaseHost() or, with the setting "serviceHost",
	 *         http://serviceHost, then getBaseSuffix() and the submission endpoint.
	 */
	private String getSubmissionUri() {
		return URLBuilder.getRoot(getBaseHost()) + getBaseSuffix()
				+ de.sydevia.mobile.android.smslib.services.ServiceName.SMS_SUBMISSION_SERVICE + "/" + FreeMessageService.ENDPOINT_SEND;
	}

	/**
	 * The XMS JSON of a paid SMS.
	 */
	private JSONObject toXms(SMS sms) throws Exception {
		// An SMS without its own sender uses the senderNumber setting, or an empty string when
		// that is unset.
		String from = sms.getFrom();
		if (TextUtils.isEmpty(from)) {
			from = PreferencesHelper.getDefault(this).getString("senderNumber", "");
		}
		JSONObject json = new JSONObject();
		json.put("messageType", "SMS");
		json.put("sender", from);
		// The recipients are stored comma-separated, e.g. "a,b" becomes ["a","b"].
		json.put("recipients", new JSONArray(TextUtils.split(sms.getTo(), ",")));
		json.put("body", sms.getBody());
		return json;
	}
}
