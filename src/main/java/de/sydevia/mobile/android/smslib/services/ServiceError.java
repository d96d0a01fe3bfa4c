/*
 * Describes a service error as a name, a numeric code read as the HTTP status and an optional
 * action string. The static create methods build an error and register it with
 * ServiceErrorFactory, whose registry throws when an equal error (same name, code and action)
 * already exists, so each combination can be created only once. equals and hashCode use all three
 * fields, while compareTo orders by code alone. Errors can cross process boundaries through
 * Parcelable, reading fields in the order they are written, or be serialized.
 */
package de.sydevia.mobile.android.smslib.services;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public final class ServiceError implements Comparable<ServiceError>,
Serializable, Parcelable {
	private static final long serialVersionUID = -17L;

	public final String name;
	public final int code;
	public final String action;

	public final static Parcelable.Creator<ServiceError> CREATOR = new Creator<ServiceError>() {
		@Override
		public ServiceError createFromParcel(Parcel in) {
			return new ServiceError(in);
		}

		@Override
		public ServiceError[] newArray(int size) {
			return new ServiceError[size];
		}
	};

	public static ServiceError create(String name, int code)
	throws IllegalArgumentException {
		// The cast picks the String overload, so the error is registered with a null action.
		return ServiceError.create(name, code, (String) null);
	}

	public static ServiceError create(String name, int code, IServiceAction action)
	throws IllegalArgumentException {
		// The action is stored through its toString, so equality later compares that text, not the
		// action object.
		return ServiceError.create(name, code, action.toString());
	}

	public static ServiceError create(String name, int code, String action)
	throws IllegalArgumentException {
		ServiceError result = new ServiceError(name, code, action);
		ServiceErrorFactory.register(result);
		return result;
	}

	public ServiceError(String name, int code, String action) {
		this.name = name;
		this.code = code;
		this.action = action;
	}

	private ServiceError(Parcel in) {
		this.name = in.readString();
		this.code = in.readInt();
		this.action = in.readString();
	}

	/**
	 * Returns the hash code, so errors with equal name, code and action report the same ordinal.
	 */
	public final int ordinal() {
		return this.hashCode();
	}

	/**
	 * Example: name "Not Found", code 404 and null action give "Not Found (404)"; with action
	 * "send" it gives "Not Found (404) send".
	 */
	public final String toString() {
		return this.name
		+ " ("
		+ Integer.toString(this.code)
		+ ")"
		+ (this.action != null ? " " + this.action : "");
	}

	public int getHttpStatusCode() {
		return this.code;
	}

	@Override
	public int compareTo(ServiceError another) {
		return Integer.compare(this.code, another.code);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
		+ ((this.action == null) ? 0 : this.action.hashCode());
		result = prime * result + this.code;
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ServiceError))
			return false;
		ServiceError other = (ServiceError) obj;
		if (this.action == null) {
			if (other.action != null)
				return false;
		} else if (!this.action.equals(other.action))
			return false;
		if (this.code != other.code)
			return false;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeInt(this.code);
		dest.writeString(this.action);
	}

	public boolean equalsOneOf(ServiceError... possibly) {
		return ServiceError.isOneOf(this, possibly);
	}

	public final static boolean isOneOf(ServiceError check,
			ServiceError... possibly) {
		boolean result = false;
		// Returns false for an empty argument list; otherwise stops at the first candidate equal
		// to check.
		for (ServiceError candidate : possibly) {
			if (candidate.equals(check)) {
				result = true;
				break;
			}
		}
		return result;
	}
}
