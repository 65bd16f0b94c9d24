package com.drarara.xdi.license.server.validation;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.apache.logging.log4j.Logger;

/**
 * Verifies the signature of a licence file (SHA256withRSA, Base64) against the
 * public key of the licence maker.
 */
public class SignatureUtil {

	/**
	 * The licence maker's public key (X.509, Base64). It is not in the first
	 * commit and can't be had: none is made, so no licence file verifies.
	 */
	static final String MAKER_PUBLIC_KEY = "";

	static final String ALGORITHM = "SHA256withRSA";

	public static boolean verifySignature(String signature, String data, Logger logger) {
		if (MAKER_PUBLIC_KEY.isEmpty()) {
			logger.error("The public key of the licence maker is not in this build: the signature of the licence file can't be verified.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(MAKER_PUBLIC_KEY)));
			Signature verifier = Signature.getInstance(ALGORITHM);
			verifier.initVerify(key);
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			boolean valid = verifier.verify(Base64.getMimeDecoder().decode(signature.trim()));
			if (!valid) {
				logger.error("The signature does not match the content of the licence file.");
			}
			return valid;
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			logger.error("The signature of the licence file can't be read: " + e.getMessage());
			return false;
		}
	}
}
