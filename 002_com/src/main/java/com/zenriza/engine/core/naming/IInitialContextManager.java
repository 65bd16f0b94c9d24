/*
 * Declares a factory for JNDI initial contexts, each built from a raw environment table: plain,
 * directory and LDAP kinds.
 */
package com.zenriza.engine.core.naming;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;

/**
 * Creates JNDI initial contexts.
 */
public interface IInitialContextManager {

	/**
	 * ctrl holds the LDAP connection request controls for the new context.
	 */
	InitialLdapContext createInitialLdapContext(Hashtable props, Control[] ctrl) throws NamingException;

	InitialContext createInitialContext(Hashtable props) throws NamingException;

	InitialContext createInitialDirContext(Hashtable props) throws NamingException;
}
