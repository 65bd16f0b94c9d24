package com.drarara.xdi.license.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import com.drarara.xdi.license.server.model.Server;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The REST API v1 and v2 over Jetty, with the groups handed to LicenceServer
 * behind the licence check, and the plugins of a -conf XML.
 */
class LicenceServerHttpTest {

	/**
	 * v2 answers carry RT2 and v1 answers carry RT1; the tests tell the API versions apart by
	 * these.
	 */
	static final String RT2 = "http://www.drarara.com/xdi/licence/server/runtime";
	static final String RT1 = "http://www.vendor.example/licence/server/runtime";
	static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * Static, so all tests of the class share one directory, filled once in setUp.
	 */
	@TempDir
	static Path dir;
	static InMemoryDirectoryServer ldap;
	static String base;

	static final String BEANS = "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://www.springframework.org/schema/beans https://www.springframework.org/schema/beans/spring-beans.xsd\">";

	/**
	 * The -conf beans: SSL off, a "simple" filter that lets alice in, an "ldap" filter on
	 * ou=people, and a "compose" filter made of carol plus the LDAP filter. The map keys are the
	 * codes of the groups that get each filter.
	 */
	static String plugins(int ldapPort) {
		String pkg = "com.drarara.xdi.license.server.plugin.";
		return BEANS
				+ "<bean class=\"" + pkg + "ssl.impl.DesignerSslPlugin\"><property name=\"enableSsl\" value=\"false\"/></bean>"
				+ "<bean id=\"simple\" class=\"" + pkg + "impl.DesignerFilterSimplePlugin\"><property name=\"userNames\"><list><value>alice</value></list></property></bean>"
				+ "<bean id=\"ldap\" class=\"" + pkg + "impl.DesignerFilterLdapPlugin\"><constructor-arg>"
				+ "<bean class=\"org.springframework.ldap.core.LdapTemplate\"><constructor-arg>"
				+ "<bean class=\"org.springframework.ldap.core.support.LdapContextSource\">"
				+ "<property name=\"url\" value=\"ldap://127.0.0.1:" + ldapPort + "\"/><property name=\"base\" value=\"dc=example,dc=com\"/>"
				+ "<property name=\"anonymousReadOnly\" value=\"true\"/></bean></constructor-arg></bean></constructor-arg>"
				+ "<property name=\"base\" value=\"ou=people\"/><property name=\"filter\" value=\"(objectClass=inetOrgPerson)\"/>"
				+ "<property name=\"userNameAttribute\" value=\"uid\"/></bean>"
				+ "<bean class=\"" + pkg + "impl.DesignerFilterManager\"><property name=\"plugins\"><map>"
				+ "<entry key=\"simple\" value-ref=\"simple\"/><entry key=\"ldap\" value-ref=\"ldap\"/>"
				+ "<entry key=\"compose\"><bean class=\"" + pkg + "impl.DesignerFilterComposePlugin\"><property name=\"filters\"><list>"
				+ "<bean class=\"" + pkg + "impl.DesignerFilterSimplePlugin\"><property name=\"userNames\"><list><value>carol</value></list></property></bean>"
				+ "<ref bean=\"ldap\"/></list></property></bean></entry></map></property></bean></beans>";
	}

	/**
	 * Asks for any free loopback port, then releases it so the licence server can bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Writes the licence file and the -sr/-conf files and starts LicenceServer on them behind the licence check. */
	static int start(Path dir, String confXml, String groups) throws Exception {
		// The same port is written into license.xml as the port attribute of server.
		int port = freePort();
		Files.writeString(dir.resolve("license.xml"),
				"<server xmlns=\"http://www.drarara.com/xdi/licence/server/parameters\" port=\"" + port + "\">" + groups + "</server>");
		// Each password equals its user name, and send() relies on this when it sends "user:user".
		// Each user holds the role of the same name.
		Files.writeString(dir.resolve("realm.properties"), "admin: admin,admin\nviewer: viewer,viewer\nlbo: lbo,lbo\n");
		Files.writeString(dir.resolve("plugins.xml"), confXml);
		// The file is read here and its groups handed in directly, since startServer refuses an
		// unsigned licence.
		@SuppressWarnings("unchecked")
		Server server = ((JAXBElement<Server>) JAXBContext.newInstance("com.drarara.xdi.license.server.model")
				.createUnmarshaller().unmarshal(dir.resolve("license.xml").toFile())).getValue();
		BehindTheCheck.start(server, "-bd", dir.toString(), "-sr", dir.resolve("realm.properties").toString(), "-conf",
				dir.resolve("plugins.xml").toUri().toString(), "-ld", new File("target/test-log").getAbsolutePath());
		base = "://127.0.0.1:" + port;
		return port;
	}

