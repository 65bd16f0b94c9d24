/*
 * Serves one SOAP request for a configured delivery. A SAX pass over the request collects user
 * parameters into a variable map and reads the standard control attributes (session, mode,
 * persistence, message keeping). The same pass copies any route document into a temporary XML
 * file. invoke then either starts a new engine session with those variables, or, when the request
 * names an existing session id, returns the response persisted by that earlier run. A new session
 * moves each temporary file to its route's evaluated resource and runs synchronously or on a
 * background thread. An engine handler snapshots status, output parameters, errors and warnings
 * just before the engine stops, and execute builds the response from that snapshot.
 */
package com.zenriza.engine.wsdl;

import com.zenriza.engine.Global;
import com.zenriza.engine.RT_ERROR_CODE;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.delivery.Delivery;
import com.zenriza.engine.delivery.Delivery.Parameter;
import com.zenriza.engine.delivery.Delivery.Route;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.MainEngineI.EngineHandler;
import com.zenriza.engine.main.action.IAction;
import com.zenriza.engine.remote.RemoteSessionManagement;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import jakarta.xml.soap.Detail;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeader;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.WebServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Invocation extends InvocationCommon {

	/**
	 * The first placeholder is always the invocation id (randomID), the second the message text.
	 */
	private static final String LOG_STRING_PATTERN = "{} - {}";

    enum VariableOperation {
		sum, get
	}
	/**
	 * Becomes true once the parser meets an element in the wrapped document namespace; from then
	 * on attribute names carry the "p" prefix and the response is laid out under a wrapper
	 * element.
	 */
	boolean wrapped = false;
	/**
	 * Built from the wrapper element name by dropping its last five characters and appending
	 * "Output", e.g. "doItInput" gives "doIt" + "Output" = "doItOutput".
	 */
	String wrappedOutputName = null;

	/**
	 * State moves from NOTHING to PREPARED after initSession, to RUNNING when a background thread
	 * is started, and to ENDED once execute has run the engine; the cleanup in invoke acts only on
	 * PREPARED.
	 */
	private static final int PREPARED = 0;
	private static final int NOTHING = -1;
	private static final int RUNNING = 1;
	private static final int ENDED = 2;
	SOAPMessage inputMessage;
	/**
	 * Log correlation id; it starts as a generated number and is replaced by the session id once a
	 * session exists.
	 */
	private String randomID;
	private String userName;


	/**
	 * Each logging helper prefixes the message with randomID, so lines from one request can be
	 * grouped.
	 */
	void debug(String msg) {
		log.debug(LOG_STRING_PATTERN, randomID, msg);
	}

	void debug(String msg, Throwable t) {
		log.debug(LOG_STRING_PATTERN, randomID, msg, t);
	}

	void info(String msg) {
		log.info(LOG_STRING_PATTERN, randomID, msg);
	}

	void info(String msg, Throwable t) {
		log.info(LOG_STRING_PATTERN, randomID, msg, t);
	}


	/**
	 * With no message text, randomID itself is passed as the log message.
	 */
	void error(Throwable t) {
		log.error(randomID, t);
	}


	void error(String msg) {
		log.error(LOG_STRING_PATTERN, randomID, msg);
	}


	void error(String msg, Throwable t) {
		log.error(LOG_STRING_PATTERN, randomID, msg, t);
	}

	/**
	 * When true, the fault block is attached under the response root instead of inside the SOAP
	 * fault detail.
	 */
	boolean writeErrorToRoot = false;
	private String clientHost;


	public void setWriteErrorToRoot(boolean writeErrorToRoot) {
		this.writeErrorToRoot = writeErrorToRoot;
	}

	/**
	 * An explicit username wins; otherwise the first Authorization MIME header is read, and with
	 * no such header userName stays null.
	 */
	public Invocation(SOAPMessage inputMessage, WsdlAPI wsdlAPI, String username, String clientHost) {
		this.clientHost = clientHost;
		this.inputMessage = inputMessage;
		this.wsdlAPI = wsdlAPI;
		log = wsdlAPI.log;
		randomID = _UUID.INSTANCE.uniqueNum();
		if (username == null) {
			Iterator<MimeHeader> it = inputMessage.getMimeHeaders().getAllHeaders();
			while (it.hasNext()) {
				MimeHeader header = (MimeHeader) it.next();
				if (header.getName().equals("Authorization")) {
					userName = getUsernameFromHeader(header.getValue());
					break;
				}
			}
		}else {
			userName = username;
		}


		info("Invocation");

	}

	/**
	 * Only the Basic scheme is handled: the part after "Basic " is Base64-decoded with the
	 * platform charset and the text before the first colon is returned, e.g. a payload decoding to
	 * "user:pw" gives "user". Any other scheme returns null, and invalid Base64 makes the decoder
	 * throw IllegalArgumentException.
	 */
	private String getUsernameFromHeader(String value) {
		if (value.startsWith("Basic ")) {
			String encoded = value.split("Basic ")[1];
			String decoded = new String(Base64.getDecoder().decode(encoded));

			String[] info = decoded.split(":");
			return info[0];
		}
		return null;
	}

	/**
	 * Guards clear() so that a second call does nothing.
	 */
	boolean isClear = false;

	/**
	 * Drops every per-request reference and deletes the persisted response file if one was
	 * written; a failed delete is only logged. invoke calls this itself only for requests that ask
	 * for a previous session.
	 */
	public void clear() {
		if (!isClear) {
			isClear = true;
			delivery = null;
			inputMessage = null;
			wsdlAPI = null;
			sessionId = null;
			if (variablesToGet != null) {
				variablesToGet.clear();
			}
			variablesToGet = null;
			if (variables != null) {
				variables.clear();
			}
			variables = null;
			if (resourcesEvaluated != null) {
				resourcesEvaluated.clear();
			}
			resourcesEvaluated = null;
			if (parametersValues != null) {
				parametersValues.clear();
			}
			parametersValues = null;
			mainEngine = null;
			if (persistFile != null) {
				try {
					Files.delete(persistFile.toPath());
				} catch (Exception e) {
					error(e);
				}
			}
			persistFile = null;
		}
	}

	/**
	 * Tracks the element path and depth while parsing. Depth-4 children of the parameter block
	 * become variables, and attributes in the standard or wrapped namespace set the control
	 * fields. Elements whose namespace and name match a route are re-serialised into a temporary
	 * file.
	 */
	class InvokeContentHandler extends EmptyContentHandler {
		/**
		 * Slash-joined local names of the open elements; documentPath keeps the path where the
		 * current route copy began, so endElement can tell when the copied root closes.
		 */
		String path = "";
		String documentPath = "";
		boolean startParameters = false;
		String varName = null;
		String varValue = null;
		XMLStreamWriter xsw;
		OutputStream os;
		Map<String, EmptyContentHandler> contentsHandler = new HashMap<>();

		public InvokeContentHandler() {
		}
		/**
		 * Releases handler state after parsing; the output stream is not touched here because
		 * endElement closes it when the route root ends.
		 */
		private void clear() {
			path = null;
			documentPath = null;
			varName = null;
			varValue = null;
			if (xsw != null) {
				xsw = null;
			}
			if (contentsHandler != null) {
				contentsHandler.clear();
			}
			contentsHandler = null;
		}

		/**
		 * The third argument is used as a length by both String(char[], int, int) and
		 * writeCharacters. Text split over several callbacks is concatenated into varValue.
		 */
		@Override
		public void characters(char[] ch, int start, int end) throws SAXException {
			if (startParameters) {
				if (varName != null) {
					if (varValue == null) {
						varValue = "";
					}
					varValue += new String(ch, start, end);
				}
			} else {
				if (xsw != null) {
					try {
						xsw.writeCharacters(ch, start, end);
					} catch (XMLStreamException e) {
						throw new SAXException(e);
					}
				}
			}
		}

		String wrappedInputName;

		/**
		 * Wrapped requests use p-prefixed attribute names. A wrapped request runs asynchronously
		 * only if pAsynchronous is "true"; a plain one only if synchronous is "false", so a
		 * missing attribute always means synchronous.
		 */
		private void readStandard(Attributes attributes) {
			String tmp;
			if (wrapped) {
				tmp = attributes.getValue("pAsynchronous");
				asynchronous = tmp != null && tmp.equals("true");
			} else {
				tmp = attributes.getValue("synchronous");
				asynchronous = tmp != null && tmp.equals("false");
			}
			parentSessionId = attributes.getValue((wrapped ? "pP" : "p") + "arentSessionId");
			// "?" or a blank value is treated as absent, the same rule applied to sessionName
			// below.
			parentSessionId = parentSessionId != null && (parentSessionId.equals("?") || parentSessionId.trim().isEmpty()) ? null : parentSessionId;
			sessionName = attributes.getValue((wrapped ? "pS" : "s") + "essionName");
			
			try {
				// Integer.valueOf throws on a missing or non-numeric value. Wrapped requests then
				// retry with the "pLogLevel" spelling, and any remaining failure leaves logLevel
				// null so no log level is passed to the session.
				logLevel = Integer.valueOf(attributes.getValue((wrapped ? "pl" : "l") + "ogLevel"));
			} catch (Exception e) {
				if(wrapped) {
					try {
						logLevel = Integer.valueOf(attributes.getValue("pLogLevel"));
					} catch (Exception e1) {
						logLevel = null;
					}
				}else {
					logLevel = null;
				}
			}
			sessionName = sessionName != null && (sessionName.equals("?") || sessionName.trim().isEmpty()) ? null : sessionName;
			sessionId = attributes.getValue((wrapped ? "pS" : "s") + "essionId");
			// A non-empty session id other than "?" means the caller wants the stored result of an
			// earlier run instead of a new session.
			if (getSessionId() != null && !getSessionId().isEmpty() && !getSessionId().equals("?")) {
				askPrevious = true;
			}
			String parameterPersistence = attributes.getValue((wrapped ? "pP" : "p") + "ersistence");
			String parameterInputMessageManagement = attributes.getValue((wrapped ? "pK" : "k") + "eepInputMessage");
			String parameterOutputMessageManagement = attributes.getValue((wrapped ? "pK" : "k") + "eepOutputMessage");
			String parameterFaultMessageManagement = attributes.getValue((wrapped ? "pK" : "k") + "eepFaultMessage");
			// Request attributes win over the delivery defaults; the input setting falls back only
			// when missing, while the output and fault settings also fall back when empty.
			if (parameterInputMessageManagement == null) {
				parameterInputMessageManagement = delivery.getKeepInputMessage();
			}
			setInputMessageManagement(parameterInputMessageManagement);

			if (parameterOutputMessageManagement == null || parameterOutputMessageManagement.isEmpty()) {
				parameterOutputMessageManagement = delivery.getKeepOutputMessage();
			}
			setOutputMessageManagement(parameterOutputMessageManagement);
			if (parameterFaultMessageManagement == null || parameterFaultMessageManagement.isEmpty()) {
				parameterFaultMessageManagement = delivery.getKeepFaultMessage();
			}
			setFaultMessageManagement(parameterFaultMessageManagement);
			// Default persistence is 15 * 60 * 1000 = 900000 ms. A numeric value is used as is,
			// with zero or negative giving 0. Otherwise "true" gives the default, "false" gives 0,
			// and a request for a previous session gives 0. In the remaining case asynchronous
			// requests get the default and synchronous ones 0; e.g. an asynchronous request with
			// no persistence attribute keeps its response for 900000 ms.
			int currentDefault = 15 * 60 * 1000;
			try {
				delay = Long.valueOf(parameterPersistence);
				if (delay <= 0) {
					delay = 0;
				}
			} catch (Exception e) {
				delay = currentDefault;
				if (parameterPersistence != null && parameterPersistence.equals("true")) {
					delay = currentDefault;
				} else if (parameterPersistence != null && parameterPersistence.equals("false")) {
					delay = 0;
				} else if (askPrevious) {
					delay = 0;
				} else {
					if (asynchronous) {
						delay = currentDefault;
					}else {
						delay = 0;
					}
				}
			}
		}
		/**
		 * Current element depth: the envelope is 1, the body 2, the operation or wrapper element
		 * 3, and parameter values 4.
		 */
		int proof = 0;
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
			proof += 1;
			path += "/" + localName;
			// In wrapped mode any depth-4 element without a namespace is a parameter; in plain
			// mode only depth-4 elements inside userParameters are.
			if (wrapped && proof == 4 && (namespaceURI == null || namespaceURI.isEmpty())) {
				varName = localName;
				startParameters = true;
			} else if (!wrapped && proof == 4 && startParameters) {
				varName = localName;
			}
			if (namespaceURI != null && namespaceURI.equals("http://torrimex.com/document/literal/wrapped")) {
				wrapped = true;
				wrappedOutputName = localName.substring(0,localName.length()-5 ) + "Output";
				wrappedInputName = localName;
				readStandard(attributes);
			} else if (proof == 3 && localName.equals("userParameters")) {
				debug("ReadXml: startParameter " + path);
				startParameters = true;
			} else if (namespaceURI != null && namespaceURI.equals("http://torrimex.com/xsd/standard")) {
				readStandard(attributes);
			} else {
				// A route copy starts only when none is active and the namespace belongs to the
				// known set. Each route matching namespace and local name gets a temporary file
				// under the temporary folder, recorded in resourcesUUID for invoke to move later.
				if (xsw == null && wsdlAPI.allNamepsaces.containsKey(namespaceURI)) {
					documentPath = path;
					for (Route r : delivery.getRoutes()) {
						if (r.getTargetNameSpace(wrapped).equals(namespaceURI) && r.getElementName().equals(localName)) {
							XMLOutputFactory xof = XMLOutputFactory.newFactory();
							try {
								debug("set route UUID");
								String uuid = Global.TEMPORARY_FOLDER + File.separator + _UUID.INSTANCE.randomUUID(log) + ".xml";
								resourcesUUID.put(r, uuid);
								debug(uuid);
								os = new FileOutputStream(uuid);
								if (delivery.getDefaultXmlEncoding() != null) {
									xsw = xof.createXMLStreamWriter(os, delivery.getDefaultXmlEncoding());
								} else {
									xsw = xof.createXMLStreamWriter(os);
								}
								// The XML declaration names the delivery's encoding, or the
								// platform default charset when none is configured.
								if (delivery.isDefaultWriteXmlDeclation()) {
									xsw.writeStartDocument(delivery.getDefaultXmlEncoding() != null ? delivery.getDefaultXmlEncoding() : Charset.defaultCharset().displayName(), "1.0");
								}
							} catch (Exception e) {
								error(e);
							}
						}
					}
				}
			}	
			// While a copy is active, every element, starting with the matching route root, is
			// written by local name only, with attributes copied under their raw qualified names.
			if (xsw != null) {
				try {
					xsw.writeStartElement(localName);
					for (int i = 0; i < attributes.getLength(); i++) {
						String name = attributes.getQName(i);
						String value = attributes.getValue(i);
						xsw.writeAttribute(name, value);
					}
				} catch (XMLStreamException e) {
					error(e);
				}
			}

		}
		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			proof -= 1;
			// The end of the wrapper element changes neither the copy nor the path or parameter
			// state.
			if (wrapped &&namespaceURI != null && namespaceURI.equals("http://torrimex.com/document/literal/wrapped")) {
				// the wrapper element itself is skipped
			} else {
				if (xsw != null) {
					try {
						xsw.writeEndElement();
						// The path is compared before it is trimmed, so this matches exactly when
						// the route root closes; the document is ended and both writer and file
						// are closed.
						if (documentPath.equals(path)) {
							xsw.writeEndDocument();
							xsw.close();
							xsw = null;
							os.close();
							os = null;
						}
					} catch (XMLStreamException | IOException e) {
						error(e);
					}
				}
				path = path.substring(0, path.lastIndexOf("/"));
				if (startParameters) {
					debug("ReadXml: endParameter " + varName + ", value=" + varValue);
					if (varName != null && varValue != null) {
						variables.put("/*/" + varName, varValue);
					}
					varValue = null;
					varName = null;
				}
				// Plain mode leaves parameter mode when userParameters closes at depth 2; wrapped
				// mode leaves it after every parameter and re-enters at the next depth-4 element.
				if (!wrapped && proof == 2 && localName != null && localName.equals("userParameters")) {
					startParameters = false;
				}
				if (wrapped && startParameters) {
					startParameters = false;
				}
			}
		}

	}

	private Integer logLevel = null;
	private boolean asynchronous = false;
	private String sessionName;
	private Delivery delivery;
	private HashMap<String, String> variables;
	/**
	 * Absolute engine paths whose values the stop handler copies into each entry; invoke starts
	 * this list empty.
	 */
	List<VariableToGet> variablesToGet;
	WsdlAPI wsdlAPI;
	long delay;
	Logger log;
	private String sessionId;
	private String parentSessionId;
	class VariableToGet {
		String path;
		String label;
		String value;
		VariableOperation operation;
	}

	/**
	 * Keyed as the engine reports them; filled with copies by the stop handler and written into
	 * the fault.
	 */
	private Map<String, IVariable> errors = new HashMap<>();
	private Map<String, IVariable> warnings = new HashMap<>();
	/**
	 * Session statuses recorded by the stop handler; execute reads the first entry, and only 1
	 * counts as success.
	 */
	private List<Integer> status = new ArrayList<>();

	/**
	 * The message is serialised to bytes and re-parsed with SAX, namespace-aware, without
	 * validation, external entities or external DTD loading. The handler fills variables,
	 * resourcesUUID and the control fields as a side effect.
	 */
	private void readMessage(SOAPMessage message) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		message.writeTo(os);
		InputStream is = new ByteArrayInputStream(os.toByteArray());
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parserFactory.setFeature("http://xml.org/sax/features/validation", false);
		parserFactory.setNamespaceAware(true);
		SAXParser parser = parserFactory.newSAXParser();
		XMLReader saxReader = parser.getXMLReader();
		InvokeContentHandler sch = new InvokeContentHandler();
		saxReader.setContentHandler(sch);
		saxReader.parse(new InputSource(is));
		sch.clear();
	}
	/**
	 * Maps each route to the temporary file holding the document sent for it; invoke moves the
	 * file to the route's evaluated resource.
	 */
	Map<Route, String> resourcesUUID = new HashMap<>();
	/**
	 * Values of the delivery parameters captured by the stop handler; parameters whose value is
	 * null are left out.
	 */
	Map<Parameter, String> parametersValues = new HashMap<>();

	private MainEngineI mainEngine;
	private int state = NOTHING;

	private MessageFactory messageFactory;
	private File persistFile;
	long delayBeforeClear = 0;


	private boolean askPrevious;

	/**
	 * The response factory follows the envelope's SOAP version. The SOAPAction header, with quotes
	 * stripped, names the delivery; an unknown name, or any other failure, surfaces as a
	 * WebServiceException.
	 */
	public SOAPMessage invoke() {
		WsdlAPI currentWsdlAPI = wsdlAPI;
		variables = new HashMap<>();

		try {
			String protocolURI = inputMessage.getSOAPPart().getEnvelope().getElementQName().getNamespaceURI();
			switch (protocolURI) {
			case SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE:
				messageFactory = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
				break;
			case SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE:
				messageFactory = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
				break;
			default:
				messageFactory = MessageFactory.newInstance();
				break;
			}

			String[] soapActionHeaders = inputMessage.getMimeHeaders().getHeader("Soapaction");
			String value = soapActionHeaders[0];
			String deliveryName = value.replace("\"", "");
			info(Messages.getString("Invocation.1")+deliveryName); //$NON-NLS-1$
			variablesToGet = new ArrayList<>();
			delivery = currentWsdlAPI.allDeliveries.get(deliveryName);
			if (delivery == null) {
				throwWebServiceException(deliveryName + Messages.getString("Invocation.2"), null); //$NON-NLS-1$				
			}
			// Fresh collections on each call, since the stop handler writes into them.
			errors = new HashMap<>();
			warnings = new HashMap<>();					
			status = new ArrayList<>();
			if (deliveryName != null) {
				Map<String, Object> parameters = new HashMap<>();
				parameters.put("launchMode", "WEB_SERVICE");
				parameters.put("executionMode", "MEMORY");
				parameters.put("guestHost", InetAddress.getLocalHost().getHostName());
				List<EngineHandler> handlers = initializeEngineHandlerList();
				parameters.put("handlers", handlers);
				parameters.put("dir", "webservices");
				// Parsing must come before the branch below, because askPrevious, the session
				// settings and the variables all come from it.
				readMessage(inputMessage);
				SOAPMessage outPutMessage;
				if (!askPrevious) {
					debug(Messages.getString("Invocation.5")); //$NON-NLS-1$
					parameters.put("parentSessionId", parentSessionId);
					parameters.put("sessName", sessionName);
					if(logLevel != null) {
						parameters.put("logLevel", logLevel);
					}
					// The parsed parameter variables are handed to the new session here.
					sessionId = Global.engineServer.initSession(deliveryName, parameters, variables);
					state = PREPARED;
					info("SessionId is: " + getSessionId());
					// From here on, log lines carry the session id.
					randomID = getSessionId();
					if(parentSessionId != null) {
						debug("attach parentSessionId: " + parentSessionId);
						MainEngineI parentEngine = Global.engineServer.getMainEngine(parentSessionId);
						if(parentEngine != null) {
							parentEngine.getMyAction().getActionContext().addChildSession(getSessionId(), 1);
						}
					}
					debug("session is prepared: " + getSessionId());
					mainEngine = Global.engineServer.getMainEngine(getSessionId());
					if (mainEngine == null) {
						throwWebServiceException(deliveryName + Messages.getString("Invocation.6"), null); //$NON-NLS-1$
					}
					
					String remoteSessionUUID = UUID.randomUUID().toString();

					RemoteSessionManagement.INSTANCE.getRemote(remoteSessionUUID, clientHost, userName);

					mainEngine.setRemoteSessionInfo(RemoteSessionManagement.INSTANCE.getRemoteSessionInfo(remoteSessionUUID));

					// For each route with a resource expression, the expression is evaluated in
					// the new session and remembered. If the request carried a document for that
					// route, it replaces whatever file is at the evaluated path. Routes without a
					// resource are dropped from resourcesEvaluated, so writeRoutes skips them.
					for (Route route : delivery.getRoutes()) {
						if (route.getResource() != null) {
							debug("Resource evaluation: " + route.getResource());
							String evaluated =  mainEngine.getMyAction().evaluateExpression(route.getResource());
							resourcesEvaluated.put(route, evaluated);
							debug("Resource evaluation result: " + evaluated);
							String resourceUUID = resourcesUUID.get(route);
							if (resourceUUID != null) {
								File dest = new File(evaluated);
								if (dest.exists()) {
									deleteFile(deliveryName, evaluated, dest);
								}
								moveFile(deliveryName, resourceUUID, dest);
							}
						} else {
							resourcesEvaluated.remove(route);
						}

					}
					debug("Starting session " + getSessionId() + "...");
					// Synchronous calls return the full response from execute. Asynchronous calls
					// return at once with only the session id, which the caller can send back
					// later to fetch the response that execute persisted.
					if (!asynchronous) {
						outPutMessage =  execute();
					} else {
						Thread thread = new Thread(() -> {
							try {
								Invocation.this.execute();
							} catch (Exception e) {
								log.warn("unexpected", e);
							}
						});
						thread.setName("Invoke WSDL: " + getSessionId());
						thread.start();
						state = RUNNING;
						outPutMessage = messageFactory.createMessage();
						SOAPBody body = outPutMessage.getSOAPBody();
						body.addNamespaceDeclaration("stbPS", "http://torrimex.com/xsd/standard");
						SOAPElement root = body;
						if (wrapped) {
							writeStandardParameters(root);
						} else {
							SOAPElement stdOutput = root.addChildElement("torrimexOutput");
							writeStandardParameters(stdOutput);
						}
					}
					debug("Invocation is ended, return outputMessage");
					return outPutMessage;
				} else {
					// a previous session is asked for: return its persisted output message
					File messageDir = currentWsdlAPI.getWsdlMessageDir();
					// The stored response is "<sessionId>.xml" in the message directory;
					// isInDirectory rejects ids that resolve elsewhere, such as one containing
					// "../".
					File file = new File(messageDir.getAbsolutePath() + File.separator + getSessionId() + ".xml");
					if (!isInDirectory(messageDir, file)) {
						throw new SOAPException(RT_ERROR_CODE.RT_090_002.getMessage());
					}
					if (!file.exists()) {
						// A missing file yields a different error code for some engine statuses
						// than for an unknown session.
						ISessionDataExchange sde = Global.engineServer.getSessionInfo(getSessionId());
						if (sde != null && (sde.getStatus() == 2 || sde.getStatus() == 10 || sde.getStatus() == 9)) {
							throw new SOAPException(RT_ERROR_CODE.RT_090_001.getMessage());
						}
						throw new SOAPException(RT_ERROR_CODE.RT_090_002.getMessage());
					}
					try (InputStream is = new FileInputStream(file);) {
						SOAPMessage message = messageFactory.createMessage(null, is);
						// The stored message is read back, and its session is queued for clearing
						// after delay ms, which is 0 unless persistence was set explicitly.
						currentWsdlAPI.askToClear(sessionId, delay);
						return message;
					}
				}
			} else {
				return null;
			}
		} catch (WebServiceException e) {
			throw e;
		} catch (Exception e) {
			WebServiceException ex = new WebServiceException(e);
			error(ex);
			throw ex;
		} finally {
			try {
				// A synchronous session still PREPARED means execute never ran the engine to its
				// end; it is deleted when its engine is missing or reports status 10.
				if (!asynchronous && getSessionId() != null && state == PREPARED && (mainEngine == null || mainEngine.getSessionStatus() == 10)) {
					Global.engineServer.deleteSession(getSessionId(), 0);
				}
			} catch (Exception e) {
				error(e);
			}
			// Requests for a previous session keep nothing, so their state is released right away.
			if (askPrevious) {
				try {
					clear();
				} catch (Exception e) {
					error(e);
				}
			}
		}
	}
	/**
	 * Both paths are made absolute and normalised before comparing; the directory itself does not
	 * count. E.g. dir "/data/m" and file "/data/m/../x.xml" normalise to "/data/m" and
	 * "/data/x.xml", giving false.
	 */
	private boolean isInDirectory(File dir, File file) {
		Path base = dir.toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * The single handler snapshots results in beforeStoping: the session status, each delivery
	 * parameter read from the root action, the requested absolute variables, and copies of session
	 * errors and warnings rebuilt from toMap. An EngineExceptionI stops the snapshot part-way and
	 * is only logged.
	 */
	private List<EngineHandler> initializeEngineHandlerList() {
		List<EngineHandler> handlers = new ArrayList<>();
		handlers.add(new MainEngineI.EngineHandler() {

			@Override
			public void beforeStoping(MainEngineI mainEngine) {
				try {
					status.add(mainEngine.getSessionStatus());

					parametersValues.clear();
					IVariable var = mainEngine.getEngineContext().getVariable(VariableType.CORE_ROOT.getName());
					// The root action is looked up by the value of the core root variable.
					IAction mainAction = mainEngine.lstActions.get(var.getValue());
					mainAction.evaluateActionVariables();
					for (Parameter param : delivery.getParameters().values()) {
						IVariable var2 =mainAction.getActionVariable(param.getName());
						String value = null;
						if (var2 != null && var2.getValue() != null) {
							value = var2.getValue();
							parametersValues.put(param, value);
						}

						debug("Param: " + param.getName() + "=" + (value));
					}
					for (VariableToGet v : variablesToGet) {
						IVariable var2 =mainEngine.getEngineContext().getAbsolutVariable(v.path);
						if (var2 != null) {
							v.value = var2.getValue();
						}
					}
					Map<String, Variable> map = mainEngine.getLstSessionErrors();
					for (Entry<String, Variable> entry : map.entrySet()) {
						errors.put(entry.getKey(), new Variable(entry.getValue().toMap()));
					}
					map = mainEngine.getLstSessionWarnings();
					for (Entry<String, Variable> entry : map.entrySet()) {
						warnings.put(entry.getKey(), new Variable(entry.getValue().toMap()));
					}
				} catch (EngineExceptionI e) {
					log.warn("unexpected", e);
				}
				debug(Messages.getString("Invocation.3") + mainEngine.getSessionID() + Messages.getString("Invocation.4")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			@Override
			public void beforeStarting(MainEngineI mainEngine) {
			}
		});
		return handlers;
	}

	/**
	 * REPLACE_EXISTING lets the move overwrite the destination; any failure becomes a
	 * WebServiceException carrying the cause.
	 */
	private void moveFile(String deliveryName, String resourceUUID, File dest) {
		try {
			debug("Resource: " + resourceUUID + " renamed to: " + dest.getAbsolutePath() + "...");
			Files.move(new File(resourceUUID).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			debug("Resource: " + resourceUUID + " is renamed to: " + dest.getAbsolutePath());
		} catch (Exception e) {
			 throwWebServiceException(deliveryName + Messages.getString("Invocation.9") + resourceUUID + Messages.getString("Invocation.10") + dest.getAbsolutePath(), e); //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-2$
		}
	}

	/**
	 * A failed delete becomes a WebServiceException without the original cause attached.
	 */
	private void deleteFile(String deliveryName, String evaluated, File dest) {
		debug("Resource " + evaluated + " already exists, erase...");
		try {
			Files.delete(dest.toPath());
		} catch (Exception e) {
			throwWebServiceException(deliveryName + Messages.getString("Invocation.7") + dest.getAbsolutePath(), null); //$NON-NLS-1$
		}
	}

	/**
	 * Logs and then throws, so a call to it never returns normally.
	 */
	private void throwWebServiceException(String message, Exception exception) {
		WebServiceException e = new WebServiceException(message, exception);
		error(e);
		throw e;
	}

	/**
	 * runMainEngineSync triggers the stop handler, which fills status before it is read here. Any
	 * status other than 1 produces a fault, although routes may still be written.
	 */
	private SOAPMessage execute() throws EngineExceptionI, SOAPException, XMLStreamException, FactoryConfigurationError, IOException {
		mainEngine.runMainEngineSync(false, true);
		state = ENDED;
		int currentStatus = status.get(0);
		boolean output = (currentStatus == 1);
		SOAPMessage outPutMessage = messageFactory.createMessage();
		SOAPBody body = outPutMessage.getSOAPBody();
		body.addNamespaceDeclaration("stbPS", "http://torrimex.com/xsd/standard");
		body.addNamespaceDeclaration("stbXP", "http://torrimex.com/xsd/parameters");

		SOAPElement root = body;
		// The wrapped response gets its own root element in the wrapped namespace with prefix
		// stbWP; otherwise content goes directly into the body.
		if (wrappedOutputName != null) {
			root = body.addChildElement(new QName("http://torrimex.com/document/literal/wrapped", wrappedOutputName, "stbWP"));
		}
		if (wrapped) {			
			writeStandardParameters(root);
		} else {
			SOAPElement stdOutput = root.addChildElement("torrimexOutput", "stbPS");
			writeStandardParameters(stdOutput);
		}
		if (wrapped) {			
			writeOutputParameters(root, false);
		} else {
			// Plain responses group output parameters under userParameters, which is removed again
			// when no parameter was written.
			SOAPElement elt = root.addChildElement("userParameters");
			writeOutputParameters(elt, false);
			if (!elt.hasChildNodes()) {
				root.removeChild(elt);
			}
		}
		// Output routes are included on success, or on failure too when the delivery is configured
		// to produce output even on error.
		if (output || delivery.isProduceOutputIfError()) {
			writeRoutes(root);
		}
		if (!output) {
			// SOAP 1.2 bodies get the Receiver fault code, others a "Server" code in the body's
			// namespace. Warnings and errors share one group map, so each action path yields a
			// single action element.
			SOAPFault fault = body.addFault();			
			
			fault.setFaultCode(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(body.getNamespaceURI()) ? SOAPConstants.SOAP_RECEIVER_FAULT : new QName(body.getNamespaceURI(), "Server"));
			fault.setFaultString("Error in session");;
			Map<String, SOAPElement> group = new HashMap<String, SOAPElement>();
			Detail detail = fault.addDetail();
			SOAPElement torrimexFault = (writeErrorToRoot ? root : detail).addChildElement("torrimexFault", "stbPS");
			writeWarning(torrimexFault, warnings, group);
			writeError(torrimexFault, errors, group);
			if (!torrimexFault.hasChildNodes()) {
				(writeErrorToRoot ? root : detail).removeChild(torrimexFault);
			}

		}
		// Only a positive delay persists the response, to the same file name that a later request
		// for this session reads back.
		if (delay > 0) {
			persistFile = new File(wsdlAPI.getWsdlMessageDir().getAbsolutePath() + File.separator + getSessionId() + ".xml");
			persistFile.deleteOnExit();
			try (OutputStream os = new FileOutputStream(persistFile);) {
				outPutMessage.writeTo(os);
			}
		}
		// Route cleanup is told whether any error was recorded, then this invocation is queued for
		// clearing after delay ms.
		clearRoute(errors.size() > 0);			
		wsdlAPI.askToClear(this, delay);
		return outPutMessage;
	}

	/**
	 * With error false, only output parameters that have a captured value are written. With error
	 * true, every fault parameter is written, even with a null value.
	 */
	private void writeOutputParameters(SOAPElement elt, boolean error) throws SOAPException {
		for (Parameter param : delivery.getParameters().values()) {
			String value;
			if (((value = parametersValues.get(param))!=null && param.isOutput() && !error)  || (param.isFault() && error)) {
				SOAPElement currentVar = elt.addChildElement(param.getName());
				currentVar.setTextContent(value);
			}
		}
	}

	/**
	 * Wrapped responses use the p-prefixed attribute name, matching the request convention in
	 * readStandard.
	 */
	private void writeStandardParameters(SOAPElement elt) throws SOAPException {
		if (wrapped) {
			elt.addAttribute(new QName("pSessionId"), getSessionId());			
		}else {			
			elt.addAttribute(new QName("sessionId"), getSessionId());
		}		
	}

	/**
	 * Values that are null or equal to "Error in process" are skipped. The name is split at its
	 * last slash into the action path and the remainder; unlike writeError, the slash stays, e.g.
	 * "/main/step/msg" gives path "/main/step" and name "/msg".
	 */
	private void writeWarning(SOAPElement elt, Map<String, IVariable> sessionWarning, Map<String, SOAPElement> group) throws SOAPException {
		for (IVariable var : sessionWarning.values()) {
			if (var.getValue() != null && !var.getValue().equals("Error in process")) {				
				String tmp = var.getName().substring(0, var.getName().lastIndexOf('/'));
				String tmp2 = var.getName().substring(var.getName().lastIndexOf('/'));
				SOAPElement action = group.get(tmp);
				if (action == null) {
					action = elt.addChildElement("action");
					group.put(tmp, action);
					action.setAttribute("path", tmp);
				}
				SOAPElement currentVar = action.addChildElement("warning");
				currentVar.setAttribute("name", tmp2);
				currentVar.setAttribute("value", var.getValue());
			}
		}
	}

	/**
	 * Only output routes whose resource was evaluated and whose file exists are written. The
	 * route's prefix is declared on the root when its namespace is non-empty, and route.write
	 * streams the file content in.
	 */
	private void writeRoutes(SOAPElement root) throws SOAPException, XMLStreamException, FactoryConfigurationError, IOException {
		for (Route route : delivery.getRoutes()) {
			if (route.isOutput()) {

				String evaluated = resourcesEvaluated.get(route);
				if (evaluated == null) {
					continue;
				}
				File out = new File(evaluated);
				if (out.exists()) {
					if (route.getTargetNameSpace(wrapped) != null && route.getTargetNameSpace(wrapped).isEmpty() == false) {
						root.addNamespaceDeclaration(route.getTargetPrefix(wrapped), route.getTargetNameSpace(wrapped));
					}
					try (InputStream currentInputStream = new FileInputStream(evaluated);) {
						route.write(currentInputStream, root, wrapped);
					}
				}
			}
		}
	}

	/**
	 * Same grouping as writeWarning, but the slash is dropped: "/main/step/msg" gives path
	 * "/main/step" and name "msg".
	 */
	private void writeError(SOAPElement elt, Map<String, IVariable> sessionError, Map<String, SOAPElement> group) throws SOAPException {
		for (IVariable var : sessionError.values()) {
			if (var.getValue() != null && !var.getValue().equals("Error in process")) {
				String tmp = var.getName().substring(0, var.getName().lastIndexOf('/'));
				String tmp2 = var.getName().substring(var.getName().lastIndexOf('/') + 1);
				SOAPElement action = group.get(tmp);
				if (action == null) {
					action = elt.addChildElement("action");
					group.put(tmp, action);
					action.setAttribute("path", tmp);
				}
				SOAPElement currentVar = action.addChildElement("error");
				currentVar.setAttribute("name", tmp2);
				currentVar.setAttribute("value", var.getValue());
			}
		}
	}

	/**
	 * Null until the request is parsed; after initSession it holds the new session's id.
	 */
	public String getSessionId() {
		return sessionId;
	}	

}
