/**
 * Gives the package's JAXB bindings a default XML namespace and namespace-qualified local
 * elements.
 */
@XmlSchema(namespace = "http://www.vendor.example/licence/server/runtime", elementFormDefault = XmlNsForm.QUALIFIED)
package com.torrimex.licence.model;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
