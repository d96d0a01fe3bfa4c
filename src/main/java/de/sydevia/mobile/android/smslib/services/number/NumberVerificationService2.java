/*
 * Handles number-verification intents through AbstractService. onHandleNewIntent maps the intent
 * action to a NumberVerificationServiceAction, normalizes the optional number extra, wraps the
 * request in a single action object and passes the list to executeServiceActions. The two
 * overrides turn on broadcasting of responses under BROADCAST_SERVICE_RESPONSE. A static
 * initializer registers this package's ServiceErrorTranslator with ServiceErrorFactory once, when
 * the class loads.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.content.Intent;
import android.os.Bundle;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;

import java.util.ArrayList;

/**
 * 
 * This is the successor of the NumberVerificationService. Each request is handled
 * by its own service action and the responses are broadcast.
 *
 */

public class NumberVerificationService2 extends AbstractService<INumberServiceAction, NumberVerificationServiceResponse> {
	

	// *** INTENT EXTRAS
	public static final String EXTRA_NUMBER = ApplicationConstants.getInstance().getIntentExtra("NUMBER");
	/**
	 * Read only for SUBMIT_NUMBER; a missing extra means false.
	 */
	public static final String EXTRA_RESEND = ApplicationConstants.getInstance().getIntentExtra("RESEND");
	public static final String EXTRA_VERIFY_CODE = ApplicationConstants.getInstance().getIntentExtra("VERIFY_CODE");

	// ***************
	// *** ACTION DEFINITIONS
	// ***************

	public static final String ACTION_SUBMIT_NUMBER = NumberVerificationServiceAction.SUBMIT_NUMBER.toString();
	
	public static final String ACTION_VERIFY_NUMBER = NumberVerificationServiceAction.VERIFY_NUMBER.toString();
	
	public static final String ACTION_DELETE_NUMBER = NumberVerificationServiceAction.DELETE_NUMBER.toString();
	
	public static final String ACTION_GET_NUMBERS = NumberVerificationServiceAction.GET_NUMBERS.toString();
	
	public static final String ACTION_CHECK_NUMBER = NumberVerificationServiceAction.CHECK_NUMBER.toString();

	public static final String ACTION_SET_DEFAULT_NUMBER = NumberVerificationServiceAction.SET_DEFAULT_NUMBER.toString();

	/**
	 * Built from the same name that NumberVerificationService uses for its broadcast action.
	 */
	public static final String BROADCAST_SERVICE_RESPONSE = ApplicationConstants.getInstance().getIntentAction("NumberVerificationService.BROADCAST_SERVICE_RESPONSE");

	// ***************
	// *** URI Endpoints
	// ***************

	public static final String ACCOUNT_IDENTIFIER ="urn:uasaccountid:accountId";
	
	public static final String ENDPOINT_NUMBER_SUBMISSION = "NumberSubmission";
	public static final String ENDPOINT_NUMBER_VERIFIED = "NumberVerified";
	public static final String ENDPOINT_NUMBER_VERIFICATION = "NumberVerification";
	
    private static final String TAG = "NumberVerificationService2"; 


    static {
    	// Runs once at class load, before the first instance is constructed.
    	ServiceErrorFactory.registerErrorTranslator(new ServiceErrorTranslator());
    }
    
	/**
	 * Empty: every constant here is a static final set at class load.
	 */
	public static void initConstants() {
    	
    }
	
    public NumberVerificationService2() {
		super();		
		initConstants();
	}

	@Override
	protected boolean isBroadcastServiceResponse() {
		return true;
	}
	
	@Override
	protected String getBroadcastServiceResponseAction() {
		return BROADCAST_SERVICE_RESPONSE;
	}

    // *****************
    // *** SERICE METHOD CALL
    // *****************
    
	@Override
	protected void onHandleNewIntent(Intent intent) {

		Log.d(TAG, intent.toString());
		// create maps an unknown or null action string to UNDEFINED, which falls to the final else
		// and is ignored.
		INumberServiceAction action = NumberVerificationServiceAction.create(intent.getAction());
		Bundle extras = intent.getExtras();
		ArrayList<AbstractNVSAction> callers = new ArrayList<AbstractNVSAction>();

		String nCommand = "<null action>";
		if (action != null) {
			nCommand = action.toString();
		}
		
		Log.i(TAG,"command "+nCommand);
		
		String number = null;
		if (extras != null && extras.containsKey(EXTRA_NUMBER)) {
			try {
				// number stays null when the extra is missing or normalizeNumber throws; the
				// action object is then still built with null.
				number = NumberUtil.normalizeNumber(extras.getString(EXTRA_NUMBER));
			} catch (NumberFormatException nfe) {
				Log.w(TAG, nfe);
			}
		}

		if (action == NumberVerificationServiceAction.SUBMIT_NUMBER) {
			boolean resend = extras.getBoolean(EXTRA_RESEND, false);
			callers.add(new ActionSubmitNumber(this, number, resend));
		} else if (action == NumberVerificationServiceAction.VERIFY_NUMBER) {
			String code = extras.getString(EXTRA_VERIFY_CODE);
			callers.add(new ActionVerifyNumber(this, number, code));
		} else if (action == NumberVerificationServiceAction.DELETE_NUMBER) {
			callers.add(new ActionDeleteNumber(this, number));
		} else if (action == NumberVerificationServiceAction.GET_NUMBERS) {
			callers.add(new ActionGetNumbers(this));
		} else if (action == NumberVerificationServiceAction.CHECK_NUMBER) {
			callers.add(new ActionCheckNumber(this, number));
		} else if (action == NumberVerificationServiceAction.SET_DEFAULT_NUMBER) {
			callers.add(new ActionSetDefaultNumber(this, number));
		} else {
			// UNDEFINED ends here without calling executeServiceActions.
			return;
		}
		
		// The list holds exactly one action here, added by the branch that matched.
		this.executeServiceActions(callers);

	}

}
