/*
 * Builds and runs the HTTP request that asks the messaging service whether phone numbers are
 * registered. One number becomes a GET on that number's DeviceRegistration path. Several numbers
 * become one POST that carries them as form fields with a registered filter. The checked numbers,
 * and in the batch case the result-set type, are stored on the response so getRegistrations can
 * fill in numbers the reply leaves out.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ActionCheckRegistration extends AbstractRegistrationServiceAction {

    private static final String TAG = "ActionCheckRegistration";

    private final String ownerPhone;
    private final String[] numbers;

    public ActionCheckRegistration(AbstractService serviceOwner, String ownerPhone, String[] phonenumbers) {
        super(serviceOwner);
        this.ownerPhone = ownerPhone;
        this.numbers = phonenumbers;
        Log.d(TAG, "" + Arrays.toString(phonenumbers));
    }


    /**
     * Single-number form: the owner stays null and the array holds only this number, which takes
     * the GET branch in call.
     */
    public ActionCheckRegistration(AbstractService serviceOwner, String phonennumber) {
        this(serviceOwner, null, new String[] { phonennumber });
    }


    @Override
    public RegistrationServiceAction getActionType() {
        return RegistrationServiceAction.CHECK_REGISTRATION;
    }


    @Override
    public RegistrationServiceResponse call() throws Exception {
        final RegistrationServiceResponse serviceResponse = new RegistrationServiceResponse(getActionType());
        Uri.Builder uriBuilder = getBaseUri(ServiceName.FREEMESSAGE_SERVICE).buildUpon();
        uriBuilder.appendEncodedPath(RegistrationService.ENDPOINT);
        HttpUriRequest httpRequest;
        if (numbers.length > 1) {
            uriBuilder.appendEncodedPath(RegistrationService.ENDPOINT_SEGMENT);
            uriBuilder.appendQueryParameter("!filter", "registered");
            HttpPost httpPost;
            httpRequest = httpPost = new HttpPost(uriBuilder.build().toString());

            // The filtered reply is taken to list only registered numbers, so each posted number
            // missing from it is later reported as unregistered.
            serviceResponse.setResultSetType(RegistrationServiceResponse.RESULTS_UNREGISTERED);

            ArrayList<NameValuePair> dataList = new ArrayList<NameValuePair>();
            // Each number is sent as its own repeated phonenumber field; for example, numbers A
            // and B give the body phonenumber=A&phonenumber=B.
            for (String nr : numbers) {
                dataList.add(new BasicNameValuePair("phonenumber", nr));
            }
            UrlEncodedFormEntity data = new UrlEncodedFormEntity(dataList, HTTP.UTF_8);
            httpPost.setEntity(data);
            httpPost.setHeader(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded; charset=UTF-8");
            httpPost.setHeader("Accept", "application/json");

        } else if (numbers.length == 1) {
            // The number is inserted into the path as already encoded, which gives
            // base/number/DeviceRegistration.
            uriBuilder.appendEncodedPath(numbers[0]).appendEncodedPath(RegistrationService.ENDPOINT_SEGMENT);
            HttpGet httpGet;
            httpRequest = httpGet = new HttpGet(uriBuilder.build().toString());
        } else
            throw new IllegalStateException("There are no numbers to verify!?");
        serviceResponse.setNumberToCheck(numbers);
        executeHttpRequest(httpRequest, serviceResponse);
        return serviceResponse;
    }
}
