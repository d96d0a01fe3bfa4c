/*
 * Intent-driven service that turns registration intents into network actions. Each intent's action
 * string selects check, register or unregister. The phone number extras are normalized and handed
 * to the matching action, executeServiceActions runs it, and the results are broadcast under
 * BROADCAST_SERVICE_RESPONSE. The intent keys and action strings are static fields derived from
 * the ApplicationConstants singleton, and they stay null until initConstants has run, which the
 * constructor does.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import android.content.Intent;
import android.os.Bundle;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.util.SilentErrorReport;

import java.util.ArrayList;

@Deprecated
public class RegistrationService extends AbstractService<RegistrationServiceAction, RegistrationServiceResponse> {

    public static final String TAG = "RegistrationService";

    public static final String ENDPOINT = "";
    public static final String ENDPOINT_SEGMENT = "DeviceRegistration";

    /**
     * These are not final because their values come from ApplicationConstants at run time; code
     * that builds intents before any service instance exists must call initConstants first.
     */
    public static String BROADCAST_SERVICE_RESPONSE,
                    EXTRA_PHONE_NUMBER, EXTRA_PHONE_NUMBERS, EXTRA_GCM_TOKEN,
                    ACTION_CHECK_REGISTRATION, ACTION_REGISTER_DEVICE, ACTION_UNREGISTER_DEVICE;


    public RegistrationService() {
        initConstants();
    }


    public static void initConstants() {
        ACTION_CHECK_REGISTRATION = RegistrationServiceAction.CHECK_REGISTRATION.toString();
        ACTION_REGISTER_DEVICE = RegistrationServiceAction.REGISTER_DEVICE.toString();
        ACTION_UNREGISTER_DEVICE = RegistrationServiceAction.UNREGISTER_DEVICE.toString();

        ApplicationConstants appConst = ApplicationConstants.getInstance();

        EXTRA_PHONE_NUMBER = appConst.getIntentExtraBase() + "PHONE_NUMBER";
        EXTRA_PHONE_NUMBERS = appConst.getIntentExtraBase() + "PHONE_NUMBERS";
        EXTRA_GCM_TOKEN = appConst.getIntentExtraBase() + "GCM_TOKEN";

        BROADCAST_SERVICE_RESPONSE = appConst.getIntentAction(RegistrationService.class.getSimpleName() + ".BROADCAST_SERVICE_RESPONSE");
    }


    @Override
    protected void onHandleNewIntent(Intent intent) {
        Log.d(TAG, intent.toString());
        // create returns the action whose toString equals the intent action, so intents must use
        // the prefixed strings set by initConstants, not the enum names.
        RegistrationServiceAction action = RegistrationServiceAction.create(intent.getAction());
        Bundle extras = intent.getExtras();
        ArrayList<AbstractRegistrationServiceAction> callers = new ArrayList<AbstractRegistrationServiceAction>();
        String number = "";
        // A number that fails normalization is reported silently and then used as received, so the
        // request is still sent.
        if (extras.containsKey(EXTRA_PHONE_NUMBER)) {
            number = extras.getString(EXTRA_PHONE_NUMBER);
            try {
                number = NumberUtil.normalizeNumber(number);
            } catch (NumberFormatException e) {
                SilentErrorReport report = new SilentErrorReport(e);
                report.addExtraInfo("RegistrationServiceAction=" + action);
                report.addExtraInfo("number=" + number); // potential not normalized number ...
                ((SmsLibApplication) getApplication()).sendSilentReport(report);
            }
        }
        switch (action) {
            case REGISTER_DEVICE:
                callers.add(new ActionRegisterDevice(this, number, extras.getString(EXTRA_GCM_TOKEN)));
                break;
            case UNREGISTER_DEVICE:
                callers.add(new ActionUnregisterDevice(this, number));
                break;
            case CHECK_REGISTRATION:
                // When a number array is present, the single-number extra is ignored: the owner
                // and every number are normalized and checked in one batch request. Without an
                // array, the single normalized number is checked.
                String[] numbers = extras.getStringArray(EXTRA_PHONE_NUMBERS);
                if (numbers == null)
                    callers.add(new ActionCheckRegistration(RegistrationService.this, number));
                else {
                    String owner = extras.getString(EXTRA_OWNER_PHONE_NUMBER);
                    owner = NumberUtil.normalizeNumber(owner);
                    numbers = NumberUtil.normalizeNumber(numbers);
                    callers.add(new ActionCheckRegistration(RegistrationService.this, owner, numbers));
                }
                break;
            // The two C2DM actions add no caller, so executeServiceActions receives an empty list.
            default:
                break;
        }
        executeServiceActions(callers);
    }


    @Override
    protected boolean isBroadcastServiceResponse() {
        return true;
    }


    @Override
    protected String getBroadcastServiceResponseAction() {
        return BROADCAST_SERVICE_RESPONSE;
    }
}
