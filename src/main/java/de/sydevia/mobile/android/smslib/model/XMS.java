/*
 * Declares the MIME type constants for XML and JSON xmsmessage content.
 */
package de.sydevia.mobile.android.smslib.model;

public interface XMS {
	public static final String MIME_XML="application/vnd.ui.trinity.xmsmessage+xml";
	public static final String MIME_JSON="application/vnd.ui.trinity.xmsmessage+json";
}
