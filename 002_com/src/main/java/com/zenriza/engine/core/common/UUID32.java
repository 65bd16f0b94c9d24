package com.zenriza.engine.core.common;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * A 32 hexadecimal digit id: 12 digits of time stamp (milliseconds), 8 of the
 * host address (an IPv6 address is hashed) and 12 random ones (mixed with the
 * salt when there is one).
 */
public final class UUID32 {

	private static final long MASK48 = 0xFFFFFFFFFFFFL;
	private static final Random RANDOM = new Random();
	private static final Random SECURE_RANDOM = new SecureRandom();

	private final long timeStamp;
	private final int host;
	private final long random;

	private UUID32(long timeStamp, int host, long random) {
		this.timeStamp = timeStamp & MASK48;
		this.host = host;
		this.random = random & MASK48;
	}

	public static UUID32 randomUUID(InetAddress address, boolean secure, long timeStamp, String salt) {
		long r = (secure ? SECURE_RANDOM : RANDOM).nextLong();
		if (salt != null)
			r ^= salt.hashCode() * 0x9E3779B97F4A7C15L;
		byte[] a = address.getAddress();
		int host = a.length == 4 ? (a[0] & 0xFF) << 24 | (a[1] & 0xFF) << 16 | (a[2] & 0xFF) << 8 | (a[3] & 0xFF) : Arrays.hashCode(a);
		return new UUID32(timeStamp, host, r);
	}

	/** @return the id the string holds, or null when it is not a 32 hexadecimal digit id */
	public static UUID32 decode(String id) {
		if (id == null || !id.matches("[0-9a-fA-F]{32}"))
			return null;
		return new UUID32(Long.parseLong(id.substring(0, 12), 16), Integer.parseUnsignedInt(id.substring(12, 20), 16),
				Long.parseLong(id.substring(20), 16));
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	@Override
	public String toString() {
		return String.format("%012x%08x%012x", timeStamp, host, random);
	}
}
