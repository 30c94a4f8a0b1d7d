/*
 * Judges whether the device has a network by scanning its network interfaces; it looks only at
 * local interface state, not at whether any host can be reached.
 */
package did.chicapps.violetta;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ConnectivityUtil {
	private ConnectivityUtil() {
	}

	/**
	 * True when a network interface other than loopback is up and has an address.
	 */
	public static boolean isAvailable() {
		try {
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (network.isUp() && !network.isLoopback() && network.getInetAddresses().hasMoreElements()) {
					return true;
				}
			}
		} catch (SocketException e) {
		}
		// Reached when no interface qualifies or the scan threw SocketException, so an I/O error
		// counts as no network.
		return false;
	}
}
