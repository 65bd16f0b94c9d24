package com.zenriza.engine.common.delivery;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Helpers of the delivery build.
 */
public final class DeliveryBuilderUtil {

	private DeliveryBuilderUtil() {
	}

	/** The checksum (version 1) of a delivery: the SHA-256 digest of its content, in upper-case hexadecimal. */
	public static String computeChecksum(InputStream is) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		try (DigestInputStream dis = new DigestInputStream(is, md)) {
			dis.transferTo(OutputStream.nullOutputStream());
		}
		return HexFormat.of().withUpperCase().formatHex(md.digest());
	}
}
