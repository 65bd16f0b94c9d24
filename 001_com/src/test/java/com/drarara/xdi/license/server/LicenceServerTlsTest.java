package com.drarara.xdi.license.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SSL and TLS plugins of a -conf XML on the HTTPS connector of LicenceServer. */
class LicenceServerTlsTest {

	@TempDir
	static Path dir;
	static Path keyStore;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// A fresh PKCS12 key pair for each run, valid for two days, made with the keytool of the
		// running JDK.
		keyStore = dir.resolve("server.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "licence", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keyStore.toString(), "-storepass", "secret").inheritIO().start();
		// A nonzero exit means there is no keystore, so the class stops here.
		assertEquals(0, keytool.waitFor());
		String pkg = "com.drarara.xdi.license.server.plugin.";
		// SSL is on with that keystore, and the TLS plugin keeps only TLSv1.2. Group g has no
		// seats, since only the handshake is tested.
		port = LicenceServerHttpTest.start(dir, LicenceServerHttpTest.BEANS
				+ "<bean class=\"" + pkg + "ssl.impl.DesignerSslPlugin\"><property name=\"enableSsl\" value=\"true\"/>"
				+ "<property name=\"keyStore\" value=\"" + keyStore + "\"/><property name=\"keyStorePassword\" value=\"secret\"/>"
				+ "<property name=\"keyAlias\" value=\"licence\"/><property name=\"keyPassword\" value=\"secret\"/></bean>"
				+ "<bean class=\"" + pkg + "tls.impl.DesignerTlsPlugin\"><property name=\"includeProtocols\" value=\"TLSv1.2\"/></bean></beans>",
				"<group code=\"g\"/>");
	}

	@AfterAll
	static void stop() throws Exception {
		LicenceServer.INSTANCE.stopHTTPServer();
	}

	/**
	 * Trusts the server's own key store, so its self-signed certificate is accepted. Returns the
	 * protocol that was agreed.
	 */
	static String handshake(String... protocols) throws Exception {
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore.toFile())) {
			trusted.load(in, "secret".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
			socket.setEnabledProtocols(protocols);
			socket.startHandshake();
			return socket.getSession().getProtocol();
		}
	}

	@Test
	void httpsConnectorOffersOnlyTheProtocolsOfTheTlsPlugin() throws Exception {
		// Offered TLSv1.3 and TLSv1.2, the server picks TLSv1.2; offered only TLSv1.3, the
		// handshake fails.
		assertEquals("TLSv1.2", handshake("TLSv1.3", "TLSv1.2"));
		assertThrows(SSLHandshakeException.class, () -> handshake("TLSv1.3"));
	}
}
