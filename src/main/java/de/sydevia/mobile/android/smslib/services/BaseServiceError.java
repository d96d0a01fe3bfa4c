/*
 * Holds the ServiceError constants shared by all services, each created with a name and an HTTP
 * status; the class cannot be instantiated.
 */
package de.sydevia.mobile.android.smslib.services;

/**
 * The errors every service may answer. A service names an error by the reason phrase of its
 * status line or by the "error" field of a JSON body, e.g. 404 {"error":"PHONE_NUMBER_NOT_FOUND"}.
 */
public final class BaseServiceError {

	/** Any error no registered one matches. */
	public static final ServiceError UNDEFINED_ERROR = ServiceError.create("UNDEFINED_ERROR", 0);

	/**
	 * Created with status 404, as is its older spelling below.
	 */
	public static final ServiceError PHONE_NUMBER_NOT_FOUND = ServiceError.create("PHONE_NUMBER_NOT_FOUND", 404);

	/** Older spelling of {@link #PHONE_NUMBER_NOT_FOUND}, still answered by some services. */
	public static final ServiceError PHONENUMBER_NOT_FOUND = ServiceError.create("PHONENUMBER_NOT_FOUND", 404);

	private BaseServiceError() {
	}
}
