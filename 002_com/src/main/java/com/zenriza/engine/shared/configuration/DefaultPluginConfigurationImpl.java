package com.zenriza.engine.shared.configuration;

import com.zenriza.engine.shared.plugin.IPluginFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.namespace.QName;

/**
 * Configuration of a plugin read from an element of the engine configuration:
 * its attributes are the properties (<code>class</code> names the plugin
 * factory, <code>module</code> the module that holds it) and its
 * <code>&lt;parameter name="" value=""/&gt;</code> children the parameters.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class DefaultPluginConfigurationImpl implements IPluginFactory.IPluginConfiguration {

	@XmlAccessorType(XmlAccessType.NONE)
	public static class Parameter {
		@XmlAttribute
		public String name;
		@XmlAttribute
		public String value;
	}

	@XmlAnyAttribute
	protected Map<QName, String> properties = new HashMap<>();

	@XmlElement(name = "parameter")
	protected List<Parameter> parameters = new ArrayList<>();

	@Override
	public String getModuleProvider() {
		return getProperty("module");
	}

	@Override
	public String getPluginFactoryClassName() {
		return getProperty("class");
	}

	@Override
	public String getProperty(String propertyName) {
		return properties.get(new QName(propertyName));
	}

	public String getParameterValue(String parameterName) {
		for (Parameter p : parameters) {
			if (parameterName.equals(p.name))
				return p.value;
		}
		return null;
	}
}
