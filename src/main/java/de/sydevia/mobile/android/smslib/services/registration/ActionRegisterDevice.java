/*
 * Registers a device's push token for a phone number with the messaging service. call sends a POST
 * with two form fields, the token and the fixed provider ANDROID_GCM, to the number's
 * DeviceRegistration path. The base class then executes the request and fills the response.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ActionRegisterDevice extends AbstractRegistrationServiceAction {

    private static final String TAG = "ActionRegisterDevice";

    private final String number;
    private final String gcmToken;


    public ActionRegisterDevice(AbstractService serviceOwner, String phonennumber, String gcmToken) {
        super(serviceOwner);
        this.number = phonennumber;
        this.gcmToken = gcmToken;
        Log.d(TAG, "" + number);
    }


    @Override
    public RegistrationServiceAction getActionType() {
        return RegistrationServiceAction.REGISTER_DEVICE;
    }


    @Override
    public RegistrationServiceResponse call() throws Exception {
        final RegistrationServiceResponse serviceResponse = new RegistrationServiceResponse(getActionType());
        // The URL is built by plain string concatenation: no separator is added between the base
        // URI and the number, and the number goes in unencoded, followed by a slash and the
        // segment.
        final HttpPost req = new HttpPost(getBaseUri(ServiceName.FREEMESSAGE_SERVICE) + number + "/" + RegistrationService.ENDPOINT_SEGMENT);
        ArrayList<NameValuePair> dataList = new ArrayList<NameValuePair>();
        dataList.add(new BasicNameValuePair("deviceToken", gcmToken));
        dataList.add(new BasicNameValuePair("pushProvider", "ANDROID_GCM"));
        // The body uses UTF-8 form encoding, which matches the charset declared in the
        // Content-Type header below.
        UrlEncodedFormEntity data = new UrlEncodedFormEntity(dataList, HTTP.UTF_8);
        req.setEntity(data);
        req.setHeader(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded; charset=UTF-8");
        req.setHeader("Accept", "application/json");

        executeHttpRequest(req, serviceResponse);
        return serviceResponse;
    }
}
