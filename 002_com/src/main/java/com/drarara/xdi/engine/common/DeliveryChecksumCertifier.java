package com.drarara.xdi.engine.common;

import com.drarara.xdi.engine.common.exceptions.OtherExceptionI;
import com.zenriza.a.PasswordManagerI;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Certifies the code of a delivery step: the certified checksum is the SHA-256
 * digest of the code (and of an optional salt), ciphered with a key of the
 * runtime, so that only a holder of that key can make a checksum that
 * validates.
 */
public class DeliveryChecksumCertifier {

	private final PasswordManagerI key;

	private DeliveryChecksumCertifier(PasswordManagerI key) {
		this.key = key;
	}

	public static DeliveryChecksumCertifier getChecksumHelper(PasswordManagerI key) {
		return new DeliveryChecksumCertifier(key);
	}

	/**
	 * @param salted when true, a random salt enters the digest, so that the same
	 *               code never gives the same checksum twice
	 */
	public String generateCertifiedCheckSum(String code, boolean salted) {
		String salt = "";
		if (salted) {
			byte[] b = new byte[16];
			new SecureRandom().nextBytes(b);
			salt = HexFormat.of().formatHex(b);
		}
		try {
			return key.encryptPassword(salt + ':' + digest(salt, code));
		} catch (OtherExceptionI e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** @return true when the checksum was made with this key for this very code */
	public boolean validateCertifiedCheckSum(String checksum, String code) {
		String content;
		try {
			content = key.decryptPassword(checksum);
		} catch (OtherExceptionI e) {
			return false;
		}
		int i = content.indexOf(':');
		return i >= 0 && MessageDigest.isEqual(content.substring(i + 1).getBytes(StandardCharsets.UTF_8),
				digest(content.substring(0, i), code).getBytes(StandardCharsets.UTF_8));
	}

	private static String digest(String salt, String code) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(salt.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(md.digest(code.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
