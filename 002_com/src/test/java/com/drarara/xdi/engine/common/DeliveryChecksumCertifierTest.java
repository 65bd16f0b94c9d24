/*
 * Checks that a checksum made by DeliveryChecksumCertifier validates only against the exact code
 * and the helper it came from: changed code, a random string and a checksum from the
 * PasswordManagerI.a helper are all refused.
 */
package com.drarara.xdi.engine.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.a.PasswordManagerI;

import org.junit.jupiter.api.Test;

class DeliveryChecksumCertifierTest {

	private static final String CODE = "select * from T where ID = ${id}";

	@Test
	void certifiedCodeValidatesAndTamperingIsRefused() {
		DeliveryChecksumCertifier helper = DeliveryChecksumCertifier.getChecksumHelper(PasswordManagerI.b);
		String checksum = helper.generateCertifiedCheckSum(CODE, true);
		assertTrue(helper.validateCertifiedCheckSum(checksum, CODE));
		// Two checksums of the same code made with the flag true differ, so a checksum can only be
		// checked through validateCertifiedCheckSum, never compared with a freshly made one.
		assertNotEquals(checksum, helper.generateCertifiedCheckSum(CODE, true));
		assertTrue(helper.validateCertifiedCheckSum(helper.generateCertifiedCheckSum(CODE, false), CODE));

		assertFalse(helper.validateCertifiedCheckSum(checksum, CODE + " or 1=1"));
		assertFalse(helper.validateCertifiedCheckSum("not a checksum", CODE));
		// a checksum made with another key is refused
		assertFalse(helper.validateCertifiedCheckSum(
				DeliveryChecksumCertifier.getChecksumHelper(PasswordManagerI.a).generateCertifiedCheckSum(CODE, true), CODE));
	}
}
