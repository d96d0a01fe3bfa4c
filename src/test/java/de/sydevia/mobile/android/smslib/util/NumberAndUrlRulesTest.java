/*
 * Pins how NumberUtil reads numbers: national forms are taken as German, normalizeNumber drops the
 * plus, and getNumberAsE164 keeps it and rejects text. The array form passes text senders through.
 */
package de.sydevia.mobile.android.smslib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.i18n.phonenumbers.compatibility.NumberParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Number formats the services and stores rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberAndUrlRulesTest {

	@Test
	public void numbersAreReadAsGermanAndNormalizedWithoutPlus() {
		// In "0170 1234567" the leading 0 gives way to country code 49, with no plus.
		assertEquals("491701234567", NumberUtil.normalizeNumber("0170 1234567"));
		assertEquals("+491701234567", NumberUtil.getNumberAsE164("0049 170/1234567"));
		assertEquals("+4312345678", NumberUtil.getNumberAsE164("+43 1 2345678"));
		// WEBDE survives here, though getNumberAsE164 throws for it below.
		assertArrayEquals(new String[] { "+491701234567", "WEBDE" },
				NumberUtil.normalizeNumberE164(new String[] { "01701234567", "WEBDE" }));
		try {
			NumberUtil.normalizeNumber("no number");
			fail();
		} catch (NumberFormatException expected) {
		}
		try {
			NumberUtil.getNumberAsE164("WEBDE");
			fail();
		} catch (NumberParseException expected) {
		}
	}
}
