package de.sydevia.mobile.android.smslib.services;

import android.content.Context;

/**
 * Turns a {@link ServiceError} into a message for the user. Registered with
 * {@link ServiceErrorFactory#registerErrorTranslator(IServiceErrorTranslator)}.
 */
public interface IServiceErrorTranslator {

	/**
	 * @return the message, or null when this translator does not know the error.
	 */
	CharSequence getErrorMessageFor(Context context, ServiceError error, CharSequence baseMessage);

	/**
	 * @return an explanation shown besides the message, or null.
	 */
	CharSequence getAdditionalExplanation(Context context, ServiceError error, int truncatedBy);

	/**
	 * @return true when the translator only knows errors of its own service (errors with action).
	 */
	boolean isServiceSpecific();
}
