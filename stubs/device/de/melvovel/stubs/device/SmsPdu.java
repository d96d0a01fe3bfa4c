package de.melvovel.stubs.device;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Stands in for the radio: builds the SMS-DELIVER PDU (3GPP TS 23.040, no SMSC, GSM 7-bit
 * default alphabet, one part) that a network would hand to the phone for a text from a sender.
 * A sender of digits (optionally with "+") is a phone number, any other an alphanumeric name.
 */
public final class SmsPdu {

	private SmsPdu() {
	}

	public static byte[] deliver(String from, String text, long timestampMillis) {
		try {
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			pdu.write(0x00); // no SMSC address
			pdu.write(0x04); // SMS-DELIVER, no more messages to send
			if (from.matches("\\+?[0-9]+")) {
				String digits = from.replace("+", "");
				pdu.write(digits.length());
				pdu.write(from.startsWith("+") ? 0x91 : 0x81);
				pdu.writeBytes(semiOctets(digits.length() % 2 == 1 ? digits + "F" : digits));
			} else {
				byte[] packed = GsmAlphabet.stringToGsm7BitPacked(from);
				pdu.write((packed[0] * 7 + 3) / 4); // length in semi-octets
				pdu.write(0xD0); // alphanumeric
				pdu.write(packed, 1, packed.length - 1);
			}
			pdu.write(0x00); // protocol identifier
			pdu.write(0x00); // GSM 7-bit default alphabet
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(timestampMillis);
			// The zone semi-octets are always 00, so every time stamp is in UTC whatever zone a
			// network would report.
			pdu.writeBytes(semiOctets(String.format("%02d%02d%02d%02d%02d%02d00", c.get(Calendar.YEAR) % 100,
					c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE), c.get(Calendar.SECOND))));
			pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text)); // user data length, then the septets
			return pdu.toByteArray();
		} catch (EncodeException e) {
			throw new IllegalArgumentException("not in the GSM 7-bit alphabet: " + text, e);
		}
	}

	/** Digit pairs swapped into octets, as addresses and time stamps are coded. */
	private static byte[] semiOctets(String digits) {
		byte[] b = new byte[digits.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (Character.digit(digits.charAt(2 * i + 1), 16) << 4 | Character.digit(digits.charAt(2 * i), 16));
		return b;
	}
}
