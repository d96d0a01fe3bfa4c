/*
 * Maps the service's state names to constants and tolerates unknown names.
 */
package de.sydevia.mobile.android.smslib.model;

/**
 * Delivery states of a free message, as the service names them.
 */
public enum DeliveryStateType {
	SENT, DELIVERED, RETRIEVED, READ, FAILED;

	/**
	 * @return the state with this name, or null.
	 */
	public static DeliveryStateType fromString(String name) {
		// Unlike valueOf, an unknown or null name gives null instead of an exception.
		for (DeliveryStateType type : values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return null;
	}
}
