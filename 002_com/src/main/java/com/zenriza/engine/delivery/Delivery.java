/*
 * Holds the description of one delivery as a mutable bean. This covers identity and build/export
 * metadata, named routes, parameters, connections and alternate ids, plus message-keeping and XML
 * output settings. Routes enter through setRoute, which also folds each route's type into the
 * delivery-wide input and output InOutType and records the first non-empty media type. Each Route
 * can copy an XML stream into a SOAP element tree through write, which uses writeNameSpace to
 * declare the route's target namespace where it appears. The inner classes are non-static, so
 * their instances belong to an existing Delivery.
 */
package com.zenriza.engine.delivery;

import com.zenriza.engine.wsdl.WsdlAPI;
import com.zenriza.runtime.wsdl.HttpRestDeliveryProperties;

import jakarta.xml.bind.DatatypeConverter;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * This class represents a delivery.
 * 
 * It contains a list of delivery routes .
 */
public class Delivery {

	private long lastAccess;

	private String name;

	private String configurationCode;

	private String allowedScriptErrors;

	private String allowedVariableErrors;

	private String id;

	/**
	 * Summarizes the kinds of the delivery's routes. nothing means no typed route yet, mix means
	 * routes of differing kinds, and other means a type string that matches no constant name.
	 */
	public enum InOutType {
		json, xsd, nothing, other, mix;

		/**
		 * True for nothing and xsd, so a delivery whose routes carry no type at all counts as
		 * XML-only. json, other and mix do not.
		 */
		public boolean isXmlOnly() {
			if (this == nothing || this == xsd)
				return true;
			return false;
		}
	}

