/*
 * A Phone plus two flags, made Parcelable so it can travel in intents. The number is written in
 * its E.164 form and parsed again when read.
 */
package de.sydevia.mobile.android.smslib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.i18n.phonenumbers.compatibility.NumberParseException;

/**
 * A sender number of the user as the number verification service knows it: verified or not, the
 * default or not.
 */
public class VerifiedNumber extends Phone implements Parcelable {

	/**
	 * The keys of the service's JSON.
	 */
	public static enum JsonNode {
		number, numberVerifyState, defaultNumber
	}

	/**
	 * The values of numberVerifyState.
	 */
	public static enum JsonValue {
		VERIFIED, UNVERIFIED
	}

	private final boolean verified;
	private final boolean isDefault;

	/**
	 * @throws NumberParseException when the text is no phone number.
	 */
	public VerifiedNumber(String number, boolean isVerified, boolean isDefault) throws NumberParseException {
		// Phone does the parsing, so an unparsable number fails here before the flags are set.
		super(number);
		this.verified = isVerified;
		this.isDefault = isDefault;
	}

	public boolean isVerified() {
		return verified;
	}

	public boolean isDefault() {
		return isDefault;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getNumberE164());
		// Booleans are written as ints, 1 for true and 0 for false, and read back by comparing
		// with 1.
		dest.writeInt(verified ? 1 : 0);
		dest.writeInt(isDefault ? 1 : 0);
	}

	public static final Parcelable.Creator<VerifiedNumber> CREATOR = new Parcelable.Creator<VerifiedNumber>() {
		public VerifiedNumber createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the first int read is verified and the
			// second is isDefault, matching the write order.
			return new VerifiedNumber(in.readString(), in.readInt() == 1, in.readInt() == 1);
		}

		public VerifiedNumber[] newArray(int size) {
			return new VerifiedNumber[size];
		}
	};
}
