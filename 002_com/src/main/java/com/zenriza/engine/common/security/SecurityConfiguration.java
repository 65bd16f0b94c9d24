package com.zenriza.engine.common.security;

import com.zenriza.engine.core.security.Role;
import com.zenriza.engine.shared.configuration.ConfigurationReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Node;

/**
 * The users and hosts allowed to use the runtime, read from the
 * <code>&lt;security&gt;</code> node of the engine configuration:
 * 
 * <pre>
 * &lt;security allowLocalhostOnly="true"&gt;
 *   &lt;allow host="127.0.0.1"/&gt;
 *   &lt;user name="admin" password="(encrypted with the runtime key)" roles="Admin"/&gt;
 *   &lt;anonymous roles="Monitor"/&gt;
 * &lt;/security&gt;
 * </pre>
 */
@XmlRootElement(name = "security")
@XmlAccessorType(XmlAccessType.NONE)
public class SecurityConfiguration {

	/** Ciphers the passwords of the configuration. */
	public interface Encrypt {
		String encrypt(String str) throws Throwable;

		String decrypt(String str) throws Throwable;
	}

	@XmlAccessorType(XmlAccessType.NONE)
	public static class User {
		@XmlAttribute
		private String name;
		@XmlAttribute
		private String password;
		@XmlAttribute(name = "roles")
		private String roleNames;
		private String hashedPassword;
		private List<Role> roles = new ArrayList<>();

		public String getName() {
			return name;
		}

		/** The SHA-256 digest of the password, as a String of the platform charset. */
		public String getHashedPassword() {
			return hashedPassword;
		}

		public List<Role> getRoles() {
			return roles;
		}

		public boolean isAdmin() {
			return roles.contains(Role.Admin);
		}

		public boolean canExecute() {
			return roles.contains(Role.ExecuteAPI);
		}

		private void init(Encrypt encrypt) throws Exception {
			if (roleNames != null) {
				for (String r : roleNames.split(",")) {
					if (!r.isBlank())
						roles.add(Role.valueOf(r.trim()));
				}
			}
			if (password != null) {
				try {
					hashedPassword = new String(MessageDigest.getInstance("SHA-256").digest(encrypt.decrypt(password).getBytes()));
				} catch (Throwable t) {
					throw new Exception("The password of the user " + name + " cannot be decrypted", t);
				}
			}
		}
	}

	@XmlAccessorType(XmlAccessType.NONE)
	static class Allow {
		@XmlAttribute
		String host;
	}

	@XmlAttribute
	private boolean allowLocalhostOnly;

	@XmlElement(name = "allow")
	private List<Allow> allows = new ArrayList<>();

	@XmlElement(name = "user")
	private List<User> users = new ArrayList<>();

	@XmlElement(name = "anonymous")
	private User anonymousUser;

	private List<String> allowsList = new ArrayList<>();
	private List<String> remoteHosts = new ArrayList<>();

	public static SecurityConfiguration getClientConfiguration(File file) throws Exception {
		try (InputStream is = new FileInputStream(file)) {
			return ConfigurationReader.parse(is, "security", SecurityConfiguration.class);
		}
	}

	public static SecurityConfiguration getClientConfiguration(Node node) throws Exception {
		return ConfigurationReader.read(node, SecurityConfiguration.class);
	}

	/** Reads the roles, hashes the passwords and resolves the allowed hosts. */
	public void init(Encrypt encrypt) throws Exception {
		for (User u : users)
			u.init(encrypt);
		if (anonymousUser != null)
			anonymousUser.init(encrypt);
		for (Allow a : allows) {
			allowsList.add(a.host);
			remoteHosts.add(a.host);
			try {
				String address = InetAddress.getByName(a.host).getHostAddress();
				if (!remoteHosts.contains(address))
					remoteHosts.add(address);
			} catch (UnknownHostException e) {
				// the host is kept as it is written
			}
		}
	}

	public List<User> getUsers() {
		return users;
	}

	public User getUser(String name) {
		for (User u : users) {
			if (u.name != null && u.name.equals(name))
				return u;
		}
		return null;
	}

	public User getAnonymousUser() {
		return anonymousUser;
	}

	/** The allowed hosts as written in the configuration. */
	public List<String> getAllowsList() {
		return Collections.unmodifiableList(allowsList);
	}

	/** The allowed hosts and their addresses. */
	public List<String> getRemoteHosts() {
		return Collections.unmodifiableList(remoteHosts);
	}

	public boolean isAllowLocalhostOnly() {
		return allowLocalhostOnly;
	}
}
