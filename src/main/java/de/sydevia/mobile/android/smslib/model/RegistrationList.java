/*
 * List of registrations whose contains also matches a bare number.
 */
package de.sydevia.mobile.android.smslib.model;

import java.util.ArrayList;

/**
 * Registrations of several numbers.
 */
public class RegistrationList extends ArrayList<Registration> {

	private static final long serialVersionUID = 1L;

	public RegistrationList(int capacity) {
		super(capacity);
	}

	/**
	 * Also true for the number (a String) of a contained registration.
	 */
	@Override
	public boolean contains(Object object) {
		for (Registration registration : this) {
			// The first test is identity, since Registration keeps Object.equals. The second
			// compares the raw number text exactly, with no format normalization.
			if (registration.equals(object) || registration.getNumber().equals(object)) {
				return true;
			}
		}
		return false;
	}
}
