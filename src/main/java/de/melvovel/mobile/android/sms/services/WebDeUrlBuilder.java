/*
 * Supplies the SMS URL builder with the submission path, the live and pre-live hosts, and two
 * client type strings. WebDeData returns a new instance of it from each getUrlBuilder call.
 */
package de.melvovel.mobile.android.sms.services;

import de.sydevia.mobile.android.smslib.services.sms.ISmsUrlBuilder;
import de.sydevia.mobile.android.smslib.util.URLBuilder;

public class WebDeUrlBuilder extends URLBuilder implements ISmsUrlBuilder {
	static final String CLIENTTYPE = "WEBDE_ANDROID";
	/**
	 * Returned by getNsClientType, separate from the plain client type that getClientType returns.
	 */
	static final String NSCLIENTTYPE = "WEBDE_ANDROID_NS";
	
	@Override
	public String getBaseSuffix() {
		// The literals here match the constants in WebDeSMSSendService but are not shared with
		// them, so both classes must be kept in step.
		return "/sms-submission-service/webde/sms/2.0/";
	}

	@Override
	public String getBaseHost() {
		return "sms-submission-service.mailhost.example";
	}

	@Override
	public String getBaseHostPreLive() {
		return "umspre02.mailhost.example/freemessage";
	}
	
	@Override
	public String getClientType() {
		return CLIENTTYPE;
	}
	
	@Override
	public String getNsClientType() {
		return NSCLIENTTYPE;
	}

}
