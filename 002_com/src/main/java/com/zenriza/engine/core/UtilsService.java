package com.zenriza.engine.core;

import com.zenriza.a.PasswordManagerI;
import com.zenriza.engine.core.externalvalueresolver.ExternalValueResolverManager;
import com.zenriza.runtime.json.JsonUtils;

/**
 * Services of the runtime given to the actions.
 */
public class UtilsService {

	/** Ciphers the secrets of the actions with the key of the deliveries. */
	public static class SecretService {
		/** @return the external value resolved, or the value itself when it has none */
		public String decryptString(String value) throws Exception {
			if (ExternalValueResolverManager.needResolution(value))
				return ExternalValueResolverManager.instance().replace(value).resolved();
			return value;
		}

		public String encryptString(String value) throws Exception {
			return PasswordManagerI.c.encryptPassword(value);
		}
	}

	private static final SecretService SECRET_SERVICE = new SecretService();
	private static final JsonUtils JSON_UTILS = new JsonUtils();

	private UtilsService() {
	}

	public static SecretService getSecretService() {
		return SECRET_SERVICE;
	}

	public static IJsonUtils getJsonUtils() {
		return JSON_UTILS;
	}
}
