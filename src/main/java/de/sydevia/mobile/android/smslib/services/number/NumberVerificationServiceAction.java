/*
 * Lists the number-verification requests and maps each to a full intent action. toString prefixes
 * the app's intent action base to the constant's suffix, and create reverses this by scanning
 * every constant.
 */
package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.IServiceAction;

public enum NumberVerificationServiceAction implements INumberServiceAction {
	
	
	 /**
	  * The suffix is empty, so its string is the bare action base; create also returns it when
	  * nothing matches.
	  */
	 UNDEFINED(""), 
	 
	 SUBMIT_NUMBER("NumberVerificationService.SUBMIT_NUMBER"), 
	 
	 VERIFY_NUMBER("NumberVerificationService.VERIFY_NUMBER"), 
	 
	 DELETE_NUMBER("NumberVerificationService.DELETE_NUMBER"), 
	 
	 GET_NUMBERS("NumberVerificationService.GET_NUMBERS"), 
	 
	 CHECK_NUMBER("NumberVerificationService.CHECK_NUMBER"),

	 SET_DEFAULT_NUMBER("NumberVerificationService.SET_DEFAULT_NUMBER");
	 
 	private String action;

	 private NumberVerificationServiceAction(String action) {
		 this.action = action;
	 }
	 

     /**
      * Recomputed on each call from ApplicationConstants.
      */
     public String toString() {
       return ApplicationConstants.getInstance().getIntentActionBase()+action;
     }

	@Override
	public IServiceAction fromString(String serviceAction) {
		return create(serviceAction);
	}
	
	public static NumberVerificationServiceAction create(String enumString) {
	      for (NumberVerificationServiceAction v : NumberVerificationServiceAction.values()) {
	          if (v.toString().equals(enumString)) {
	        	  return v;
	          }
	    }
	    	return UNDEFINED;
     }
}
