/*
 * Repository configuration whose values all live in the inherited properties map. JAXB fills that
 * map from the element's attributes, or the second constructor fills it, so getProperty answers
 * the same way in both cases.
 */
package com.zenriza.engine.shared.configuration.repository;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.namespace.QName;

/**
 * Configuration of a delivery repository, read from a
 * <code>&lt;repository&gt;</code> element or made by the engine for its default
 * repositories.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class DefaultRepositoryPluginConfiguration extends AbstractRepositoryBean {

	/**
	 * JAXB needs this no-argument constructor to create the bean while reading the XML.
	 */
	public DefaultRepositoryPluginConfiguration() {
	}

	public DefaultRepositoryPluginConfiguration(String folder, String cacheFolder, boolean enableMemoryCache, int pollingInterval,
			ScanMode scanMode, boolean webservice, boolean isDefault, String name) {
		set("folder", folder);
		set("cacheFolder", cacheFolder);
		set("enableMemoryCache", String.valueOf(enableMemoryCache));
		set("pollingInterval", String.valueOf(pollingInterval));
		set("scanMode", scanMode.name());
		set("webservice", String.valueOf(webservice));
		set("default", String.valueOf(isDefault));
		set("name", name);
	}

	/**
	 * A null value is skipped rather than stored, so the property stays absent and getProperty
	 * returns null. Of the values set here, folder, cacheFolder and name are the ones that can be
	 * null.
	 */
	private void set(String property, String value) {
		if (value != null)
			properties.put(new QName(property), value);
	}
}
