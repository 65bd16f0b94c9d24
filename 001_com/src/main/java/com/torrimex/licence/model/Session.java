/*
 * JAXB-mapped session of a designer on a host: its messages are child elements, while its uuid and
 * hostId (both required), status, start and last access times, and the designer's version and JVM
 * are attributes. The session carries hostId itself, so the value is there whether the session
 * sits under a Host or in a Sessions list.
 */
package com.torrimex.licence.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A session of a designer (one per uuid) on a host.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Session", propOrder = { "message" })
public class Session {

    // Unannotated, so each entry becomes a repeated message child element, in list order.
    protected List<Message> message;
    @XmlAttribute(required = true)
    protected String uuid;
    @XmlAttribute(required = true)
    protected String hostId;
    // Null when the attribute is absent; this class sets no default status.
    @XmlAttribute
    protected SessionStatus status;
    // Typed as dateTime, so time of day and any zone are kept, unlike the date-only fields of
    // Permission.
    @XmlAttribute
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar sessionDate;
    @XmlAttribute
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar lastAccessDate;
    @XmlAttribute
    protected String designerVersion;
    @XmlAttribute
    protected String designerJvm;

    // Created on first call and returned live; with no setter, messages are added to the returned
    // list.
    public List<Message> getMessage() {
        if (message == null) {
            message = new ArrayList<Message>();
        }
        return this.message;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String value) {
        this.hostId = value;
    }

    public SessionStatus getStatus() {
        return status;
    }

    public void setStatus(SessionStatus value) {
        this.status = value;
    }

    public XMLGregorianCalendar getSessionDate() {
        return sessionDate;
    }

    public void setSessionDate(XMLGregorianCalendar value) {
        this.sessionDate = value;
    }

    public XMLGregorianCalendar getLastAccessDate() {
        return lastAccessDate;
    }

    public void setLastAccessDate(XMLGregorianCalendar value) {
        this.lastAccessDate = value;
    }

    public String getDesignerVersion() {
        return designerVersion;
    }

    public void setDesignerVersion(String value) {
        this.designerVersion = value;
    }

    public String getDesignerJvm() {
        return designerJvm;
    }

    public void setDesignerJvm(String value) {
        this.designerJvm = value;
    }

}
