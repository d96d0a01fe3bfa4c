/*
 * Callback receiving each service response still in its parcel wrapper.
 */
package de.sydevia.mobile.android.smslib.services;

/**
 * Gets the responses of a service.
 */
public interface IServiceResponseListener {

	void onServiceResponse(ServiceResponseParcelWrapper response);
}
