/*
 * Lists the interfaces that are up, support multicast and carry an IPv4 address, as an immutable
 * list, empty when the platform reports none.
 */
package net.dornerex.veiled.hosting.lan;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LanInterfaces {
	private LanInterfaces() {
	}

	static List<NetworkInterface> ipv4()
			throws SocketException {
		var result = new ArrayList<NetworkInterface>();
		var networks = NetworkInterface.getNetworkInterfaces();

		if (networks == null) {
			return List.of();
		}

		for (var network : Collections.list(networks)) {
			if (network.isUp() && network.supportsMulticast()
					&& Collections.list(network.getInetAddresses()).stream()
					.anyMatch(Inet4Address.class::isInstance)) {
				result.add(network);
			}
		}

		return List.copyOf(result);
	}
}
