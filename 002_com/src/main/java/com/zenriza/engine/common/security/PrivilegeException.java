package com.zenriza.engine.common.security;

/**
 * Thrown when the user of a remote session lacks the role a method requires;
 * the message is the name of that role. Unchecked, so that it goes through the
 * remote session proxy as it is.
 */
public class PrivilegeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PrivilegeException(String role) {
		super(role);
	}
}
