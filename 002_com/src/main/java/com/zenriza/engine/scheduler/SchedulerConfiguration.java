/*
 * Loads the scheduler's properties from the scheduler element of an XML configuration file. When
 * that element has no parameter children, it follows the element's file attribute to a separate
 * XML file instead. If nothing is found, it falls back to the properties file named by the
 * org.quartz.properties system property, or to a bundled fallback resource. Values are resolved
 * through VariableHandler on every path, and the package-level getters read the result.
 */
package com.zenriza.engine.scheduler;

import com.zenriza.engine.core.common.XPathAPI;
import com.zenriza.engine.shared.configuration.VariableHandler;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SchedulerConfiguration {

	/**
	 * After any stream is loaded, each value is resolved through VariableHandler, and a value that
	 * fails to resolve is logged and kept as loaded. The loop reads the field, which refers to
	 * this same instance throughout. replace only changes values of existing keys, so the entry
	 * iteration is not disturbed.
	 */
	private Properties properties = new Properties() {
		@Override
		public synchronized void load(InputStream inStream) throws IOException {
			super.load(inStream);
			for(Map.Entry<Object,Object> item : properties.entrySet()) {
				try {
					final String key = item.getKey().toString();
					final String value = VariableHandler.updateString(item.getValue().toString());
					properties.replace(key,  value);
				} catch(VariableHandler.VariableResolutionException e) {
					logger.error(e.getMessage());
				}
			}
		}
	};

	private final Logger logger = LogManager.getLogger(getClass());

	static final String XML_ENGINE_CONF_FILE = "properties/engineParameters.xml";


	/**
	 * An empty result, as when no scheduler element matches, triggers the legacy fallback.
	 */
	public SchedulerConfiguration(String confFilePath) throws EngineExceptionI {
		properties = loadProperties(confFilePath, "/*/scheduler");
		if(properties.isEmpty()) {
			properties = loadPropertiesFromLegacyFile();
		}
	}

	private Document createDocument(InputStream is) throws IOException, ParserConfigurationException, SAXException {
		Document doc = null;

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Both kinds of external entity are turned off, so the parser does not load content
		// referenced from outside the document.
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

		doc = docBuilder.parse(is);
		doc.getDocumentElement().normalize();
		return doc;
	}

	@SuppressWarnings("resource")
	private Properties loadProperties(String filePath, String nodeExpression) throws EngineExceptionI {
		File configurationFile = new File(filePath);
		try(FileInputStream is = new FileInputStream(configurationFile)) {

			Document doc = createDocument(is);
			NodeList nl = XPathAPI.selectNodeList(doc, nodeExpression);
			NodeList parameters = XPathAPI.selectNodeList(doc, nodeExpression + "/parameter");
			if (nl.getLength() > 0) {
			
				// not in an external properties file.
				if (parameters.getLength() > 0) {
					for (int i = 0; i < parameters.getLength(); i++) {
						Node item = parameters.item(i);
						if (item.getNodeName().equals("parameter")) {
							NamedNodeMap quartzProps = item.getAttributes();
							// Each parameter needs both name and value attributes. Values are
							// resolved here directly because setProperty bypasses the overridden
							// load, and a resolution failure here aborts loading instead of being
							// logged.
							String parameterName = quartzProps.getNamedItem("name").getNodeValue();
							String parameterValue =VariableHandler.updateString(quartzProps.getNamedItem("value").getNodeValue());
							properties.setProperty(parameterName, parameterValue);
						}
					}
				} else {
					// in an external properties file
					final Node fileAttr = nl.item(0).getAttributes().getNamedItem("file");
					final File propertiesFolder = configurationFile.getParentFile();

					// The file attribute is resolved against the configuration file's folder; for
					// example, file="quartz.xml" in properties/engineParameters.xml gives
					// properties/quartz.xml.
					final Path path = Paths.get(propertiesFolder.getPath(), fileAttr.getNodeValue());
					properties = loadProperties(path.normalize().toString(), "/scheduler");

				}
			}

		} catch (IOException e) {
			throw new EngineExceptionI(Messages.getString("EngineSchedulerI.35")); //$NON-NLS-1$
		} catch (XPathFactoryConfigurationException | XPathExpressionException e) {
			throw new EngineExceptionI(Messages.getString("EngineSchedulerI.36")); //$NON-NLS-1$			
		} catch (ParserConfigurationException | SAXException | DOMException | VariableHandler.VariableResolutionException e) {
			throw new EngineExceptionI(e);
		} 
		return properties;
	}

	private Properties loadPropertiesFromLegacyFile() throws EngineExceptionI {
		logger.info(Messages.getString("EngineSchedulerI.26")); //$NON-NLS-1$

		final File file = new File(System.getProperty("org.quartz.properties", "")); //$NON-NLS-1$

		// Either source goes through the overridden load, so its values are resolved the same way
		// as the XML path.
		if (file.exists()) {
			loadPropertiesFromFile(file);
		} else {
			try (final InputStream resource = this.getClass().getClassLoader().getResourceAsStream("fallbackEngineScheduler.properties")) {
				properties.load(resource);
			} catch (IOException e) {
				throw new EngineExceptionI(e);
			}
		}
		return properties;
	}

	private void loadPropertiesFromFile(final File file) throws EngineExceptionI {
		try(final InputStream is = new FileInputStream(file)) {
			properties.load(is);
		} catch (IOException e) {
			throw new EngineExceptionI(e);
		}
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Throws IllegalStateException naming the key when it is absent, instead of returning null.
	 */
	String getMandatoryConfigurationProperty(String key) {
		if(!containsKey(key)) {
			throw new IllegalStateException("Scheduler configuration is missing property " + key);
		}
		return getProperty(key);
	}

	boolean containsKey(String key) {
		return properties.containsKey(key);
	}

	String getProperty(String key) {
		return properties.getProperty(key);
	}

	String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
