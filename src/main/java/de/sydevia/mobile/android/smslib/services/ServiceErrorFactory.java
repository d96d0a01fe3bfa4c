/*
 * Keeps a single registry of every ServiceError created and a set of error translators keyed by
 * class name. Lookups from an HTTP status line or an error name walk the registry in insertion
 * order and return the first match; variants that also take an action fall back to the lookup
 * without action, and that one falls back to BaseServiceError.UNDEFINED_ERROR. Translation asks
 * service-specific translators first when the error has an action, then every translator, and
 * finally a built-in translator that returns the generic "undefined error" string. Registry access
 * is synchronized on the registry object and translator access on the translator map.
 */
package de.sydevia.mobile.android.smslib.services;

import android.content.Context;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.StatusLine;

public final class ServiceErrorFactory {

	/**
	 * Last-resort translator: it ignores the error and base message and always returns the same
	 * resource string.
	 */
	private static class UndefinedServiceErrorTranslator implements
	IServiceErrorTranslator {

		@Override
		public String getErrorMessageFor(Context context,
				ServiceError errorObject, CharSequence baseMessage) {
			// undefined error
			return context.getResources().getString(
					R.string.service_error_undefined_error);
		}

		@Override
		public boolean isServiceSpecific() {
			return false;
		}

		@Override
		public CharSequence getAdditionalExplanation(Context context, ServiceError error, int truncatedBy) {
			return null;
		}
	}

	private final static ServiceErrorFactory instance = new ServiceErrorFactory();

	private final static String TAG = "ServiceErrorFactory";

	private final ServiceErrorRegistry errorRegistry = new ServiceErrorRegistry();

	private final UndefinedServiceErrorTranslator undefinedErrorTranslator = new UndefinedServiceErrorTranslator();

	/**
	 * Keyed by the translator's class name, so at most one translator per class is kept; iteration
	 * follows HashMap order, not registration order.
	 */
	private final HashMap<String, IServiceErrorTranslator> translators = new HashMap<String, IServiceErrorTranslator>(3);

	private ServiceErrorFactory() {
		Log.d(TAG, "ready!");
	}

	/**
	 * Throws a RuntimeException when an equal error is already registered, which is how
	 * ServiceError.create rejects duplicates.
	 */
	public static void register(ServiceError newError)
	throws RuntimeException {
		synchronized (instance.errorRegistry) {
			instance.errorRegistry.add(newError);
		}
	}

	/**
	 * After clearing, every lookup returns BaseServiceError.UNDEFINED_ERROR until errors are
	 * created again, and previously used name, code and action combinations can be registered
	 * anew.
	 */
	public static synchronized void clearAllServiceErrors() {
		synchronized (instance.errorRegistry) {
			instance.errorRegistry.clear();
		}
	}

	/**
	 * Matches code exactly and reason phrase ignoring case, whatever the action, so with two
	 * errors differing only by action the first one registered wins.
	 */
	public static ServiceError fromStatus(StatusLine httpStatus) {
		synchronized (instance.errorRegistry) {
			ServiceError result;
			final String name = httpStatus.getReasonPhrase();
			final int code = httpStatus.getStatusCode();
			final Iterator<ServiceError> iterator = instance.errorRegistry
			.iterator();
			do {
				if (iterator.hasNext()) {
					result = iterator.next();
					if (result.code == code) {
						if (result.name.equalsIgnoreCase(name)) {
							break;
						}
					}
				} else {
					result = BaseServiceError.UNDEFINED_ERROR;
					break;
				}
			} while (true);
			return result;
		}
	}

	public static ServiceError fromStatus(StatusLine httpStatus, String action) {
		synchronized (instance.errorRegistry) {
			ServiceError result;
			final String name = httpStatus.getReasonPhrase();
			final int code = httpStatus.getStatusCode();
			final Iterator<ServiceError> iterator = instance.errorRegistry
			.iterator();
			do {
				if (iterator.hasNext()) {
					result = iterator.next();
					if (result.code == code) {
						if (result.name.equalsIgnoreCase(name)) {
							// The action has to match exactly here, while fromString compares
							// actions ignoring case.
							if ((result.action != null) && (result.action.equals(action))) {
								break;
							}
						}
					}
				} else {
					// The lock is already held; Java monitors are reentrant, so this nested call
					// does not block.
					result = ServiceErrorFactory.fromStatus(httpStatus);
					break;
				}
			} while (true);
			return result;
		}
	}

