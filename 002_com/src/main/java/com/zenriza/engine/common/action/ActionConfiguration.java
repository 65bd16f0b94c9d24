/*
 * Loads the action settings either from an XML file parsed with actionConfiguration as its root
 * element or from an already parsed DOM node; configure() then applies the parsed name/value
 * parameters.
 */
package com.zenriza.engine.common.action;

import com.zenriza.engine.shared.configuration.ConfigurationReader;
import com.zenriza.engine.shared.configuration.DefaultPluginConfigurationImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Node;

/**
 * Settings of the actions, given to them as Java system properties:
 * <code>&lt;actionConfiguration&gt;&lt;parameter name="" value=""/&gt;&lt;/actionConfiguration&gt;</code>.
 */
@XmlRootElement(name = "actionConfiguration")
@XmlAccessorType(XmlAccessType.NONE)
public class ActionConfiguration extends DefaultPluginConfigurationImpl {

	public static ActionConfiguration getActionConfiguration(File file) throws Exception {
		// Try-with-resources closes the file stream after parsing, also when parsing fails.
		try (InputStream is = new FileInputStream(file)) {
			return ConfigurationReader.parse(is, "actionConfiguration", ActionConfiguration.class);
		}
	}

	public static ActionConfiguration getActionConfiguration(Node node) throws Exception {
		return ConfigurationReader.read(node, ActionConfiguration.class);
	}

	public void configure() {
		// Parameters are applied in list order, so a repeated name keeps its last value;
		// setProperty throws on a null name or value.
		for (Parameter p : parameters)
			System.setProperty(p.name, p.value);
	}
}
