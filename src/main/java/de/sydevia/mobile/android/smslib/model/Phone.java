/*
 * Normalizes a number to E.164 once, in the constructor, so comparisons and hashing all work on
 * that one form.
 */
package de.sydevia.mobile.android.smslib.model;

import com.google.i18n.phonenumbers.compatibility.NumberParseException;

import de.sydevia.mobile.android.smslib.util.NumberUtil;

/**
 * A phone number, kept in E.164. Equal to another Phone or to a text of the same number in any
 * format.
 */
public class Phone {

	private final String numberE164;

	public Phone(String number) throws NumberParseException {
		this.numberE164 = NumberUtil.getNumberAsE164(number);
	}

	public String getNumberE164() {
		return numberE164;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Phone) {
			return numberE164.equals(((Phone) o).numberE164);
		}
		if (o instanceof String) {
			try {
				// A String that cannot be parsed is simply unequal; equals never throws for it.
				return numberE164.equals(NumberUtil.getNumberAsE164((String) o));
			} catch (NumberParseException e) {
				return false;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the normalized form, so two Phones built from the same number in different
		// formats get the same hash.
		return numberE164.hashCode();
	}
}
