package com.drarara.xdi.license.server.plugin.impl;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.LdapTemplate;

/**
 * <p>DesignerFilterLdapPlugin class.</p>
 *
 */
public class DesignerFilterLdapPlugin extends DesignerFilterAbstractPlugin {

	private LdapTemplate ldapTemplate;
	/**
	 * 2 is SearchControls.SUBTREE_SCOPE, so the search covers base and everything below it. 0
	 * limits it to the base object itself and 1 to its direct children.
	 */
	int searchScope = 2;
	String base;
	String filter;
	String userNameAttribute;
	
	/**
	 * <p>Constructor for DesignerFilterLdapPlugin.</p>
	 *
	 * @param ldapTemplate a {@link org.springframework.ldap.core.LdapTemplate} object.
	 */
	public DesignerFilterLdapPlugin(LdapTemplate ldapTemplate) {
		// The template supplies the connection. Base, filter and userNameAttribute must be set
		// before getUserNames() is called.
		this.ldapTemplate=ldapTemplate;
	}
	
	/**
	 * <p>Setter for the field <code>searchScope</code>.</p>
	 *
	 * @param searchScope a int.
	 */
	public void setSearchScope(int searchScope) {
		this.searchScope = searchScope;
	}
		
	/**
	 * <p>Setter for the field <code>base</code>.</p>
	 *
	 * @param base a {@link java.lang.String} object.
	 */
	public void setBase(String base) {
		this.base = base;
	}

	/**
	 * <p>Setter for the field <code>filter</code>.</p>
	 *
	 * @param filter a {@link java.lang.String} object.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * <p>Setter for the field <code>userNameAttribute</code>.</p>
	 *
	 * @param attribute a {@link java.lang.String} object.
	 */
	public void setUserNameAttribute(String attribute) {
		this.userNameAttribute = attribute;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getUserNames() throws Exception {
		// Produces one list element per entry matching filter under base, in the order the
		// directory returns them.
		return ldapTemplate.search(base, filter, searchScope, new AttributesMapper<String>() {
			@Override
			public String mapFromAttributes(Attributes attributes) throws NamingException {
				// Entries without the user name attribute map to null, not to an exception.
				Attribute attr = attributes.get(userNameAttribute);
				if(attr!=null) {
					// Attribute.get() returns only the first value of a multi-valued attribute. A
					// non-String value, such as binary data, fails this cast with
					// ClassCastException.
					return (String) attr.get();
				}
				return null;
			}
		});
	}

}
