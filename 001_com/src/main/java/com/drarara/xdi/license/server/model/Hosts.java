/*
 * JAXB-mapped wrapper of repeated host elements; getHost creates the list on first call, never
 * returns null, and callers fill it by adding to the returned list.
 */
package com.drarara.xdi.license.server.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of hosts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Hosts", propOrder = { "host" })
public class Hosts {

    protected List<Host> host;

    public List<Host> getHost() {
        if (host == null) {
            host = new ArrayList<Host>();
        }
        return this.host;
    }

}
