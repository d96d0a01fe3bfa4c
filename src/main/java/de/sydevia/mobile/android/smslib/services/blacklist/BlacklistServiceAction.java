/*
 * Enumerates the three blacklist operations. Each constant's string form is ApplicationConstants'
 * intent action base followed by a fixed suffix, and that string serves as the intent action used
 * to start the service.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.IServiceAction;

public enum BlacklistServiceAction implements IServiceAction {
	
	ADD_ENTRY("BlacklistService.ADD_ENTRY"),
	REMOVE_ENTRY("BlacklistService.REMOVE_ENTRY"),
	FETCH_LIST("BlacklistService.FETCH_LIST");
	
	private String action;
	
	private BlacklistServiceAction(String action) {
		this.action = action;
	}
	
	/**
	 * Computed on every call, so it follows the current action base; create matches against this
	 * value, not against the bare suffix.
	 */
	public String toString() {
	    return ApplicationConstants.getInstance()
                .getIntentActionBase() + action;
	};

	@Override
	public IServiceAction fromString(String action) {
		return create(action);
	}
	
	/**
     * Returns the corresponding service action for the string provided
     * @param string Is the string of the action to be returned
     * @return If the string is a match, the corresponding BlacklistServiceAction is returned, else null
     */
	public static BlacklistServiceAction create(String string){
		// Linear search over the constants; a string with no match, including null, gives null.
		for(BlacklistServiceAction action : values())
			if(action.toString().equals(string))
				return action;
		return null;
	}
	
	

}
