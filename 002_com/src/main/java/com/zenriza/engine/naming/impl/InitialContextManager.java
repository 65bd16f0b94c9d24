/*
 * Builds JNDI contexts of three kinds: plain, LDAP and directory. A key prefixed with
 * "STB_ENCODED_PROPERTY:" loses the prefix, and its string value is passed through a
 * SemaphoreManagerI conversion. Once any value is converted, the returned context throws from
 * getEnvironment() instead of exposing the environment. Without properties, the default
 * no-argument constructors are used.
 */
package com.zenriza.engine.naming.impl;

import com.zenriza.engine.core.naming.IInitialContextManager;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;

public class InitialContextManager implements IInitialContextManager {
	/**
	 * Single shared instance returned by getDefault().
	 */
	static IInitialContextManager def = new InitialContextManager();
	
	public static IInitialContextManager getDefault(){
		return def;
	}

	@Override
	public InitialLdapContext createInitialLdapContext(Hashtable props, Control[] ctrl)
			throws NamingException {
		return (InitialLdapContext)this.createInitialContext(props, ctrl, "ldap");
	}

	@Override
	public InitialContext createInitialContext(Hashtable props)
			throws NamingException {
		return this.createInitialContext(props, null,null);
	}

	@Override
	public InitialContext createInitialDirContext(Hashtable props)
			throws NamingException {
		return this.createInitialContext(props, null, "dir");
	}
	
	
	/**
	 * type is null for a plain context, "ldap" or "dir" (any case) for the others; any other value
	 * raises NamingException. Controls reach only the LDAP context.
	 */
	@SuppressWarnings("unchecked")
	private InitialContext createInitialContext(Hashtable props, final Control[] ctrl, final String type)
	throws NamingException{
		
		if (props != null){
			Hashtable _props = new Hashtable();
			// One-element array so the anonymous subclasses below can read the count the loop
			// updates.
			final int[]  encoded = new int[1];
			for (Object key : props.keySet()){
				// keys prefixed with STB_ENCODED_PROPERTY: carry an encoded value, decoded here
				Object val = props.get(key);

				if (key instanceof String 
						&& ((String)key).startsWith("STB_ENCODED_PROPERTY:")
					){
					String nKey = (String)key;
					nKey = nKey.substring("STB_ENCODED_PROPERTY:".length());
					Object value = val;
					// If the conversion throws, the original value is kept under the unprefixed
					// key and not counted.
					if (val instanceof String){
						try {
							final com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI 
								i = new com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI();
							i.getIsSemaphore(Messages.getString("InitialContextManager.0")); //$NON-NLS-1$
							value = i.getStringAsciiInfo((String)value);
							encoded[0]++;
						} catch (Exception ex){
							
						}
					} // is a String
					
					_props.put(nKey, value);
				}
				else
					_props.put(key, val);
			}
			
			// Each subclass refuses getEnvironment() when at least one value was converted, with
			// the count in the message; with none converted it behaves like its parent.
			if (type == null)
				return new InitialContext(_props){
					public Hashtable<?, ?> getEnvironment() throws NamingException {
						if (encoded[0] > 0)
							throw new NamingException(Messages.getString("InitialContextManager.1")
								+ encoded[0]
								        + Messages.getString("InitialContextManager.2"));
						return super.getEnvironment();
					};
				};
			else {
				if (type.toLowerCase().equals("ldap")) {
					return new InitialLdapContext(_props, ctrl){
						public Hashtable<?, ?> getEnvironment() throws NamingException {
							if (encoded[0] > 0)
								throw new NamingException(Messages.getString("InitialContextManager.3")
									+ encoded[0]
									        + Messages.getString("InitialContextManager.4"));
							return super.getEnvironment();
						}
					};
				} else if (type.toLowerCase().equals("dir")){
					return new InitialDirContext(_props){
						public Hashtable<?, ?> getEnvironment() throws NamingException {
							if (encoded[0] > 0)
								throw new NamingException(Messages.getString("InitialContextManager.5")
									+ encoded[0]
									           + Messages.getString("InitialContextManager.6"));
							return super.getEnvironment();
						}
					};
				} else
					throw new NamingException(Messages.getString("InitialContextManager.7")+type);
			}
		}
		else {
			// With null properties, no key handling or getEnvironment override applies.
			if (type == null)
				return new InitialContext();
			else {
				if (type.toLowerCase().equals("ldap")) {
					return new InitialLdapContext();
				}
				else if (type.toLowerCase()
						.equals("dir")){
					return new InitialDirContext();
				}
				else
					throw new NamingException(Messages.getString("InitialContextManager.8")+type);
			}
		}
	}
}
