package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.services.IServiceAction;

/**
 * The actions of the number verification service.
 */
public interface INumberServiceAction extends IServiceAction {
}