	@BeforeAll
	static void setUp() throws Exception {
		// In-memory LDAP on a loopback port chosen by the system, holding bob and dave under
		// ou=people for the "ldap" and "compose" filters.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		for (String uid : new String[] { "bob", "dave" }) {
			ldap.add("dn: uid=" + uid + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid, "sn: " + uid);
		}
		ldap.startListening();
		String groups = "";
		// Five groups, each with two CONCURRENT seats. The filter groups are named after their
		// filter, while "g" and "h" get none. Each test uses its own group, so seats taken in one
		// test do not change another.
		for (String code : new String[] { "g", "simple", "ldap", "compose", "h" }) {
			groups += "<group code=\"" + code + "\"><permission>generation</permission>"
					+ "<designer id=\"C1\" mode=\"CONCURRENT\"/><designer id=\"C2\" mode=\"CONCURRENT\"/></group>";
		}
		start(dir, plugins(ldap.getListenPort()), groups);
	}

	@AfterAll
	static void tearDown() throws Exception {
		// Stopped before the groups are cleared. The singleton outlives this class, and
		// LicenceServerTlsTest starts it again.
		LicenceServer.INSTANCE.stopHTTPServer();
		ldap.shutDown(true);
		LicenceServer.INSTANCE.groups.clear();
	}

	/**
	 * Sends Basic credentials "user:user" to match realm.properties. A null user sends none, which
	 * protected paths answer with 401.
	 */
	static HttpResponse<String> send(String method, String path, String user, String body) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http" + base + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (user != null) {
			b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
		}
		return CLIENT.send(b.build(), BodyHandlers.ofString());
	}

	/**
	 * The token path needs no credentials. Every call gives the same MAC, so requests differ only
	 * by user and uuid.
	 */
	static String token(String prefix, String group, String user, String uuid) throws Exception {
		return send("GET", prefix + "/" + group + "/token/designer/?macs=00-11-22-33-44-55&user=" + user + "&uuid=" + uuid, null, null).body();
	}

	/**
	 * Group g has two seats. alice (v2) and bob (v1) take them in that order, so carol then gets
	 * NO_TOKEN_AVAILABLE on both APIs.
	 */
	@Test
	void tokensV2AndV1UntilNoSeatIsLeft() throws Exception {
		String v2 = token("/api/2", "g", "alice", "u1");
		assertTrue(v2.contains("<token") && v2.contains(RT2) && v2.contains("designerId=\"C") && v2.contains("<permission>generation</permission>"), v2);
		String v1 = token("", "g", "bob", "u2");
		assertTrue(v1.contains("<token") && v1.contains(RT1) && v1.contains("mode=\"CONCURRENT\""), v1);
		String none = token("/api/2", "g", "carol", "u3");
		assertTrue(none.contains("<messages") && none.contains("code=\"NO_TOKEN_AVAILABLE\""), none);
		assertTrue(token("", "g", "carol", "u3").contains("code=\"NO_TOKEN_AVAILABLE\""));
		String unknown = token("/api/2", "nope", "alice", "u4");
		assertTrue(unknown.contains("<messages") && unknown.contains("code=\"GROUP_NOT_EXISTS\">nope<"), unknown);
		String unknown1 = token("", "nope", "alice", "u4");
		assertTrue(unknown1.contains(RT1) && unknown1.contains("code=\"GROUP_NOT_EXISTS\""), unknown1);
	}

	@Test
	void hostListsV1AndV2ShowTheTokenEachHostHolds() throws Exception {
		String held = token("/api/2", "h", "alice", "h1");
		// hostId and tokenDate are cut out of the token XML, so each host list can be matched
		// against that same token.
		String hostId = held.replaceAll(".* hostId=\"([^\"]+)\".*", "$1");
		String tokenDate = held.replaceAll(".* tokenDate=\"([^\"]+)\".*", "$1");
		for (String path : new String[] { "/h/hostList/", "/api/2/h/hostList/" }) {
			String hosts = send("GET", path, "viewer", null).body();
			assertTrue(hosts.matches(".*<host hostId=\"" + hostId + "\".*<currentToken [^>]*tokenDate=\"" + tokenDate
					+ "\"[^>]* hostId=\"" + hostId + "\".*"), hosts);
		}
	}

	/**
	 * Columns: path, allowed role, refused role, and two strings the body must contain. No
	 * credentials gives 401, and the wrong role gives 403.
	 */
	@ParameterizedTest
	@CsvSource({ "/g/sessionList/, admin, viewer, <sessions, " + RT1, "/api/2/g/sessionList/, admin, viewer, <sessions, " + RT2,
			"/sessionList/?group=g, admin, lbo, <sessions, " + RT1, "/api/2/sessionList/?group=g, admin, lbo, <sessions, " + RT2,
			"/g/hostList/, viewer, admin, <hosts, " + RT1, "/api/2/g/hostList/, viewer, admin, <hosts, " + RT2,
			"/hostList/?group=g, admin, viewer, <hosts, " + RT1, "/api/2/hostList/?group=g, admin, viewer, <hosts, " + RT2,
			"/groupList/, admin, viewer, <group>g</group>, <groups>", "/api/2/groupList/, admin, lbo, <group>g</group>, <groups>" })
	void listsAnswerOnlyTheirRole(String path, String role, String otherRole, String expected, String expected2) throws Exception {
		assertEquals(401, send("GET", path, null, null).statusCode());
		assertEquals(403, send("GET", path, otherRole, null).statusCode());
		HttpResponse<String> ok = send("GET", path, role, null);
		assertEquals(200, ok.statusCode());
		assertTrue(ok.body().contains(expected) && ok.body().contains(expected2), ok.body());
	}

	@Test
	void updateWritesTheLicenceFile() throws Exception {
		String licence = "<server xmlns=\"http://www.drarara.com/xdi/licence/server/parameters\" port=\"1\"><signature>new</signature></server>";
		// admin is refused; only lbo may post an update.
		assertEquals(403, send("POST", "/update/", "admin", licence).statusCode());
		// the restart by exit waits for the delay: long enough to stay out of this JVM
		HttpResponse<String> r = send("POST", "/update/?delay=" + Integer.MAX_VALUE, "lbo", licence);
		assertEquals("<update/>", r.body());
		// The licence file is replaced with exactly the posted body.
		assertEquals(licence, Files.readString(dir.resolve("license.xml")));
	}

	/**
	 * Each user passes the filter of their group: alice by the simple list, bob by LDAP, carol by
	 * the compose list, dave by the LDAP part of compose. mallory passes none.
	 */
	@ParameterizedTest
	@CsvSource({ "simple, alice", "ldap, bob", "compose, carol", "compose, dave" })
	void userFiltersLetOnlyTheirUsersIn(String group, String user) throws Exception {
		assertTrue(token("/api/2", group, user, "f-" + user).contains("<token"));
		String refused = token("/api/2", group, "mallory", "f-mallory");
		assertTrue(refused.contains("code=\"LOGIN_NOT_PERMITTED\">mallory<"), refused);
	}

	@Test
	void wadlHasNoJerseyDoc() throws Exception {
		HttpResponse<String> wadl = send("GET", "/application.wadl", null, null);
		assertEquals(200, wadl.statusCode());
		assertTrue(wadl.body().contains("token/designer"), wadl.body());
		assertFalse(wadl.body().contains("Jersey"), wadl.body());
	}

	@Test
	void unknownPathGetsTheErrorPage() throws Exception {
		HttpResponse<String> r = send("GET", "/nothing/here", null, null);
		assertEquals(404, r.statusCode());
		assertTrue(r.body().contains("<title>xDI License Server</title>"), r.body());
	}
}
