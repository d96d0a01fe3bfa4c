/*
 * Turns three number-submission errors into localized text and returns null for every other error,
 * so that error falls through to more general handling. No additional explanation is ever given,
 * and isServiceSpecific returns true.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.content.Context;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.services.IServiceErrorTranslator;
import de.sydevia.mobile.android.smslib.services.ServiceError;

public class ServiceErrorTranslator implements IServiceErrorTranslator {

    @Override
    public CharSequence getErrorMessageFor(Context ctx, ServiceError error, CharSequence serviceText) {
        CharSequence errorString = null;
        StringBuilder sb = new StringBuilder();
        // Service text, when present, comes first after a leading space, and the localized message
        // follows it directly; for example, text X with a blocked number gives " X" followed by
        // the blocked-number string.
        if (serviceText != null)
            sb.append(" ").append(serviceText);
        if (ActionSubmitNumber.ERROR_MNP_PHONE_NUMBER_DEPRECATED.equals(error))
            errorString = sb.append(ctx.getString(R.string.service_error_phone_number_mnp_deprecated)).toString();
        else if (ActionSubmitNumber.ERROR_PHONE_NUMBER_LIMIT.equals(error))
            errorString = sb.append(ctx.getString(R.string.service_error_limit_reached_active_numbers)).toString();
        else if (ActionSubmitNumber.ERROR_PHONE_NUMBER_BLOCKED.equals(error))
            errorString = sb.append(ctx.getString(R.string.service_error_phone_number_blocked)).toString();
        return errorString;
    }


    @Override
    public CharSequence getAdditionalExplanation(Context ctx, ServiceError error, int type) {
        return null;
    }


    @Override
    public boolean isServiceSpecific() {
        return true;
    }
}
