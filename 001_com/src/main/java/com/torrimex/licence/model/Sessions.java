/*
 * JAXB-mapped list of session elements; getSession creates the list on first call, so it never
 * returns null, and callers add sessions to the returned list.
 */
package com.torrimex.licence.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sessions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Sessions", propOrder = { "session" })
public class Sessions {

    protected List<Session> session;

    public List<Session> getSession() {
        if (session == null) {
            session = new ArrayList<Session>();
        }
        return this.session;
    }

}
