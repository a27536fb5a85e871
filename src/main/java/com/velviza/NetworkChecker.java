package com.velviza;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network up. It looks at the network interfaces, so no Context is
 * needed: any interface that is up, is not the loopback and has an address counts.
 */
public final class NetworkChecker {

	private NetworkChecker () {
	}

	public static boolean isAvailable () {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.getInetAddresses().hasMoreElements()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interface could be read: treated as no network
		}
		return false;
	}
}
