/*
 * Subclasses supply the host, path suffix and client types, and this class joins them into
 * per-service base URIs; it also supplies the Base64 "user:password" string built from Data. The
 * root is read from the default preferences on every call, so a change to serviceHost applies to
 * the next URL built.
 */
package de.sydevia.mobile.android.smslib.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.services.ServiceName;

/**
 * Builds the service URLs from the app's host and path. The default preference "serviceHost"
 * ("host:port"), when set, replaces "https://" + host by "http://" + that value.
 */
public abstract class URLBuilder {

	/** Default preference naming the host (and port) of the services to use instead. */
	public static final String PREF_SERVICE_HOST = "serviceHost";

	public abstract String getBaseSuffix();

	public abstract String getBaseHost();

	public abstract String getBaseHostPreLive();

	public abstract String getClientType();

	public abstract String getNsClientType();

	/**
	 * E.g. "https://host" + "/path/" + "FreeMessageService" + "/".
	 */
	public Uri getBaseUri(ServiceName service) {
		return Uri.parse(getRoot(getBaseHost()) + getBaseSuffix() + service + "/");
	}

	/**
	 * @return "https://" + the host, or "http://" + the "serviceHost" setting when it is set.
	 */
	public static String getRoot(String baseHost) {
		String serviceHost = PreferencesHelper.getDefault(SmsLibApplication.getInstance())
				.getString(PREF_SERVICE_HOST, null);
		// An empty setting counts as unset, and the override always uses plain http.
		return TextUtils.isEmpty(serviceHost) ? "https://" + baseHost : "http://" + serviceHost;
	}

	/**
	 * Base64 of "user:password" of the signed-in user, without line breaks and without the
	 * trailing "=" padding.
	 */
	public static String getEncodedCredentialsFromData() {
		Data data = Data.getInstance();
		String credentials = data.getUsername() + ":" + data.getPassword();
		// NO_WRAP keeps the value on one line; a null username or password is encoded as the text
		// "null".
		return Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
