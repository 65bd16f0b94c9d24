/**
 * Every JAXB type in this package maps into the runtime namespace, with qualified element names.
 */
@XmlSchema(namespace = "http://www.drarara.com/xdi/licence/server/runtime", elementFormDefault = XmlNsForm.QUALIFIED)
package com.drarara.xdi.license.server.model;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
