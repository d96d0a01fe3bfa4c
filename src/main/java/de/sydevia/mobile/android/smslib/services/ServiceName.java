package de.sydevia.mobile.android.smslib.services;

/**
 * Names three services by fixed display names, which toString returns and fromString looks up.
 */
public enum ServiceName {
	SMS_SUBMISSION_SERVICE("SmsSubmissionService"), FREEMESSAGE_SERVICE(
			"FreeMessageService"), NUMBER_VERIFICATION_SERVICE(
			"NumberVerificationService");

	private final String name;

	ServiceName(String name) {
		this.name = name;
	}

	public String toString() {
		return this.name;
	}

	/**
	 * Compares ignoring case and returns null when no name matches.
	 */
	public static ServiceName fromString(String name) {
		for (ServiceName service : ServiceName.values()) {
			if (service.toString().equalsIgnoreCase(name)) {
				return service;
			}
		}
		return null;
	}
}
