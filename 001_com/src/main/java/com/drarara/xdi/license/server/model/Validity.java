package com.drarara.xdi.license.server.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A base definition for the validity.
 * 
 * <p>Java class for Validity complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Validity">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="toleranceLevel1Duration" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="toleranceLevel2Duration" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="toleranceKillDuration" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="refreshDelay" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="validityDuration" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="endDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *       &lt;attribute name="startDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Validity", namespace = "http://www.drarara.com/xdi/licence/server/parameters")
@XmlSeeAlso({
    // Binding Validity also pulls Designer into the same JAXB context. The type itself sits in the
    // parameters namespace rather than the package's runtime namespace.
    Designer.class
})
public class Validity {

    // Every attribute here is optional and boxed, so an absent one reads as null.
    @XmlAttribute
    protected Long toleranceLevel1Duration;
    @XmlAttribute
    protected Long toleranceLevel2Duration;
    @XmlAttribute
    protected Long toleranceKillDuration;
    // Unlike Token's primitive int, this may be null. Unboxing it into an int without a check
    // throws NullPointerException.
    @XmlAttribute
    protected Integer refreshDelay;
    // validityDuration, startDate and endDate are independent attributes. Nothing here keeps them
    // consistent or checks that startDate comes before endDate.
    @XmlAttribute
    protected Integer validityDuration;
    @XmlAttribute
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar endDate;
    @XmlAttribute
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startDate;

    /**
     * Gets the value of the toleranceLevel1Duration property.
     * 
     * @return a {@link java.lang.Long} object.
     */
    public Long getToleranceLevel1Duration() {
        return toleranceLevel1Duration;
    }

    /**
     * Sets the value of the toleranceLevel1Duration property.
     * 
     * @param value a {@link java.lang.Long} object.
     */
    public void setToleranceLevel1Duration(Long value) {
        this.toleranceLevel1Duration = value;
    }

    /**
     * Gets the value of the toleranceLevel2Duration property.
     * 
     * @return a {@link java.lang.Long} object.
     */
    public Long getToleranceLevel2Duration() {
        return toleranceLevel2Duration;
    }

    /**
     * Sets the value of the toleranceLevel2Duration property.
     * 
     * @param value a {@link java.lang.Long} object.
     */
    public void setToleranceLevel2Duration(Long value) {
        this.toleranceLevel2Duration = value;
    }

    /**
     * Gets the value of the toleranceKillDuration property.
     * 
     * @return a {@link java.lang.Long} object.
     */
    public Long getToleranceKillDuration() {
        return toleranceKillDuration;
    }

    /**
     * Sets the value of the toleranceKillDuration property.
     * 
     * @param value a {@link java.lang.Long} object.
     */
    public void setToleranceKillDuration(Long value) {
        this.toleranceKillDuration = value;
    }

    /**
     * Gets the value of the refreshDelay property.
     * 
     * @return a {@link java.lang.Integer} object.
     */
    public Integer getRefreshDelay() {
        return refreshDelay;
    }

    /**
     * Sets the value of the refreshDelay property.
     * 
     * @param value a {@link java.lang.Integer} object.
     */
    public void setRefreshDelay(Integer value) {
        this.refreshDelay = value;
    }

    /**
     * Gets the value of the validityDuration property.
     * 
     * @return a {@link java.lang.Integer} object.
     */
    public Integer getValidityDuration() {
        return validityDuration;
    }

    /**
     * Sets the value of the validityDuration property.
     * 
     * @param value a {@link java.lang.Integer} object.
     */
    public void setValidityDuration(Integer value) {
        this.validityDuration = value;
    }

    /**
     * Gets the value of the endDate property.
     * 
     * @return a {@link javax.xml.datatype.XMLGregorianCalendar} object.
     */
    public XMLGregorianCalendar getEndDate() {
        return endDate;
    }

    /**
     * Sets the value of the endDate property.
     * 
     * @param value a {@link javax.xml.datatype.XMLGregorianCalendar} object.
     */
    public void setEndDate(XMLGregorianCalendar value) {
        this.endDate = value;
    }

    /**
     * Gets the value of the startDate property.
     * 
     * @return a {@link javax.xml.datatype.XMLGregorianCalendar} object.
     */
    public XMLGregorianCalendar getStartDate() {
        return startDate;
    }

    /**
     * Sets the value of the startDate property.
     * 
     * @param value a {@link javax.xml.datatype.XMLGregorianCalendar} object.
     */
    public void setStartDate(XMLGregorianCalendar value) {
        this.startDate = value;
    }

}
