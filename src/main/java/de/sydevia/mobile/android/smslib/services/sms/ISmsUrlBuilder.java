/*
 * Supplies the base URIs of the services and the client type strings sent to them. Number
 * submission sends getNsClientType as its clientType field.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.ServiceName;

/**
 * Where the app's services are and how the app names itself to them.
 */
public interface ISmsUrlBuilder {

	/**
	 * The base URI of the service, ending in "/", so that paths can be appended.
	 */
	Uri getBaseUri(ServiceName service);

	String getClientType();

	String getNsClientType();
}
