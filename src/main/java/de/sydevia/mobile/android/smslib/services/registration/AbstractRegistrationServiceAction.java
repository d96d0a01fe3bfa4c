/*
 * Common base for registration actions, binding the action enum to RegistrationServiceAction and
 * the response type to RegistrationServiceResponse.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;

public abstract class AbstractRegistrationServiceAction extends AbstractServiceAction<RegistrationServiceAction, RegistrationServiceResponse> {

    public AbstractRegistrationServiceAction(AbstractService serviceOwner) {
        super(serviceOwner);
    }
}
