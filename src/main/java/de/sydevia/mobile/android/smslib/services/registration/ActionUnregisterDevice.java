/*
 * Removes the device registration for a phone number by sending an HTTP DELETE, with no body, to
 * that number's DeviceRegistration path; the base class executes it and fills the
 * RegistrationServiceResponse.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;
import de.sydevia.mobile.android.smslib.util.Log;

import org.apache.http.client.methods.HttpDelete;

public class ActionUnregisterDevice extends AbstractRegistrationServiceAction {

    private static final String TAG = "ActionUnregisterDevice";

    private final String ownerPhone;

    public ActionUnregisterDevice(AbstractService serviceOwner, String phonenumber) {
        super(serviceOwner);
        this.ownerPhone = phonenumber;
        Log.d(TAG, "" + phonenumber);
    }

    @Override
    public RegistrationServiceAction getActionType() {
        return RegistrationServiceAction.UNREGISTER_DEVICE;
    }


    @Override
    public RegistrationServiceResponse call() throws Exception {
        final RegistrationServiceResponse serviceResponse = new RegistrationServiceResponse(getActionType());
        // Uses the same concatenated URL as registration: base URI, then the unencoded number,
        // then a slash and the segment. A null number appears in the URL as the text null.
        final HttpDelete req = new HttpDelete(getBaseUri(ServiceName.FREEMESSAGE_SERVICE) + ownerPhone + "/" + RegistrationService.ENDPOINT_SEGMENT);
        executeHttpRequest(req, serviceResponse);
        return serviceResponse;
    }
}
