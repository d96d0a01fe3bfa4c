/*
 * Binds the generic service action base to the FreeMessageServiceAction enum and
 * FreemessageServiceResponse, so the free-message actions share these types.
 */
package de.sydevia.mobile.android.smslib.services.freemessage;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;

public abstract class AbstractFreemessageServiceAction extends AbstractServiceAction<FreeMessageServiceAction, FreemessageServiceResponse> {

	public AbstractFreemessageServiceAction(AbstractService serviceOwner) {
		super(serviceOwner);
	}

}
