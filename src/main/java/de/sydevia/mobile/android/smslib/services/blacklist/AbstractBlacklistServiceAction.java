/*
 * Common base for the blacklist actions: binds the generic service action to
 * BlacklistServiceAction and BlacklistServiceResponse and hands the owning service to the
 * superclass.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;

public abstract class AbstractBlacklistServiceAction extends
		AbstractServiceAction<BlacklistServiceAction, BlacklistServiceResponse> {

	public AbstractBlacklistServiceAction(AbstractService serviceOwner) {
		super(serviceOwner);
	}

}
