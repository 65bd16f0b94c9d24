/*
 * Tests pieces of the configuration read at start. They cover ${...} substitution in
 * VariableHandler; users, anonymous roles and hosts in SecurityConfiguration; %ext{...}ext%
 * references resolved from the environment or a properties file; and password ciphering with the
 * default PasswordManagerI instance and with a keystore-based GCM instance.
 */
package com.zenriza.engine.shared.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.engine.common.exceptions.OtherExceptionI;
import com.zenriza.a.PasswordManagerI;
import com.zenriza.engine.common.security.SecurityConfiguration;
import com.zenriza.engine.core.externalvalueresolver.ExternalValueResolverManager;
import com.zenriza.engine.core.externalvalueresolver.IExternalValueResolverPlugin;
import com.zenriza.engine.core.security.Role;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the configuration read at start: variables, users and hosts,
 * external values and the runtime's keys.
 */
class StartConfigurationTest {

	@Test
	void variablesAreSystemPropertiesOrEnvironmentVariables() throws Exception {
		// The property is set on the JVM so that ${startConfigurationTest.folder} can resolve; it
		// is not cleared afterwards.
		System.setProperty("startConfigurationTest.folder", "data");
		String path = System.getenv("PATH");
		// ${startConfigurationTest.folder} becomes data and ${env:PATH} becomes the environment
		// PATH, giving "data/in:" followed by PATH.
		assertEquals("data/in:" + path, VariableHandler.updateString("${startConfigurationTest.folder}/in:${env:PATH}"));
		assertEquals("no variable", VariableHandler.updateString("no variable"));
		// An unresolvable name throws instead of being left in the text.
		assertThrows(VariableHandler.VariableResolutionException.class, () -> VariableHandler.updateString("${startConfigurationTest.unknown}"));
	}

	/**
	 * Parses the XML with DOM and builds the client configuration from its root element. It then
	 * initialises that configuration with an Encrypt that delegates to PasswordManagerI.a, so any
	 * password in the XML must have been ciphered by that same instance.
	 */
	static SecurityConfiguration security(String xml) throws Exception {
		SecurityConfiguration conf = SecurityConfiguration.getClientConfiguration(javax.xml.parsers.DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		conf.init(new SecurityConfiguration.Encrypt() {
			public String encrypt(String str) throws Throwable {
				return PasswordManagerI.a.encryptPassword(str);
			}

			public String decrypt(String str) throws Throwable {
				return PasswordManagerI.a.decryptPassword(str);
			}
		});
		return conf;
	}

	@Test
	void securityKeepsTheDigestOfTheDecryptedPasswordAndTheRoles() throws Exception {
		// The password attribute is ciphered at run time because init decrypts it.
		SecurityConfiguration conf = security("<security allowLocalhostOnly='true'><allow host='localhost'/>"
				+ "<user name='ops' password='" + PasswordManagerI.a.encryptPassword("secret") + "' roles='Monitor, ExecuteAPI'/>"
				+ "<anonymous roles='Monitor'/></security>");
		SecurityConfiguration.User ops = conf.getUser("ops");
		// The expected value is the SHA-256 digest of the plain password turned into a String with
		// the platform charset, matching what getHashedPassword returns.
		assertEquals(new String(MessageDigest.getInstance("SHA-256").digest("secret".getBytes())), ops.getHashedPassword());
		assertEquals(List.of(Role.Monitor, Role.ExecuteAPI), ops.getRoles());
		assertTrue(ops.canExecute());
		assertFalse(ops.isAdmin());
		assertNull(conf.getUser("nobody"));
		assertEquals(List.of(Role.Monitor), conf.getAnonymousUser().getRoles());
		assertTrue(conf.isAllowLocalhostOnly());
		assertEquals(List.of("localhost"), conf.getAllowsList());
		assertTrue(conf.getRemoteHosts().contains("localhost") && conf.getRemoteHosts().contains("127.0.0.1"), conf.getRemoteHosts().toString());

		// Plain text where a ciphered password is expected fails, and the error names the user.
		Exception e = assertThrows(Exception.class, () -> security("<security><user name='x' password='not encrypted' roles='Admin'/></security>"));
		assertTrue(e.getMessage().contains("user x"), e.getMessage());
		// A role name the code does not know fails with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> security("<security><user name='x' roles='Root'/></security>"));
	}

	@Test
	void externalValuesComeFromTheEnvironmentOrTheResolverFiles(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("vault.properties"), "db.password=s3cret\n");
		Path conf = dir.resolve("engineParameters.xml");
		// The file attribute is relative, so the test relies on it being resolved against the
		// folder of engineParameters.xml rather than the working directory.
		Files.writeString(conf, "<repository><externalValueResolvers><resolver name='vault' file='vault.properties'/></externalValueResolvers></repository>");
		ExternalValueResolverManager m = ExternalValueResolverManager.instance();
		m.init(conf.toString());

		// needResolution accepts null in either argument and is true here because the second
		// argument holds a reference.
		assertTrue(ExternalValueResolverManager.needResolution(null, "pwd=%ext{vault:db.password}ext%"));
		assertFalse(ExternalValueResolverManager.needResolution("plain", null));
		// vault:db.password reads s3cret from the properties file and env:PATH reads the
		// environment, so the result is "pwd=s3cret;" followed by PATH.
		assertEquals("pwd=s3cret;" + System.getenv("PATH"), m.replace("pwd=%ext{vault:db.password}ext%;%ext{env:PATH}ext%").resolved());
		// An unknown key in a known resolver and, on the next line, an unknown resolver name both
		// throw rather than resolving to empty.
		assertThrows(IExternalValueResolverPlugin.ExternalValueResolverException.class, () -> m.replace("%ext{vault:other}ext%"));
		assertThrows(IExternalValueResolverPlugin.ExternalValueResolverException.class, () -> m.replace("%ext{unknown:x}ext%"));
	}

	@Test
	void passwordsAreCipheredWithTheKeyTheyWereCipheredWith() throws Exception {
		String encrypted = PasswordManagerI.a.encryptPassword("pass word");
		assertNotEquals(encrypted, PasswordManagerI.a.encryptPassword("pass word"), "a random IV for each value");
		assertEquals("pass word", PasswordManagerI.a.decryptPassword(encrypted));
		// Input that is not Base64 fails with OtherExceptionI instead of returning garbage.
		assertThrows(OtherExceptionI.class, () -> PasswordManagerI.a.decryptPassword("not base 64!"));

		KeyStore ks = KeyStore.getInstance("JCEKS");
		// Loading with null arguments creates an empty JCEKS store that holds only the AES key
		// added next.
		ks.load(null, null);
		ks.setEntry("runtime", new KeyStore.SecretKeyEntry(KeyGenerator.getInstance("AES").generateKey()), new KeyStore.PasswordProtection("k".toCharArray()));
		PasswordManagerI gcm = new PasswordManagerI(ks, "runtime", "k".toCharArray(), "GCM");
		assertEquals("pass word", gcm.decryptPassword(gcm.encryptPassword("pass word")));
		// the GCM tag rejects a value ciphered with another key
		assertThrows(OtherExceptionI.class, () -> gcm.decryptPassword(encrypted));
		// An alias missing from the store fails when the manager is built, not at first use.
		assertThrows(OtherExceptionI.class, () -> new PasswordManagerI(ks, "other", "k".toCharArray(), null));
	}
}
