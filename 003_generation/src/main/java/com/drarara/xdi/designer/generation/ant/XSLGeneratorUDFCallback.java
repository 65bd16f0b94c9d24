/*
 * Ant task that reads a properties file and, for each key starting with "udfModelId.", parses the
 * XML model file named by that key's value with SAX. From each model it collects the functions
 * with their prefix, parameter names and implementation expressions per product code. The combined
 * list goes to UDFXslGenerator, which writes it to the output file, appending when the append
 * attribute is true. A missing properties file is only logged; any load, parse or generation error
 * is logged and rethrown as a BuildException.
 */
package com.drarara.xdi.designer.generation.ant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XSLGeneratorUDFCallback extends Task {

	/**
	 * CLass representing a udf declared in the UDF module.
	 * 
	 */
	//CS_OFF : DesignProductName
	public class LightUDF {

		public final String libId;
		public final String prefix;
		public final String name;

		/**
		 * Keys are the raw text of productCode elements, whitespace included, or
		 * DEFAUL_IMPLEMENTATION for an implementation with no productCode child; a repeated key
		 * keeps the last expression read.
		 */
		public final Map<String, String> implPerCode = new HashMap<String, String>();

		/**
		 * Parameter names in document order; they become xsl:param names after the context
		 * parameter.
		 */
		public final List<String> parameters = new ArrayList<String>();

		private LightUDF(String libId, String prefix, String name) {
			this.libId = libId;
			this.prefix = prefix;
			this.name = name;
		}
	}
	//CS_ON

	private static final String IMPLEMENTATION_TAG = "implementation";

	private static final String ATT_DEF_TYPE = "defType";

	private static final String ATT_ID = "id";

	private static final String ATT_EXPRESSION = "expression";

	private static final String IMPLEMENTATION_DEF_TYPE = "com.torrimex.function.implementation";

	private String outputFile;

	private String inputPropertiesFile;

	public static final String DEFAUL_IMPLEMENTATION = "__default__";

	private boolean append = false;

	public void setInputPropertiesFile(String inputPropertiesFile) {
		this.inputPropertiesFile = inputPropertiesFile;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
	 * leaves append false.
	 */
	public void setAppend(String append) {
		this.append = Boolean.valueOf(append);
	}

	public void execute() throws BuildException {
		File propFile = new File(inputPropertiesFile);
		if (!propFile.exists() || !propFile.isFile()) {
			log(Messages.XSLGeneratorUDFCallback_0);
		} else {
			Properties props = new Properties();
			try (FileReader fr = new FileReader(propFile);) {
				props.load(fr);
				Enumeration<Object> keys = props.keys();
				List<LightUDF> functions = new ArrayList<LightUDF>();
				// Properties enumerates keys in no fixed order, so the order of functions taken
				// from several models is not fixed either.
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					if (key.startsWith("udfModelId.")) {
						// Everything after the first dot is the model id, e.g. "udfModelId.core"
						// gives "core".
						String modelID = key.substring(key.indexOf(".") + 1);
						functions.addAll(readUDFMd(modelID, (String) props.getProperty(key)));
					}
				}
				UDFXslGenerator xslGenerator = new UDFXslGenerator();
				xslGenerator.generateXsl(functions, new File(outputFile), append);
			} catch (Exception ex) {
				log(Messages.XSLGeneratorUDFCallback_1, ex, Project.MSG_ERR);
				throw new BuildException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Builds LightUDF objects from SAX events, keeping the current udf prefix, function,
	 * implementation expression and productCode text between callbacks. For implementation
	 * expression "a" with productCode children X and Y, implPerCode gets X=a and Y=a; with no
	 * productCode child, it gets DEFAUL_IMPLEMENTATION=a.
	 */
	private class UDFMdContentHandler implements ContentHandler {

		String prefix = null;
		String libId;
		StringBuilder poductCode = null;
		String implementationCode = null;
		/**
		 * True from the start of an implementation until its first productCode child; if still
		 * true when the implementation closes, the expression is stored as the default.
		 */
		boolean defaultImpl = false;

		List<LightUDF> res = new ArrayList<XSLGeneratorUDFCallback.LightUDF>();

		LightUDF current = null;

		UDFMdContentHandler(String libId) {
			this.libId = libId;
		}

		@Override
		public void setDocumentLocator(Locator locator) {

		}

		@Override
		public void startDocument() throws SAXException {

		}

		@Override
		public void endDocument() throws SAXException {

		}

		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {

		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {

		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// Elements are matched by local name, which is filled in because the parser is
			// namespace aware.
			if (localName.equals("udf")) {
				prefix = atts.getValue("prefix");
			} else if (localName.equals("function")) {
				current = new LightUDF(libId, prefix, atts.getValue("name"));
			} else if (localName.equals("parameter")) {
				current.parameters.add(atts.getValue("name"));
			} else if (localName.equals("implementation")) {
				implementationCode = atts.getValue("expression");
				defaultImpl = true;
			} else if (localName.equals("productCode")) {
				poductCode = new StringBuilder();
				defaultImpl = false;
			}

		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

			if (localName.equals("function")) {
				res.add(current);
				current = null;
				defaultImpl = false;
			} else if (localName.equals("implementation")) {
				if (defaultImpl) {
					current.implPerCode.put(DEFAUL_IMPLEMENTATION, implementationCode);
					defaultImpl = false;
				}
				implementationCode = null;
				poductCode = null;
			} else if (localName.equals("productCode")) {
				// The expression of the enclosing implementation is stored under the text
				// collected for this product code.
				current.implPerCode.put(poductCode.toString(), implementationCode);
				poductCode = null;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may split one text node over several calls, so text is appended until
			// productCode ends.
			if (poductCode != null) {
				poductCode.append(ch, start, length);
			}
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}

		@Override
		public void processingInstruction(String target, String data) throws SAXException {
			// Nothing
		}

		@Override
		public void skippedEntity(String name) throws SAXException {
			// Nothing
		}

	}

	/**
	 * Parses one model file and returns the functions found in it, tagged with udfModelId as their
	 * libId.
	 */
	private List<LightUDF> readUDFMd(String udfModelId, String modelFilePath) throws Exception {

		UDFMdContentHandler handler = new UDFMdContentHandler(udfModelId);
		InputStream is = null;
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// External general and parameter entities and the external DTD are not loaded, and no
			// DTD validation is done, so parsing reads only the model file.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parserFactory.setFeature("http://xml.org/sax/features/validation", false);
			// Without namespace awareness SAX may pass an empty localName, and no element would
			// match in the handler.
			parserFactory.setNamespaceAware(true);
			SAXParser parser = parserFactory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(handler);
			// The stream is assigned inside the call so the finally block can close it even when
			// parsing fails.
			reader.parse(new InputSource(is = new BufferedInputStream(new FileInputStream(modelFilePath))));
		} catch (Exception ex) {
			// Any failure is rethrown with the model file path in its message; execute then turns
			// it into a BuildException.
			throw new Exception(String.format(Messages.XSLGeneratorUDFCallback_2, modelFilePath), ex);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return handler.res;
	}

}
