/*
 * Binds the javaConfiguration XML element, read either from a file or from an already parsed DOM
 * node through ConfigurationReader, into a list of name/value pairs. configure then copies each
 * pair into the JVM system properties.
 */
package com.zenriza.engine.common.jvm;

import com.zenriza.engine.shared.configuration.ConfigurationReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Node;

/**
 * The Java system properties set by the engine configuration:
 * <code>&lt;javaConfiguration&gt;&lt;systemProperty name="" value=""/&gt;&lt;/javaConfiguration&gt;</code>.
 */
@XmlRootElement(name = "javaConfiguration")
@XmlAccessorType(XmlAccessType.NONE)
public class JavaConfiguration {

	@XmlAccessorType(XmlAccessType.NONE)
	static class SystemProperty {
		@XmlAttribute
		String name;
		@XmlAttribute
		String value;
	}

	@XmlElement(name = "systemProperty")
	private List<SystemProperty> systemProperties = new ArrayList<>();

	/**
	 * The file stream is closed once parsing returns or throws.
	 */
	public static JavaConfiguration getJavaConfiguration(File file) throws Exception {
		try (InputStream is = new FileInputStream(file)) {
			return ConfigurationReader.parse(is, "javaConfiguration", JavaConfiguration.class);
		}
	}

	public static JavaConfiguration getJavaConfiguration(Node node) throws Exception {
		return ConfigurationReader.read(node, JavaConfiguration.class);
	}

	public void configure() {
		// Entries are applied in document order, so a later entry with the same name overwrites an
		// earlier one. System.setProperty throws NullPointerException if a name or value attribute
		// is missing.
		for (SystemProperty p : systemProperties)
			System.setProperty(p.name, p.value);
	}
}
