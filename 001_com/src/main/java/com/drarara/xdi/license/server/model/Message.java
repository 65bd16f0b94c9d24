/*
 * JAXB-mapped server message: the text is the element's content (XmlValue) and the code is an
 * attribute.
 */
package com.drarara.xdi.license.server.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * A message of the server: a code and an optional value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Message", propOrder = { "value" })
public class Message {

    // With XmlValue, this class may hold no child elements; only attributes can sit beside the
    // text.
    @XmlValue
    protected String value;
    @XmlAttribute
    protected MessageCode code;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public MessageCode getCode() {
        return code;
    }

    public void setCode(MessageCode value) {
        this.code = value;
    }

}
