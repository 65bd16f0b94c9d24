/*
 * JAXB-mapped list of message elements; getMessage creates the list on first call, never returns
 * null, and with no setter it is the only way to add messages.
 */
package com.drarara.xdi.license.server.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of messages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Messages", propOrder = { "message" })
public class Messages {

    protected List<Message> message;

    public List<Message> getMessage() {
        if (message == null) {
            message = new ArrayList<Message>();
        }
        return this.message;
    }

}
