/*
 * JAXB-mapped group of the licence file: its permission elements come before its designer elements
 * (propOrder), and code, key, login and password are attributes, with only code required. The two
 * list getters return the live lists, so callers and the unmarshaller add entries to them
 * directly; there are no setters for them.
 */
package com.drarara.xdi.license.server.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of designers of the licence file, with its permissions and its access key, login and password.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Group", namespace = "http://www.drarara.com/xdi/licence/server/parameters", propOrder = { "permission", "designer" })
public class Group {

    // With field access and no annotation, these map to repeated child elements named permission
    // and designer.
    protected List<Permission> permission;
    protected List<Designer> designer;
    @XmlAttribute(required = true)
    protected String code;
    @XmlAttribute
    protected String key;
    @XmlAttribute
    protected String login;
    @XmlAttribute
    protected String password;

    // Created on first call, so it never returns null; a group without permissions yields an empty
    // list, and VerificationUtil then writes no permission lines for it.
    public List<Permission> getPermission() {
        if (permission == null) {
            permission = new ArrayList<Permission>();
        }
        return this.permission;
    }

    public List<Designer> getDesigner() {
        if (designer == null) {
            designer = new ArrayList<Designer>();
        }
        return this.designer;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String value) {
        this.login = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

}
