/*
 * Closed set of codes a Message carries; with XmlEnum each constant is written and read by its
 * exact name, so renaming one breaks documents already written.
 */
package com.drarara.xdi.license.server.model;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The codes of the messages of the server.
 */
@XmlType(name = "MessageCode")
@XmlEnum
public enum MessageCode {

    MISS_REFRESH_TIME,
    EXPIRED,
    NO_TOKEN_AVAILABLE,
    TOKEN_AVAILABLE,
    GROUP_NOT_EXISTS,
    KEY_REQUIRED,
    KEY_ERROR,
    KEY_NOT_PERMITTED,
    LOGIN_REQUIRED,
    LOGIN_ERROR,
    LOGIN_NOT_PERMITTED,
    PASSWORD_REQUIRED,
    PASSWORD_ERROR,
    PASSWORD_NOT_PERMITTED,
    ERROR;

}
