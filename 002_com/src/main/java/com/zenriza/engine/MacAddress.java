/*
 * Lists the hardware addresses of the host's network interfaces as text, one line per distinct
 * address, which main logs.
 */
package com.zenriza.engine;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MacAddress {
	private static final Logger LOGGER = LogManager.getLogger(com.zenriza.engine.MacAddress.class);

	String arg;

	public static void main(String[] args) {
		new MacAddress();
		LOGGER.info(list());

	}

	public MacAddress() {
	}

	public MacAddress(String print) {
		LOGGER.info(print);
	}

	/**
	 * Returns lines shaped '<display name>: 0A-1B-2C(false)', giving the dash-separated bytes and
	 * whether the interface is virtual; failures are logged and whatever was collected is
	 * returned.
	 */
	public static String list() {
		Set<String> l = new HashSet<String>();

		String result = "";

		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				try {
					NetworkInterface n = e.nextElement();
					byte[] b = n.getHardwareAddress();
					String tmp = "";
					if (b != null) {
						for (int j = 0; j < b.length; j++) {
							// Each byte prints as two uppercase hex digits with '-' between bytes,
							// so bytes 0x0A, 0x1B give '0A-1B'.
							tmp += String.format("%02X%s", b[j], j < b.length - 1 ? "-" : "");
						}
					}
					// Interfaces without a hardware address are skipped, and an address already
					// listed is not repeated.
					if (!tmp.isEmpty() && !l.contains(tmp)) {
						result += n.getDisplayName() + ": " + tmp + "(" + n.isVirtual() + ")\n";
						l.add(tmp);
					}
				} catch (Exception e1) {
					LOGGER.warn("error getting mac address", e1);
				}

			}
			return result;
		} catch (Exception e1) {
			LOGGER.warn("error getting mac address", e1);

		}
		return result;

	}
}
