package com.zenriza.engine.core.security;

/**
 * Roles a user of the runtime may hold.
 */
public enum Role {
	Admin, Monitor, ExecuteAPI
}
