/*
 * JAXB-mapped permission of a group: the permission text is the element content, and the optional
 * start and end dates are attributes typed as xs:date. No method here checks whether a date falls
 * between them.
 */
package com.drarara.xdi.license.server.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A permission granted to the designers of a group, between two optional dates.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Permission", namespace = "http://www.drarara.com/xdi/licence/server/parameters", propOrder = { "value" })
public class Permission {

    // The element's content, so no child element may be added to this class beside it.
    @XmlValue
    protected String value;
    // Typed as date, so only the day and an optional zone are written; VerificationUtil prints it
    // with toXMLFormat, so a zone present or absent changes the signed text.
    @XmlAttribute
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar startDate;
    @XmlAttribute
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar endDate;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public XMLGregorianCalendar getStartDate() {
        return startDate;
    }

    public void setStartDate(XMLGregorianCalendar value) {
        this.startDate = value;
    }

    public XMLGregorianCalendar getEndDate() {
        return endDate;
    }

    public void setEndDate(XMLGregorianCalendar value) {
        this.endDate = value;
    }

}
