/*
 * Converts phone numbers with libphonenumber into E.164, or into the same digits without the plus
 * sign, reading numbers that have no country code as German. Every path goes through
 * getNumberAsE164; the single-number methods fail on text that is no number, while the E.164 array
 * variant keeps such entries unchanged.
 */
package de.sydevia.mobile.android.smslib.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.compatibility.NumberParseException;

/**
 * Phone number formats. Numbers without a country code are read as German numbers.
 * <ul>
 * <li>E.164: "+4917012345678", as stored and shown;</li>
 * <li>normalized: the E.164 digits without "+", "4917012345678", as the services' URLs and the
 * registration store take them.</li>
 * </ul>
 */
public final class NumberUtil {

	private static final String DEFAULT_REGION = "DE";

	private NumberUtil() {
	}

	/**
	 * Also takes a normalized number.
	 * 
	 * @throws NumberParseException when the text is no phone number.
	 */
	public static String getNumberAsE164(String number) throws NumberParseException {
		// Null is turned into the same checked exception as unparsable text, rather than reaching
		// the parser.
		if (number == null) {
			throw new NumberParseException(new com.google.i18n.phonenumbers.NumberParseException(
					com.google.i18n.phonenumbers.NumberParseException.ErrorType.NOT_A_NUMBER, "no number"));
		}
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		// a normalized number (digits with country code, no "+") reads back as itself
		if (number.matches("[1-9][0-9]+")) {
			// E.g. "4930123456" becomes "+4930123456"; a leading 0 fails the match and is left to
			// the German default, so "030123456" also ends as "+4930123456".
			number = "+" + number;
		}
		try {
			PhoneNumber parsed = util.parse(number, DEFAULT_REGION);
			return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (com.google.i18n.phonenumbers.NumberParseException e) {
			throw new NumberParseException(e);
		}
	}

	/**
	 * @throws NumberFormatException when the text is no phone number.
	 */
	public static String normalizeNumber(String number) throws NumberFormatException {
		try {
			// Drops the leading plus of the E.164 form.
			return getNumberAsE164(number).substring(1);
		} catch (NumberParseException e) {
			// Rethrown unchecked, with the input in the message and the parse failure kept as the
			// cause.
			NumberFormatException nfe = new NumberFormatException(number + ": " + e.getMessage());
			nfe.initCause(e);
			throw nfe;
		}
	}

	/**
	 * @throws NumberFormatException when one of them is no phone number.
	 */
	public static String[] normalizeNumber(String[] numbers) throws NumberFormatException {
		String[] result = new String[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			// The first number that fails aborts the whole array with its exception.
			result[i] = normalizeNumber(numbers[i]);
		}
		return result;
	}

	/**
	 * Each number in E.164; an address that is no phone number (e.g. a sender name) stays as it
	 * is.
	 */
	public static String[] normalizeNumberE164(String[] numbers) {
		String[] result = new String[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			try {
				result[i] = getNumberAsE164(numbers[i]);
			} catch (NumberParseException e) {
				result[i] = numbers[i];
			}
		}
		return result;
	}
}
