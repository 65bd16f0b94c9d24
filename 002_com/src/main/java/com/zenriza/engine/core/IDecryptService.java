package com.zenriza.engine.core;

/**
 * Service decoding an encoded key for a verified caller.
 */
public interface IDecryptService {

	String getName();

	char[] decrypt(String verifKey, String encodedKey);
}
