/*
 * JAXB-mapped root of the licence file: repeated group elements, then one signature element, with
 * the port as a required attribute. With no setters, its values come only from unmarshalling;
 * getGroup creates its list lazily.
 */
package com.drarara.xdi.license.server.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * The licence file: its port, its groups and the signature of its content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Server", namespace = "http://www.drarara.com/xdi/licence/server/parameters", propOrder = { "group", "signature" })
public class Server {

    protected List<Group> group;
    protected String signature;
    // A primitive int, so a missing attribute reads as 0, never null, and VerificationUtil then
    // writes port=0.
    @XmlAttribute(required = true)
    protected int port;

    public List<Group> getGroup() {
        if (group == null) {
            group = new ArrayList<Group>();
        }
        return this.group;
    }

    public String getSignature() {
        return signature;
    }

    public int getPort() {
        return port;
    }

}