	public long getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}

	/**
	 * Routes keyed by name. A second setRoute with the same name replaces the stored route, but
	 * both routes have already counted toward inputType and outputType.
	 */
	private Map<String, Route> map = new HashMap<>();

	/**
	 * Replaced wholesale by setParameters. getParameters returns this same map, so edits made
	 * through it change the delivery.
	 */
	private Map<String, Parameter> parameters = new HashMap<>();

	private List<Connection> connection = new ArrayList<>();

	private boolean produceOutputIfError = false;

	private String defaultXmlEncoding = null;

	/**
	 * Message-keeping settings stay null until set. This class stores them as plain strings and
	 * gives them no meaning of its own.
	 */
	private String keepInputMessage = null;
	private String keepOutputMessage = null;
	private String keepFaultMessage = null;

	public String getDefaultXmlEncoding() {
		return defaultXmlEncoding;
	}

	public boolean isDefaultWriteXmlDeclation() {
		return defauktWriteXmlDeclation;
	}

	/**
	 * Defaults to true and changes only through setdefaultriteXmlDeclation.
	 */
	private boolean defauktWriteXmlDeclation = true;

	public boolean isProduceOutputIfError() {
		return produceOutputIfError;
	}

	/**
	 * Gets the name of this delivery.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the delivery routes
	 */
	public Collection<Route> getRoutes() {
		// Returns the live values view of the route map, in no defined order. Removing from it
		// removes the route, but inputType and outputType are not recomputed.
		return map.values();
	}

	public Map<String, Parameter> getParameters() {
		return parameters;
	}

	/**
	 * Sets the name of this delivery.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getConfigurationCode() {
		return configurationCode;
	}

	public void setConfigurationCode(String configurationCode) {
		this.configurationCode = configurationCode;
	}

	public String getAllowedScriptErrors() {
		return allowedScriptErrors;
	}

	public void setAllowedScriptErrors(String allowedScriptErrors) {
		this.allowedScriptErrors = allowedScriptErrors;
	}

	public String getAllowedVariableErrors() {
		return allowedVariableErrors;
	}

	public void setAllowedVariableErrors(String allowedVariableErrors) {
		this.allowedVariableErrors = allowedVariableErrors;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Both start at nothing and change only in setRoute. Once either becomes mix, it stays mix.
	 */
	InOutType inputType = InOutType.nothing;
	InOutType outputType = InOutType.nothing;

	public InOutType getInputType() {
		return inputType;
	}

	public InOutType getOutputType() {
		return outputType;
	}

	/**
	 * Taken from the first route passed to setRoute with a non-null, non-empty media type, whether
	 * that route is input or output. Later routes never overwrite it.
	 */
	String firstOutputInternetMediaType = null;

	/**
	 * The route type is parsed with a case-sensitive valueOf: null gives nothing, and an unknown
	 * name such as JSON gives other. Example: input routes typed json then xsd leave inputType at
	 * mix, and json then an untyped route also gives mix, because nothing differs from json. A
	 * route flagged as both input and output updates both fields.
	 */
	public void setRoute(String name, Route route) {
		if (firstOutputInternetMediaType == null && route.getInternetMediaType() != null
				&& !route.getInternetMediaType().isEmpty())
			firstOutputInternetMediaType = route.getInternetMediaType();
		InOutType type = InOutType.nothing;
		if (route.getType() != null) {
			try {
				type = InOutType.valueOf(route.getType());
			} catch (Exception e) {
				type = InOutType.other;
			}
		}
		if (route.isInput()) {
			if (inputType == InOutType.nothing)
				inputType = type;
			else if (inputType != type)
				inputType = InOutType.mix;
		}
		if (route.isOutput()) {
			if (outputType == InOutType.nothing)
				outputType = type;
			else if (outputType != type)
				outputType = InOutType.mix;
		}
		map.put(name, route);
	}

	public void setParameters(Map<String, Parameter> parameters) {
		this.parameters = parameters;
	}

	public List<Connection> getConnection() {
		return connection;
	}

	public void setConnection(List<Connection> connection) {
		this.connection = connection;
	}

	/**
	 * A named, typed connection with string parameters and a list of transaction entries. Both
	 * collections start empty and are replaced wholesale by their setters.
	 */
	public class Connection {

		private Map<String, String> connectionParam = new HashMap<>();
		private List<String> transaction = new ArrayList<>();
		private String name;
		private String type;

		public Map<String, String> getConnectionParam() {
			return connectionParam;
		}

		public void setConnectionParam(Map<String, String> connectionParam) {
			this.connectionParam = connectionParam;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public List<String> getTransaction() {
			return transaction;
		}

		public void setTransaction(List<String> transaction) {
			this.transaction = transaction;
		}
	}

	/**
	 * One route of the delivery: direction flags, element and namespace data, resource, type and
	 * checksum. It also holds the logic to copy an XML payload into a SOAP tree.
	 */
	public class Route {

		private boolean fault;
		private boolean output;
		private boolean input;
		private String id;
		private String targetNameSpace;
		private String elementName;
		private String resource;
		private String type;
		private String checkSum;
		private String internetMediaType;
		private String targetPrefix;

		public String getInternetMediaType() {
			return internetMediaType;
		}

		public void setInternetMediaType(String internetMediaType) {
			this.internetMediaType = internetMediaType;
		}

		public boolean isFault() {
			return fault;
		}

		public void setFault(boolean fault) {
			this.fault = fault;
		}

		public boolean isOutput() {
			return output;
		}

		public void setOutput(boolean output) {
			this.output = output;
		}

		public boolean isInput() {
			return input;
		}

		public void setInput(boolean input) {
			this.input = input;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		/**
		 * Falls back to the WsdlAPI no-namespace URI whenever no target prefix is set, even if a
		 * namespace was stored. The flag is passed through to WsdlAPI.
		 */
		public String getTargetNameSpace(boolean newNameSpace) {
			if (targetPrefix == null)
				return WsdlAPI.TORRIMEX_NO_NAMESPACE_URI(newNameSpace);
			return targetNameSpace;
		}

		public void setTargetNameSpace(String targetNameSpace) {
			this.targetNameSpace = targetNameSpace;
		}

		public String getElementName() {
			return elementName;
		}

		public void setElementName(String elementName) {
			this.elementName = elementName;
		}

		public String getResource() {
			return resource;
		}

		public void setResource(String resource) {
			this.resource = resource;
		}

		public void setTargetPrefix(String value) {
			targetPrefix = value;

		}

		/**
		 * Follows the same rule as getTargetNameSpace: a null prefix yields the WsdlAPI
		 * no-namespace prefix, so the prefix and the namespace fall back together.
		 */
		public String getTargetPrefix(boolean newNameSpace) {
			if (targetPrefix == null)
				return WsdlAPI.TORRIMEX_NONAMESPACE_PREFIX(newNameSpace);
			return targetPrefix;
		}

		/**
		 * Reads _is with StAX and rebuilds its elements under root. Each start element becomes a
		 * child of current, each end element moves current back to its parent, and every character
		 * event, whitespace included, becomes a text node; comments and other event kinds are
		 * dropped. _is is read to its end but not closed here, so the caller keeps ownership of
		 * it.
		 */
		public void write(InputStream _is, SOAPElement root, boolean wsiCompliant)
				throws SOAPException, XMLStreamException, FactoryConfigurationError {
			XMLInputFactory factory = XMLInputFactory.newFactory();
			// External entities and DTD support are switched off on the factory before the reader
			// is created.
			factory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
			factory.setProperty("javax.xml.stream.supportDTD", false);
			XMLEventReader reader = factory.createXMLEventReader(_is);
			SOAPElement current = root;
			// uris holds namespace URIs already declared in the open scope. map records, per path
			// key, the URIs declared while that key was current, so they can be released again at
			// an end element.
			Set<String> uris = new HashSet<>();
			Map<String, List<String>> map = new HashMap<>();
			// path is a string key for the chain of open elements. It grows by one segment per
			// start element and is cut back at each end element.
			String path = Messages.getString("Delivery.0"); //$NON-NLS-1$
			boolean first = true;
			while (reader.hasNext()) {
				XMLEvent event = (XMLEvent) reader.next();
				if (event.isStartElement()) {
					StartElement start = event.asStartElement();
					QName name = start.getName();
					// Called before moving down a level, so a namespace for the element name is
					// declared on the parent (root for the top element) and filed under the
					// parent's path.
					writeNameSpace(name, current, path, uris, map, wsiCompliant);
					path += Messages.getString("Delivery.1") + name.toString(); //$NON-NLS-1$
					current = current.addChildElement(start.getName());
					// Applies only to the top-level element. If it arrived with no namespace and
					// no prefix, it is renamed into the route's target namespace and prefix;
					// setElementQName returns the replacing element, which is why current is
					// reassigned.
					if (first) {
						first = false;
						if ((current.getNamespaceURI() == null || current.getNamespaceURI().isEmpty()) && (current.getPrefix() == null || current.getPrefix().isEmpty())
								&& getTargetNameSpace(wsiCompliant) != null && !getTargetNameSpace(wsiCompliant).isEmpty()) {
							current = current.setElementQName(new QName(getTargetNameSpace(wsiCompliant), current.getNodeName(), getTargetPrefix(wsiCompliant)));
						}
					}
					// Attribute namespaces are declared on the new element itself, filed under the
					// path that now includes it.
					Iterator it = start.getAttributes();
					while (it.hasNext()) {
						Attribute attr = (Attribute) it.next();
						QName _name = attr.getName();
						writeNameSpace(_name, current, path, uris, map, wsiCompliant);
						current.addAttribute(attr.getName(), attr.getValue());
					}
				} else if (event.isEndElement()) {
					// Cuts the path back, then frees any URIs filed under the resulting key so
					// that a later element there can declare them again.
					path = path.substring(0, path.lastIndexOf(Messages.getString("Delivery.2"))); //$NON-NLS-1$
					List<String> list = map.get(path);
					if (list != null)
						uris.removeAll(list);
					current = current.getParentElement();
				} else if (event.isCharacters()) {
					current.addTextNode(event.asCharacters().getData());
				}

			}
		}

		/**
		 * Declares a namespace only when the name carries both a URI and a prefix, the URI equals
		 * this route's target namespace, and it is not already in uris. Any other namespace gets
		 * no declaration here. The URI is then added to uris and to the list kept for path, which
		 * is created on first use.
		 */
		void writeNameSpace(QName name, SOAPElement current, String path, Set<String> uris, Map<String, List<String>> map, boolean wsiCompliant)
				throws SOAPException {
			String uri = name.getNamespaceURI();
			String prefix = name.getPrefix();
			if (uri != null && prefix != null && uri.equals(getTargetNameSpace(wsiCompliant)) && !uris.contains(uri)) {
				current.addNamespaceDeclaration(prefix, uri);
				uris.add(uri);
				List<String> list = map.get(path);
				if (list == null) {
					list = new ArrayList<String>();
					map.put(path, list);
				}
				list.add(uri);
			}

		}

		public void setType(String value) {
			type = value;
		}

		public String getType() {
			return type;
		}

		public void setCheckSum(String value) {
			checkSum = value;
		}

		public String getCheckSum() {
			return checkSum;
		}
	}

	/**
	 * A named, typed delivery parameter with direction flags and a default value. All are plain
	 * values that the setters store without checks.
	 */
	public class Parameter {

		private boolean fault;
		private boolean output;
		private boolean input;
		private String name;
		private String type;
		private String defaultValue;

		public boolean isFault() {
			return fault;
		}

		public void setFault(boolean fault) {
			this.fault = fault;
		}

		public boolean isOutput() {
			return output;
		}

		public void setOutput(boolean output) {
			this.output = output;
		}

		public boolean isInput() {
			return input;
		}

		public void setInput(boolean input) {
			this.input = input;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setDefaultValue(String value) {
			defaultValue = value;
		}

		public String getDefaultValue() {
			return defaultValue;
		}
	}

	public void setProduceOutputIfError(boolean value) {
		produceOutputIfError = value;
	}

	public void setDefaultXmlEncoding(String value) {
		defaultXmlEncoding = value;
	}

	/**
	 * Sets the flag returned by isDefaultWriteXmlDeclation.
	 */
	public void setdefaultriteXmlDeclation(boolean value) {
		defauktWriteXmlDeclation = value;
	}

	List<AltId> altIds = new ArrayList<>();

	private boolean externalized;

	private String procId;

	private String userName;

	private Date buildDate;

	private Date exportDate;

	String exportUser;

	public Date getExportDate() {
		return exportDate;
	}

	/**
	 * Parses the value as an xsd:dateTime lexical string through DatatypeConverter. A malformed
	 * string throws IllegalArgumentException and leaves exportDate unchanged.
	 */
	public void setExportDate(String value) {
		Calendar c = DatatypeConverter.parseDateTime(value);
		exportDate = c.getTime();
	}

	public List<AltId> getAltId() {
		return altIds;
	}

	/**
	 * Returns a new AltId tied to this delivery but does not add it to altIds. Callers must add it
	 * through getAltId() to keep it.
	 */
	public AltId createAltId() {
		return new AltId();
	}

	public class AltId {

		String id;

		String origin;

		public String getId() {
			return id;
		}

		public void setOrigin(String value) {
			origin = value;
		}

		/**
		 * The given text becomes the id returned by getId.
		 */
		public void setValue(String value) {
			id = value;
		}

		public String getOrigin() {
			return origin;
		}

	}

	public void setProcId(String value) {
		procId = value;
	}

	public String getProcId() {
		return procId;
	}

	public String getBuildUser() {
		return userName;
	}

	public void setBuildUser(String userName) {
		this.userName = userName;
	}

	public String getExportUser() {
		return exportUser;
	}

	public void setExportUser(String exportUser) {
		this.exportUser = exportUser;
	}

	public Date getBuildDate() {
		return buildDate;
	}

	String packageId;

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	/**
	 * Same parsing as setExportDate, but through the javax.xml.bind converter rather than the
	 * jakarta one.
	 */
	public void setBuildDate(String value) {
		Calendar c = javax.xml.bind.DatatypeConverter.parseDateTime(value);
		buildDate = c.getTime();
	}

	String version;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isExternalized() {
		return externalized;
	}

	public void setExternalized(boolean value) {
		externalized = value;
	}

	/**
	 * Set by setRoute; it stays null until a route with a non-empty media type is added.
	 */
	public String getFirstOutputInternetMediaType() {
		return firstOutputInternetMediaType;
	}

	/**
	 * HTTP/REST settings stored as given; this class reads nothing from them.
	 */
	HttpRestDeliveryProperties hrdp;

	public void setHttpRestDeliveryProperties(HttpRestDeliveryProperties hrdp) {
		this.hrdp = hrdp;
	}

	public HttpRestDeliveryProperties getHttpRestDeliveryProperties() {
		return hrdp;
	}

	private String checksum;

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	private String checksumVersion;

	public void setChecksumVersion(String checksumVersion) {
		this.checksumVersion = checksumVersion;
	}
	public String getChecksumVersion() {
		return checksumVersion;
	}

	public String getKeepInputMessage() {
		return keepInputMessage;
	}

	public void setKeepInputMessage(String keepInputMessage) {
		this.keepInputMessage = keepInputMessage;
	}

	public String getKeepOutputMessage() {
		return keepOutputMessage;
	}

	public void setKeepOutputMessage(String keepOutputMessage) {
		this.keepOutputMessage = keepOutputMessage;
	}

	public String getKeepFaultMessage() {
		return keepFaultMessage;
	}

	public void setKeepFaultMessage(String keepFaultMessage) {
		this.keepFaultMessage = keepFaultMessage;
	}


}
