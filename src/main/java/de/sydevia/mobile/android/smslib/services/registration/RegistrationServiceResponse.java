/*
 * Holds the reply to a registration action and turns it into a RegistrationList. A check request
 * records the numbers it sent and what the reply is expected to contain: all numbers, only
 * registered ones or only unregistered ones. getRegistrations uses both to report numbers the
 * reply leaves out. onProcess then writes the result of a check into RegistrationProvider. Only
 * the checked numbers are passed through the parcel bundle.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.model.Registration;
import de.sydevia.mobile.android.smslib.model.RegistrationList;
import de.sydevia.mobile.android.smslib.provider.registration.RegistrationProvider;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.BaseServiceError;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationServiceResponse extends AbstractServiceResponse<RegistrationServiceAction> {

    public static final String TAG = "RegistrationServiceResponse";

    /**
     * How to read a reply: RESULTS_ALL means the reply's entries are the whole answer. With the
     * other two, a checked number absent from the reply is taken as registered or as unregistered,
     * respectively.
     */
    public static final byte RESULTS_ALL = 1;
    public static final byte RESULTS_REGISTERED = 2;
    public static final byte RESULTS_UNREGISTERED = 3;

    private String[] numbersChecked;
    private byte resultSetContains = RESULTS_ALL;


    public RegistrationServiceResponse(RegistrationServiceAction action) {
        super(action);
    }


    public RegistrationServiceResponse(RegistrationServiceAction action, HttpResponse httpResponse) {
        super(action, httpResponse);
    }


    public RegistrationServiceResponse(Parcelable source) {
        super(source);
    }


    @Override
    protected RegistrationServiceAction getAction(String actionString) {
        return RegistrationServiceAction.create(actionString);
    }


    @Override
    protected void onSetResponse() {
        // A 204 No Content reply is treated as a failure and its error is parsed; other status
        // codes keep the success value set by the base class.
        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
            isSuccess = false;
            parseError();
        }
    }


    public void setNumberToCheck(String number) {
        setNumberToCheck(new String[] { number });
    }


    public void setNumberToCheck(String[] numbers) {
        this.numbersChecked = numbers;
    }


    /**
     * Unknown values fall back to RESULTS_ALL, so the field always holds one of the three
     * constants.
     */
    public void setResultSetType(byte resultType) {
        switch (resultType) {
            case RESULTS_ALL:
            case RESULTS_REGISTERED:
            case RESULTS_UNREGISTERED:
                this.resultSetContains = resultType;
                break;
            default:
                this.resultSetContains = RESULTS_ALL;
                break;
        }
    }


    public RegistrationList getRegistrations() {
        RegistrationList list = new RegistrationList(1);
        // On failure, a single checked number whose error says the number was not found is
        // reported as unregistered; batches and other errors give an empty list.
        if (!isSuccess) {
            if (numbersChecked != null && numbersChecked.length == 1)
                if ((getErrorType() == BaseServiceError.PHONENUMBER_NOT_FOUND) || (getErrorType() == BaseServiceError.PHONE_NUMBER_NOT_FOUND))
                    list.add(new Registration(NumberUtil.getNumberAsE164(numbersChecked[0]), false));
        } else if (!TextUtils.isEmpty(responseBody))
            try {
                JSONObject json = new JSONObject(responseBody);
                JSONArray jEntries = json.optJSONArray(Registration.Node.registration.name());
                if (jEntries == null) // a reply without entries lists no number
                    jEntries = new JSONArray();
                list.ensureCapacity(jEntries.length());
                for (int i = 0; i < jEntries.length(); i++) {
                    JSONObject entry = jEntries.getJSONObject(i);
                    // Entries without a phone number are skipped by way of the ??? placeholder,
                    // and a missing registered flag counts as not registered.
                    String number = entry.optString(Registration.Node.phoneNumber.name(), "???");
                    boolean isReg = entry.optBoolean(Registration.Node.registered.name(), Boolean.FALSE);
                    Log.d(TAG, "getRegistration " + number);
                    if (!number.equals("???"))
                        list.add(new Registration(NumberUtil.getNumberAsE164(number), isReg));
                }

                // Fill-in step, for example: checking A and B with RESULTS_UNREGISTERED, where the
                // reply lists only A as registered, gives A registered and B unregistered.
                if (numbersChecked != null && resultSetContains != RESULTS_ALL) {
                    boolean resultWithInListIsRegistered = (resultSetContains == RESULTS_REGISTERED);
                    list.ensureCapacity(numbersChecked.length);
                    for (String number : numbersChecked) {
                        String numberE164 = NumberUtil.getNumberAsE164(number);
                        if (!list.contains(numberE164))
                            list.add(new Registration(numberE164, resultWithInListIsRegistered));
                    }
                }
            } catch (JSONException e) {
                // A parse error is logged, and whatever entries were added up to that point are
                // returned.
                Log.w(TAG, e);
            }
        else if (numbersChecked != null) {
            if (resultSetContains == RESULTS_REGISTERED || resultSetContains == RESULTS_UNREGISTERED) {
                list.ensureCapacity(numbersChecked.length);
                for (String number : numbersChecked)
                    list.add(new Registration(NumberUtil.getNumberAsE164(number), true));
            } else if (numbersChecked.length == 1)
                list.add(new Registration(NumberUtil.getNumberAsE164(numbersChecked[0]), true));
        }
        return list;
    }


    /**
     * Keeps the RegistrationProvider in step with the numbers a check answered.
     */
    @Override
    protected void onProcess(AbstractService<?, ?> service) {
        // Runs only for CHECK_REGISTRATION. Registered numbers are inserted when absent and all
        // others are deleted, so a number reported as unregistered is removed from the provider.
        if (action == RegistrationServiceAction.CHECK_REGISTRATION) {
            for (Registration registration : getRegistrations()) {
                if (registration.isRegistered())
                    RegistrationProvider.insertNumberIfNew(service.getContentResolver(), registration.getNumber());
                else
                    RegistrationProvider.deleteNumber(service.getContentResolver(), registration.getNumber());
            }
        }
    }


    private static final String PARCEL_NUMBERS_TO_CHECK = "numberToCheck";


    @Override
    public void saveAdditionalParcelData(Bundle bundle) {
        // resultSetContains is not written to the bundle, so a restored response uses RESULTS_ALL.
        bundle.putStringArray(PARCEL_NUMBERS_TO_CHECK, numbersChecked);
    }


    @Override
    public void restoreAddtionalParcelData(Bundle bundle) {
        numbersChecked = bundle.getStringArray(PARCEL_NUMBERS_TO_CHECK);
    }
}
