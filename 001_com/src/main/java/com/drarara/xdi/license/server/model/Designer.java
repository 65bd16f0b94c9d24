/*
 * JAXB-mapped designer seat of the licence file, read by field access, with every value an
 * attribute in the parameters namespace; id and mode are required, the rest optional. Its dates
 * and durations are inherited from Validity. VerificationUtil reads each getter in a fixed order
 * to build the signed text, so a field added here stays outside the signature unless it is added
 * there too.
 */
package com.drarara.xdi.license.server.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A designer seat of the licence file: CONCURRENT, or STATIC (bound to a MAC address, host or user).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Designer", namespace = "http://www.drarara.com/xdi/licence/server/parameters")
public class Designer extends Validity {

    @XmlAttribute(required = true)
    protected String id;
    /**
     * A plain string; nothing in this class limits it to particular values.
     */
    @XmlAttribute(required = true)
    protected String mode;
    @XmlAttribute
    protected String macAddress;
    @XmlAttribute
    protected String hostName;
    @XmlAttribute
    protected String hostAddress;
    @XmlAttribute
    protected String userName;
    /**
     * Boxed, so an absent attribute stays null, and VerificationUtil then writes it as an empty
     * value rather than false.
     */
    @XmlAttribute
    protected Boolean isTrial;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String value) {
        this.mode = value;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String value) {
        this.macAddress = value;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String value) {
        this.hostName = value;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String value) {
        this.hostAddress = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public Boolean getIsTrial() {
        return isTrial;
    }

    public void setIsTrial(Boolean value) {
        this.isTrial = value;
    }

}
