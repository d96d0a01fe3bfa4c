/*
 * Lists the intent actions the registration service knows and converts between them and their
 * intent action strings.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.IServiceAction;

public enum RegistrationServiceAction implements IServiceAction {

    REGISTER_C2DM("com.google.android.c2dm.intent.REGISTER"),
    UNREGISTER_C2DM("com.google.android.c2dm.intent.UNREGISTER"),
    CHECK_REGISTRATION("RegistrationService.CHECK_REGISTRATION"),
    REGISTER_DEVICE("RegistrationService.REGISTER_DEVICE"),
    UNREGISTER_DEVICE("RegistrationService.UNREGISTER_DEVICE");

    private String action;


    RegistrationServiceAction(String action) {
        this.action = action;
    }


    @Override
    public String toString() {
        // The two C2DM actions keep their fixed Google intent strings. Every other action is
        // prefixed with the app's intent action base, so its string differs per app and needs
        // ApplicationConstants to be ready.
        return (this == REGISTER_C2DM ? REGISTER_C2DM.action : this == UNREGISTER_C2DM ? UNREGISTER_C2DM.action : ApplicationConstants.getInstance().getIntentActionBase() + action);
    }


    @Override
    public IServiceAction fromString(String serviceAction) {
        return RegistrationServiceAction.create(serviceAction);
    }


    /**
     * Linear search over values() comparing toString; an unknown or null string returns null.
     */
    public static RegistrationServiceAction create(String enumString) {
        RegistrationServiceAction result = null;
        for (RegistrationServiceAction act : values())
            if (act.toString().equals(enumString)) {
                result = act;
                break;
            }
        return result;
    }
}