	public static ServiceError fromString(String errorString) {
		synchronized (instance.errorRegistry) {
			ServiceError result;
			final Iterator<ServiceError> iterator = instance.errorRegistry
			.iterator();
			do {
				if (iterator.hasNext()) {
					result = iterator.next();
					// Matches the name only, ignoring case; code and action play no part in this
					// lookup.
					if (result.name.equalsIgnoreCase(errorString)) {
						break;
					}
				} else {
					result = BaseServiceError.UNDEFINED_ERROR;
					break;
				}
			} while (true);
			return result;
		}
	}

	public static ServiceError fromString(String errorString, String action) {
		synchronized (instance.errorRegistry) {
			ServiceError result;
			final Iterator<ServiceError> iterator = instance.errorRegistry
			.iterator();
			do {
				if (iterator.hasNext()) {
					result = iterator.next();
					if (result.name.equalsIgnoreCase(errorString)) {
						if ((result.action != null)
								&& (result.action.equalsIgnoreCase(action))) {
							break;
						}
					}
				} else {
					// Falls back to a name-only match, so an error registered with another action,
					// or with none, can be returned.
					result = ServiceErrorFactory.fromString(errorString);
					break;
				}
			} while (true);
			return result;
		}
	}

	/**
	 * A second translator of an already registered class is silently ignored and the first one
	 * stays in use.
	 */
	public static void registerErrorTranslator(IServiceErrorTranslator translator) {
		synchronized (instance.translators) {
			final String classname = translator.getClass().getName();
			if (!instance.translators.containsKey(classname)) {
				instance.translators.put(classname, translator);
				Log.d(TAG, "added " + classname);
			}
		}
	}

	public static CharSequence getErrorTranslation(Context context,
			ServiceError errorObject) {
		return ServiceErrorFactory.getErrorTranslationWithBase(context,
				errorObject,
				context.getString(R.string.service_error_message_base));
	}

	public static CharSequence getErrorTranslationWithBase(Context context,
			ServiceError errorObject, CharSequence baseMessage) {

		CharSequence result;

		// if action != null, it must be a service specific error
		if (errorObject.action != null) {
			// which service?
			synchronized (instance.translators) {
				for (Map.Entry<String, IServiceErrorTranslator> translator : instance.translators
						.entrySet()) {
					if (translator.getValue().isServiceSpecific()) {
						result = translator.getValue().getErrorMessageFor(context,
								errorObject, baseMessage);
						if (result != null) {
							return result;
						}
					}
				}
			}
		}

		// if that doesn't work, search in all generic translators
		synchronized (instance.translators) {
			for (Map.Entry<String, IServiceErrorTranslator> translator : instance.translators
					.entrySet()) {
				result = translator.getValue().getErrorMessageFor(context,
						errorObject, baseMessage);
				if (result != null) {
					return result;
				}
			}
		}

		// if that doesn't work default to "undefined" translator
		result = instance.undefinedErrorTranslator.getErrorMessageFor(context,
				errorObject, baseMessage);
		return result;
	}

	/**
	 * Follows the same two-pass order as translation but has no undefined fallback, so it returns
	 * null when no translator explains the error.
	 */
	public static CharSequence getErrorAdditionalExplanation(Context context, ServiceError error, int truncatedTo) {
		if (error.action != null) {
			for (Map.Entry<String, IServiceErrorTranslator> translator : instance.translators
						.entrySet()) {
					if (translator.getValue().isServiceSpecific()) {
						CharSequence result = translator.getValue().getAdditionalExplanation(context,
								error, truncatedTo);
						if (result != null) {
							return result;
						}
					}
				}
		}

		for (Map.Entry<String, IServiceErrorTranslator> translator : instance.translators
				.entrySet()) {
				CharSequence result = translator.getValue().getAdditionalExplanation(context,
						error, truncatedTo);
				if (result != null) {
					return result;
				}
			}
		return null;
	}

	/**
	 * Backed by a copy-on-write set, so iteration keeps insertion order and a running lookup sees
	 * a stable snapshot.
	 */
	private static final class ServiceErrorRegistry extends
	CopyOnWriteArraySet<ServiceError> {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean add(ServiceError newError) throws RuntimeException {
			// super.add returns false when an equal error is already present, which turns into the
			// exception below.
			if (!super.add(newError)) {
				this.throwElementAlreadyExists(newError);
			}
			Log.d(TAG, "added " + newError);
			return true;
		}

		private void throwElementAlreadyExists(ServiceError newError)
		throws RuntimeException {
			throw new RuntimeException(newError.toString()
					+ " is already defined");
		}
	}
}
