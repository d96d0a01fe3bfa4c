/*
 * Configures the library SMS send service through three getter overrides: the service path, the
 * live host and the pre-live host.
 */
package de.melvovel.mobile.android.sms.services;

import de.sydevia.mobile.android.smslib.services.sms.SMSSendService;

public class WebDeSMSSendService extends SMSSendService {
	/**
	 * The path and both hosts repeat the literals returned by WebDeUrlBuilder, so a change must be
	 * made in both classes.
	 */
	static final String	BASESUFFIX			= "/sms-submission-service/webde/sms/2.0/";
	static final String	BASEHOST			= "sms-submission-service.mailhost.example";
	static final String	BASEHOST_PRELIVE	= "umspre02.mailhost.example/freemessage";

	@Override
	public String getBaseSuffix() {
		return BASESUFFIX;
	}

	@Override
	public String getBaseHost() {
		return BASEHOST;
	}

	@Override
	public String getBaseHostPreLive() {
		return BASEHOST_PRELIVE;
	}

}
