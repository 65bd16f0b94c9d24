/*
 * JAXB-mapped token issued to a designer, with every value an attribute: a refresh delay, three
 * optional tolerance durations, the token date, an optional start and end, the MAC address, the
 * last refresh time, designer and host ids, mode and trial flag. It carries data only. Nothing
 * here works out when a refresh is due or when the token runs out.
 */
package com.torrimex.licence.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A token issued to a designer (v1 answer).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Token")
public class Token {

    /**
     * A primitive int, so it is never null and an absent attribute reads as 0, unlike the boxed
     * tolerance durations.
     */
    @XmlAttribute(required = true)
    protected int refreshDelay;
    /**
     * Boxed Long: null means the attribute was absent, which callers must tell apart from 0 before
     * unboxing.
     */
    @XmlAttribute
    protected Long toleranceLevel1Duration;
    @XmlAttribute
    protected Long toleranceLevel2Duration;
    @XmlAttribute
    protected Long toleranceKillDuration;
    /**
     * The dateTime fields keep time of day and zone, and JAXB writes each in xs:dateTime form.
     */
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar tokenDate;
    /**
     * Optional bounds, null when absent; nothing here checks that start comes before end.
     */
    @XmlAttribute
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startDate;
    @XmlAttribute
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar endDate;
    /**
     * Required only in the schema; JAXB enforces it only when a schema is set for validation.
     */
    @XmlAttribute(required = true)
    protected String macAddress;
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar lastRefreshDate;
    @XmlAttribute(required = true)
    protected String designerId;
    /**
     * A plain string, like Designer.mode; nothing restricts its values.
     */
    @XmlAttribute
    protected String mode;
    @XmlAttribute(required = true)
    protected String hostId;
    /**
     * Boxed, so an absent attribute (null) and false are different values.
     */
    @XmlAttribute
    protected Boolean isTrial;

    public int getRefreshDelay() {
        return refreshDelay;
    }

    public void setRefreshDelay(int value) {
        this.refreshDelay = value;
    }

    public Long getToleranceLevel1Duration() {
        return toleranceLevel1Duration;
    }

    public void setToleranceLevel1Duration(Long value) {
        this.toleranceLevel1Duration = value;
    }

    public Long getToleranceLevel2Duration() {
        return toleranceLevel2Duration;
    }

    public void setToleranceLevel2Duration(Long value) {
        this.toleranceLevel2Duration = value;
    }

    public Long getToleranceKillDuration() {
        return toleranceKillDuration;
    }

    public void setToleranceKillDuration(Long value) {
        this.toleranceKillDuration = value;
    }

    public XMLGregorianCalendar getTokenDate() {
        return tokenDate;
    }

    public void setTokenDate(XMLGregorianCalendar value) {
        this.tokenDate = value;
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

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String value) {
        this.macAddress = value;
    }

    public XMLGregorianCalendar getLastRefreshDate() {
        return lastRefreshDate;
    }

    public void setLastRefreshDate(XMLGregorianCalendar value) {
        this.lastRefreshDate = value;
    }

    public String getDesignerId() {
        return designerId;
    }

    public void setDesignerId(String value) {
        this.designerId = value;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String value) {
        this.mode = value;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String value) {
        this.hostId = value;
    }

    public Boolean getIsTrial() {
        return isTrial;
    }

    public void setIsTrial(Boolean value) {
        this.isTrial = value;
    }

}
