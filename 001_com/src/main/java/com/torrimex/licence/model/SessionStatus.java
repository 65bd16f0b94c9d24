package com.torrimex.licence.model;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The status of a session.
 */
@XmlType(name = "SessionStatus")
@XmlEnum
public enum SessionStatus {

    ACTIVE,
    INACTIVE,
    REFUSED;

}
