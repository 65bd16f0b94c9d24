/*
 * JAXB-mapped record of a host that asks for tokens: its sessions and its current token are child
 * elements in that order, and its hostId (required), group code, addresses, machine, operating
 * system and user names are attributes. The class only holds data. Nothing here checks that the
 * group code names an existing group or that the sessions belong to this host.
 */
package com.drarara.xdi.license.server.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * A host asking for tokens, with its sessions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Host", propOrder = { "session", "currentToken" })
public class Host {

    // Unannotated, so each entry becomes a repeated session child element, followed by at most one
    // currentToken element.
    protected List<Session> session;
    // Null when the element is absent; the setter replaces the token outright and keeps no earlier
    // one.
    protected Token currentToken;
    @XmlAttribute(required = true)
    protected String hostId;
    @XmlAttribute
    protected String groupCode;
    @XmlAttribute
    protected String address;
    @XmlAttribute
    protected String macAddress;
    @XmlAttribute
    protected String name;
    @XmlAttribute
    protected String operatingSystem;
    @XmlAttribute
    protected String userName;
    @XmlAttribute
    protected String remoteAddress;
    @XmlAttribute
    protected String remoteName;

    // Created on first call and returned live, so sessions are added through it; there is no
    // setter.
    public List<Session> getSession() {
        if (session == null) {
            session = new ArrayList<Session>();
        }
        return this.session;
    }

    public Token getCurrentToken() {
        return currentToken;
    }

    public void setCurrentToken(Token value) {
        this.currentToken = value;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String value) {
        this.hostId = value;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String value) {
        this.groupCode = value;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String value) {
        this.macAddress = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String value) {
        this.operatingSystem = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String value) {
        this.remoteAddress = value;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String value) {
        this.remoteName = value;
    }

}
