/*
 * Looks up a device IP address by scanning the network interfaces.
 */
package de.sydevia.mobile.android.smslib.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Values requests carry about the device.
 */
public final class RequestUtils {

	private static final String TAG = "RequestUtils";

	private RequestUtils() {
	}

	/**
	 * @return the device's first non-loopback address, or null.
	 */
	public static String getLocalIpAddress() {
		try {
			// Interfaces and their addresses are walked in the order the platform reports them,
			// and the first non-loopback address wins, whether IPv4 or IPv6.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			// A lookup failure is logged and gives null, the same as finding no address.
			Log.w(TAG, e);
		}
		return null;
	}
}
