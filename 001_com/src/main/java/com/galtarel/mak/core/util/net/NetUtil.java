package com.galtarel.mak.core.util.net;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Network utilities.
 */
public final class NetUtil {

	private static final Logger LOGGER = Logger.getLogger(NetUtil.class);

	/**
	 * Hidden constructor.
	 */
	private NetUtil() {}

	/**
	 * Gets the hardware (MAC) addresses of the network interfaces of this machine.
	 * 
	 * @return the addresses as hexadecimal bytes separated by '-', e.g. "00-1A-2B-3C-4D-5E";
	 *         interfaces without a hardware address (loopback) are left out
	 */
	public static List<String> getMACAddresses() {
		List<String> addresses = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when the machine has no interfaces.
			while (interfaces != null && interfaces.hasMoreElements()) {
				byte[] mac = interfaces.nextElement().getHardwareAddress();
				// Interfaces that are down are still listed when they have an address.
				if (mac != null && mac.length > 0) {
					// For example, bytes 0x0A and 0xFF give "0A-FF".
					addresses.add(HexFormat.ofDelimiter("-").withUpperCase().formatHex(mac));
				}
			}
		} catch (SocketException e) {
			// Addresses read before the failure are still returned.
			LOGGER.error("Failed to read the network interfaces of this machine", e);
		}
		return addresses;
	}
}
