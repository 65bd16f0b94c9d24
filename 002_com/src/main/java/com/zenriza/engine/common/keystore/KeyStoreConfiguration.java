/*
 * Holds keystore definitions bound from XML, plus a process-wide registry mapping each key name to
 * the definition that declares it. A definition is read from a file or DOM node, then init
 * registers its keys in the shared map. getKeyStore later finds the definition for a key name, and
 * initKeyStore loads that keystore file once and caches it.
 */
package com.zenriza.engine.common.keystore;

import com.zenriza.engine.shared.configuration.ConfigurationReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Node;

/**
 * The keystores of the engine configuration and the keys they hold:
 * <code>&lt;keystore path="" type="JCEKS" password=""&gt;&lt;key name="" alias="" password="" blockCipherModeOperation="CBC"/&gt;&lt;/keystore&gt;</code>.
 */
public class KeyStoreConfiguration {

	private static final Map<String, KeyStoreDefinition> KEYS = new ConcurrentHashMap<>();

	private KeyStoreConfiguration() {
	}

	@XmlRootElement(name = "keystore")
	@XmlAccessorType(XmlAccessType.NONE)
	public static class KeyStoreDefinition {

		@XmlAccessorType(XmlAccessType.NONE)
		public static class Key {
			@XmlAttribute
			String name;
			@XmlAttribute
			String alias;
			@XmlAttribute
			String password;
			@XmlAttribute
			String blockCipherModeOperation;

			public String getAlias() {
				return alias;
			}

			public char[] getPassword() {
				// A missing password yields an empty array rather than null.
				return password == null ? new char[0] : password.toCharArray();
			}

			public String getBlockCipherModeOperation() {
				return blockCipherModeOperation;
			}
		}

		@XmlAttribute
		String path;
		@XmlAttribute
		String type;
		@XmlAttribute
		String password;
		@XmlElement(name = "key")
		List<Key> keys = new ArrayList<>();

		private KeyStore keyStore;

		/** Registers the keys of this keystore by name. */
		public void init() throws Exception {
			for (Key k : keys) {
				// putIfAbsent returns non-null when the name is already registered. Running init
				// again on the same definition passes because the stored value is this definition,
				// while a different definition declaring the same name throws.
				if (KEYS.putIfAbsent(k.name, this) != null && KEYS.get(k.name) != this)
					throw new Exception("The key " + k.name + " is defined in more than one keystore");
			}
		}

		/**
		 * Synchronized so that concurrent callers load the file only once and all receive the
		 * cached instance.
		 */
		public synchronized KeyStore initKeyStore() throws Exception {
			if (keyStore == null) {
				// A null type falls back to the JVM's default keystore type.
				KeyStore ks = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
				try (InputStream is = new FileInputStream(path)) {
					// With a null password, KeyStore.load skips the integrity check.
					ks.load(is, password == null ? null : password.toCharArray());
				}
				keyStore = ks;
			}
			return keyStore;
		}

		public Key getKey(String name) {
			for (Key k : keys) {
				if (k.name.equals(name))
					return k;
			}
			return null;
		}
	}

	public static KeyStoreDefinition getKeyStoreDefinition(File file) throws Exception {
		try (InputStream is = new FileInputStream(file)) {
			return ConfigurationReader.parse(is, "keystore", KeyStoreDefinition.class);
		}
	}

	public static KeyStoreDefinition getKeyStoreDefinition(Node node) throws Exception {
		return ConfigurationReader.read(node, KeyStoreDefinition.class);
	}

	/** @return the keystore that holds the named key, or null */
	public static KeyStoreDefinition getKeyStore(String keyName) {
		return KEYS.get(keyName);
	}
}
