/*
 * Reads delivery XML descriptors into Delivery objects and caches them by file path, so an
 * unchanged file is not parsed again. The file-based parseDelivery checks the cache and the file's
 * modification time, then hands a stream to the stream-based parseDelivery. That method streams
 * the XML through a SAX handler that fills the Delivery and stops once the needed header part has
 * been read. Along the way it can fill the shared swagger map, the WSDL schema map and the schema
 * node lists. Two static maps hold the shared state: the path-to-delivery cache and the
 * process-id-to-paths index. deliveryToMap and checkSum are standalone helpers that flatten a
 * Delivery and hash text.
 */
package com.zenriza.engine.delivery;

import com.zenriza.engine.manager.Action;
import com.zenriza.engine.wsdl.EmptyContentHandler;
import com.zenriza.engine.wsdl.WsdlAPI;
import com.zenriza.runtime.wsdl.HttpRestDeliveryProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Utils {

	private Utils() {
	}

	private static final Logger LOGGER = LogManager.getLogger(Utils.class);

	/**
	 * Uses the schema nodes of the WsdlAPI's metadata schema when one is given, and passes no
	 * swagger map, so JSON metadata is neither hashed nor stored.
	 */
	public static Delivery parseDelivery(File deliv, final WsdlAPI wsdlAPI, boolean force) throws Exception {
		return parseDelivery(deliv, wsdlAPI, force, (wsdlAPI == null) ? null : wsdlAPI.getMetaDataSchema().getSchemaNodes(), null);
	}

	/**
	 * Returns the cached Delivery when force is false and the file's lastModified equals the
	 * timestamp stored at the last parse. Otherwise it parses the file again, replaces the cache
	 * entry and re-indexes the path under the new process id. A missing file yields null.
	 */
	public static Delivery parseDelivery(File deliv, final WsdlAPI wsdlAPI, boolean force, final Map<String, List<Node>> schemaNodes, final Map<String, String> swaggers)
			throws Exception {
		if (deliv.exists()) {
			Delivery d = deliveriesRegistry.get(deliv.getPath());
			// The timestamps must match exactly; a file rewritten within the same timestamp
			// resolution is treated as unchanged.
			if (!force && d != null && d.getLastAccess() == deliv.lastModified()) {
				// cached delivery is still up to date
				return d;
			} else {
				Delivery currentDelivery = new Delivery();
				currentDelivery.setLastAccess(deliv.lastModified());
				// Drops the extension, so "orders.deliv" becomes "orders". A name with no dot
				// makes lastIndexOf return -1, and substring then throws
				// StringIndexOutOfBoundsException.
				String name = deliv.getName().substring(0, deliv.getName().lastIndexOf('.'));
				currentDelivery.setName(name);

				// The stream is closed by the stream-based parseDelivery in its finally block, so
				// it is not closed here.
				InputStream is = new FileInputStream(deliv);
				currentDelivery = parseDelivery(is, wsdlAPI, schemaNodes, swaggers, currentDelivery);
				deliveriesRegistry.put(deliv.getPath(), currentDelivery);

				// Unlinks the path from the previous parse's process id before linking it to the
				// new one, so a delivery whose processId changed is listed only under its current
				// id.
				if (d != null && d.getProcId() != null) {
					Set<String> list = procToDeliveries.get(d.getProcId());
					if (list != null) {
						list.remove(deliv.getPath());
					}
				}
				if (currentDelivery.getProcId() != null) {
					Set<String> list = procToDeliveries.get(currentDelivery.getProcId());
					if (list == null) {
						list = new HashSet<>();
						procToDeliveries.put(currentDelivery.getProcId(), list);
					}
					list.add(deliv.getPath());
				}
				return currentDelivery;
			}
		} else {
			// A deleted file drops its cache entry, and callers receive null.
			deliveriesRegistry.remove(deliv.getPath());
			return null;
		}
	}

	/**
	 * Parsing stops early by throwing a SAXException from the handler. It stops either when a
	 * process element is reached, or when an altId element arrives after a process id is already
	 * known. Whatever was collected up to that point is returned in currentDelivery. The method
	 * returns null only when the stream is null.
	 */
	public static Delivery parseDelivery(final InputStream is, final WsdlAPI wsdlAPI, final Map<String, List<Node>> schemaNodes, final Map<String, String> swaggers,
			final Delivery currentDelivery) throws Exception {
		Delivery delivery = null;
		if (is != null) {
			// The context class loader is swapped so that the SAXParserFactory lookup resolves
			// through this class's loader. The finally block restores it even if parsing fails.
			final ClassLoader ccl = Thread.currentThread().getContextClassLoader();
			try {
				// use this class's loader to parse delivery
				Thread.currentThread().setContextClassLoader(Utils.class.getClassLoader());
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				// External general and parameter entities, external DTD loading and validation are
				// all switched off on the factory before any parser is built.
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				parserFactory.setFeature("http://xml.org/sax/features/validation", false);
				// Namespace awareness makes the parser fill localName, and the element path used
				// by the handler is built from localName.
				parserFactory.setNamespaceAware(true);
				SAXParser parser = parserFactory.newSAXParser();
				XMLReader saxReader = parser.getXMLReader();
				ContentHandler sch = new EmptyContentHandler() {
					// The element path grows by "/" plus the local name on each start tag and
					// loses its last segment on each end tag. For example, opening delivery then
					// connection gives "/delivery/connection", and closing connection returns it
					// to "/delivery".
					String path = "";
					// Collects character data. It is reset to an empty string only when a flagged
					// metaData element starts, so it holds that element's full content when the
					// element ends.
					String text = null;
					Delivery.Route currentRoute;
					Delivery.Connection currentConnection;
					private Delivery.AltId currentAltId;

					@Override
					public void endElement(final String uri, final String localName, final String qName) throws SAXException {
						if (path.equals("/delivery/connection")) {
							currentDelivery.getConnection().add(this.currentConnection);
							this.currentConnection = null;
						} else if (path.equals("/delivery/metaData")) {
							// JSON metadata is hashed and stored in the swagger map under its
							// checksum, only when the text is not empty and a swagger map was
							// supplied.
							if (currentRoute != null && currentRoute.getType().equals("json")) {
								if (!this.text.isEmpty() && swaggers != null) {
									try {
										this.currentRoute.setCheckSum(Utils.checkSum(this.text));
									} catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {
										LOGGER.warn("unexpected", e1);
									}
									swaggers.put(currentRoute.getCheckSum(), this.text);
								}
							} else if ((currentRoute != null) && currentRoute.getType().equals("xsd")) {
								// An XSD route is parsed only if the schema map has no entry for
								// its id yet, so a second delivery with the same route id does not
								// register its schema again.
								if ((wsdlAPI != null) && !wsdlAPI.getMetaDataSchema().getSchemaMap().containsKey(currentRoute.getId())) {
									DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
									try {
										factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
										factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
										DocumentBuilder builder = factory.newDocumentBuilder();
										InputSource is = new InputSource(new StringReader(text));
										Document d = builder.parse(is);

										// Walks the Document's direct children and keeps only
										// element nodes, which skips comments and processing
										// instructions before the root element.
										for (int i = 0; d.getChildNodes().getLength() > i; i++) {
											Node n = d.getChildNodes().item(i);
											if (n.getNodeType() != Node.ELEMENT_NODE) {
												continue;
											}

											// DOM getAttribute returns an empty string for a
											// missing attribute, so the isEmpty test is the one
											// that fills in the default namespace.
											if (((Element) n).getAttribute("targetNamespace") == null || ((Element) n).getAttribute("targetNamespace").isEmpty()) {
												((Element) n).setAttribute("targetNamespace", "http://torrimex.com/noNamespace");
											}

											Node targetnamespace = n.getAttributes().getNamedItem("targetNamespace");
											if (targetnamespace != null) {
												wsdlAPI.getMetaDataSchema().getSchemaMap().put(currentRoute.getId(), targetnamespace.getNodeValue());
											}

											// Each root element is appended to the node list for
											// its target namespace. The list is created on first
											// use, so schemas that share a namespace end up in one
											// list.
											String nameSpace = ((Element) n).getAttribute("targetNamespace");
											if (schemaNodes != null) {
												if (!schemaNodes.isEmpty() && schemaNodes.containsKey(nameSpace)) {
													List<Node> nodes = schemaNodes.get(nameSpace);
													nodes.add(n);
												} else {
													List<Node> nodes = new ArrayList<>();
													nodes.add(n);
													schemaNodes.put(nameSpace, nodes);
												}
											}
										}
									} catch (ParserConfigurationException | IOException e) {
										LOGGER.warn("unexpected", e);
									}
								}
							}
							// The route is cleared for every metaData end, including routes that
							// are neither json nor xsd.
							currentRoute = null;
						} else if (path.equals("/delivery/altId")) {
							currentDelivery.getAltId().add(this.currentAltId);
							this.currentAltId = null;
						}

						// Strips the last segment: "/delivery/metaData" becomes "/delivery".
						path = path.substring(0, path.lastIndexOf("/"));
					}

					@Override
					public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
						path += "/" + localName;

						// Any failure while reading the root attributes is logged and skipped
						// rather than aborting the parse.
						if (path.equals("/delivery")) {
							try {

								if (attributes.getValue("externalized") != null) {
									currentDelivery.setExternalized(Boolean.valueOf(attributes.getValue("externalized")));
								}
								if (attributes.getValue("processId") != null) {
									currentDelivery.setProcId(attributes.getValue("processId"));
								}
								if (attributes.getValue("configurationCode") != null) {
									currentDelivery.setConfigurationCode(attributes.getValue("configurationCode"));
								}
								if (attributes.getValue("allowedScriptErrors") != null) {
									currentDelivery.setAllowedScriptErrors(attributes.getValue("allowedScriptErrors"));
								}
								if (attributes.getValue("allowedVariableErrors") != null) {
									currentDelivery.setAllowedVariableErrors(attributes.getValue("allowedVariableErrors"));
								}
								if (attributes.getValue("id") != null) {
									currentDelivery.setId(attributes.getValue("id"));
								}
								// userName is applied before buildUser, so buildUser wins when
								// both are present. The date and buildDate pair below follows the
								// same rule.
								if (attributes.getValue("userName") != null) {
									currentDelivery.setBuildUser(attributes.getValue("userName"));
								}
								if (attributes.getValue("buildUser") != null) {
									currentDelivery.setBuildUser(attributes.getValue("buildUser"));
								}
								if (attributes.getValue("date") != null) {
									currentDelivery.setBuildDate(attributes.getValue("date"));
								}
								if (attributes.getValue("buildDate") != null) {
									currentDelivery.setBuildDate(attributes.getValue("buildDate"));
								}
								if (attributes.getValue("exportDate") != null) {
									currentDelivery.setExportDate(attributes.getValue("exportDate"));
								}
								if (attributes.getValue("exportUser") != null) {
									currentDelivery.setExportUser(attributes.getValue("exportUser"));
								}
								if (attributes.getValue("packageId") != null) {
									currentDelivery.setPackageId(attributes.getValue("packageId"));
								}
								if (attributes.getValue("version") != null) {
									currentDelivery.setVersion(attributes.getValue("version"));
								}
								if (attributes.getValue("description") != null) {
									currentDelivery.setDescription(attributes.getValue("description"));
								}
								if (attributes.getValue("checksum") != null) {
									currentDelivery.setChecksum(attributes.getValue("checksum"));
								}
								if (attributes.getValue("checksumVersion") != null) {
									currentDelivery.setChecksumVersion(attributes.getValue("checksumVersion"));
								}

								String tmp;
								try {
									if (attributes.getValue("metaInf") != null) {
										tmp = attributes.getValue("metaInf");
										if (tmp != null) {
											// The metaInf attribute holds embedded markup that
											// Action.parseMetaInf turns into nodes. Each known
											// node name sets one delivery option, and unknown
											// names are ignored.
											NodeList nl = Action.parseMetaInf(tmp);
											if (nl != null && nl.getLength() > 0) {
												for (int k = 0; k < nl.getLength(); k++) {
													Node node = nl.item(k);
													if (node.getNodeName().equals("produceOutputIfError")) {
														String value = node.getTextContent();
														tmp = value;
														// Only the exact text "true" enables the option. Any
														// other value leaves the delivery's default
														// unchanged.
														if (tmp != null && tmp.equals("true")) {
															currentDelivery.setProduceOutputIfError(true);
														}
													} else if (node.getNodeName().equals("defaultXmlEncoding")) {
														String value = node.getTextContent();
														tmp = value;
														if (tmp != null && !tmp.isEmpty()) {
															currentDelivery.setDefaultXmlEncoding(tmp);
														}
													} else if (node.getNodeName().equals("defaultWriteXmlDeclartion")) {
														String value = node.getTextContent();
														tmp = value;
														// Only the exact text "false" changes this setting.
														if (tmp != null && tmp.equals("false")) {
															currentDelivery.setdefaultriteXmlDeclation(false);
														}
													} else if (node.getNodeName().equals("httpRestWebServiceProperties")) {
														HttpRestDeliveryProperties hrdp = HttpRestDeliveryProperties.getHttpRestDeliveryProperties(node,
																currentDelivery.getName());
														currentDelivery.setHttpRestDeliveryProperties(hrdp);
													} else if (node.getNodeName().equals("keepInputMessage")) {
														String value = node.getTextContent();
														tmp = value;
														if (tmp != null && !tmp.isEmpty()) {
															currentDelivery.setKeepInputMessage(tmp);
														}
													} else if (node.getNodeName().equals("keepOutputMessage")) {
														String value = node.getTextContent();
														tmp = value;
														if (tmp != null && !tmp.isEmpty()) {
															currentDelivery.setKeepOutputMessage(tmp);
														}
													} else if (node.getNodeName().equals("keepFaultMessage")) {
														String value = node.getTextContent();
														tmp = value;
														if (tmp != null && !tmp.isEmpty()) {
															currentDelivery.setKeepFaultMessage(tmp);
														}
													}
												}
											}
										}
									}
								} catch (Exception e1) {
									LOGGER.warn("unexpected", e1);
								}
							} catch (Exception e) {
								LOGGER.warn("unexpected", e);

							}
						}
						// A transaction or connection parameter is recorded on the connection
						// opened by the enclosing connection element. Outside one,
						// currentConnection is null.
						if (path.equals("/delivery/connection/transaction")) {
							this.currentConnection.getTransaction().add(attributes.getValue("name"));
						} else if (path.equals("/delivery/connection/parameter")) {
							// Any exception while storing a connection parameter is swallowed, so
							// that parameter is simply not recorded.
							try {
								this.currentConnection.getConnectionParam().put(attributes.getValue("name"), attributes.getValue("value"));
							} catch (Exception e) {
							}
						} else if (path.equals("/delivery/connection")) {
							currentConnection = currentDelivery.new Connection();
							currentConnection.setName(attributes.getValue("name"));
							currentConnection.setType(attributes.getValue("type"));
						} else if (path.equals("/delivery/parameter") || path.equals("/delivery/metaData")) {
							// Each flag is true only for the exact string "true". An element with
							// none of the three flags set is skipped entirely, and its metaData
							// end then finds no route.
							boolean input = attributes.getValue("input") != null && attributes.getValue("input").equals("true");
							boolean output = attributes.getValue("output") != null && attributes.getValue("output").equals("true");
							boolean fault = attributes.getValue("fault") != null && attributes.getValue("fault").equals("true");
							if (input || output || fault) {
								if (path.equals("/delivery/parameter")) {
									Delivery.Parameter param = currentDelivery.new Parameter();
									param.setName(attributes.getValue("vName"));
									param.setType(attributes.getValue("type"));
									param.setInput(input);
									param.setOutput(output);
									param.setFault(fault);
									param.setDefaultValue(attributes.getValue("value"));
									// Parameters are keyed by vName, so a later parameter with the
									// same name replaces the earlier one.
									currentDelivery.getParameters().put(param.getName(), param);
								} else if (path.equals("/delivery/metaData")) {
									// Starts fresh text collection for this metaData body, which
									// endElement later hashes or parses.
									this.text = "";

									this.currentRoute = currentDelivery.new Route();
									this.currentRoute.setResource(attributes.getValue("resource"));
									this.currentRoute.setElementName(attributes.getValue("name"));
									this.currentRoute.setId(attributes.getValue("id"));
									this.currentRoute.setType(attributes.getValue("type"));
									this.currentRoute.setInternetMediaType(attributes.getValue("internetMediaType"));
									this.currentRoute.setInput(input);
									this.currentRoute.setOutput(output);
									this.currentRoute.setFault(fault);
									// Routes are registered under their name attribute as soon as
									// the start tag is read, before the body text has been
									// collected.
									currentDelivery.setRoute(this.currentRoute.getElementName(), this.currentRoute);
								}
							}
						} else if (path.equals("/delivery/altId")) {
							// AltId
							if (currentDelivery.getProcId() != null && !currentDelivery.getProcId().isEmpty()) {
								throw new SAXException("StopByUser"); //$NON-NLS-1$
							}
							this.currentAltId = currentDelivery.createAltId();
							this.currentAltId.setOrigin(attributes.getValue("origin"));
							this.currentAltId.setValue(attributes.getValue("value"));
							// A compilation-origin altId supplies the process id through the
							// AltId's own getId.
							if (currentAltId.getOrigin().equals("compilation")) {
								currentDelivery.setProcId(this.currentAltId.getId());
							}
						} else if (path.equals("/delivery/process")) {
							// the parsing of delivery stops here
							// because we start read process element
							// we no longer need to read
							throw new SAXException(Messages.getString("Utils.0"));
						}

					}

					@Override
					public void characters(final char[] ch, final int start, final int end) throws SAXException {
						this.text += new String(ch, start, end);
					}
				};
				saxReader.setContentHandler(sch);
				try {
					saxReader.parse(new InputSource(is));
				} catch (SAXException e) {
					// Only a SAXException whose message is null or "StopByUser" is treated as a
					// deliberate stop. Every other parse error is rethrown to the caller.
					if (e.getMessage() == null || e.getMessage().equals("StopByUser")) {

					} else {
						throw e;
					}
				}
			} finally {
				// set back current class loader
				Thread.currentThread().setContextClassLoader(ccl);
				// The input stream is closed here in every case, including after an early stop or
				// a rethrown error.
				if (is != null) {
					is.close();
				}
			}
			delivery = currentDelivery;
		}
		return delivery;
	}

	/**
	 * Cache of parsed deliveries keyed by file path, wrapped as a synchronized map.
	 */
	static Map<String, Delivery> deliveriesRegistry = Collections.synchronizedMap(new HashMap<String, Delivery>());
	/**
	 * Index from process id to the set of delivery file paths that declare it, maintained by the
	 * file-based parseDelivery.
	 */
	static Map<String, Set<String>> procToDeliveries = new HashMap<>();

	/**
	 * Flattens a Delivery into nested maps of strings and objects. Both userName and buildUser
	 * carry the build user, and both date and buildDate carry the build date, so either set of key
	 * names can be read.
	 */
	public static Map<String, Object> deliveryToMap(Delivery delivery) {

		Map<String, Object> mapReturn = new HashMap<>();
		Map<String, Delivery.Parameter> mapParam = delivery.getParameters();
		List<Delivery.Connection> listConnection = delivery.getConnection();

		Map<String, Map<String, String>> mapParam2 = new HashMap<>();

		mapReturn.put("externalized", delivery.isExternalized());
		mapReturn.put("idDeliv", delivery.getId());
		mapReturn.put("idProc", delivery.getProcId());
		mapReturn.put("userName", delivery.getBuildUser());
		mapReturn.put("buildUser", delivery.getBuildUser());
		mapReturn.put("date", delivery.getBuildDate());
		mapReturn.put("buildDate", delivery.getBuildDate());
		mapReturn.put("exportDate", delivery.getExportDate());
		mapReturn.put("exportUser", delivery.getExportUser());
		mapReturn.put("packageId", delivery.getPackageId());
		mapReturn.put("configurationCode", delivery.getConfigurationCode());
		mapReturn.put("deliveryName", delivery.getName());
		mapReturn.put("version", delivery.getVersion());
		mapReturn.put("description", delivery.getDescription());
		mapReturn.put("lastModifiedDate", delivery.getLastAccess());
		mapReturn.put("checksum", delivery.getChecksum());
		mapReturn.put("checksumVersion", delivery.getChecksumVersion());

		// Each parameter becomes a map of strings keyed by parameter name, with boolean flags
		// stored as the text "true" or "false".
		for (Map.Entry<String, Delivery.Parameter> entry : mapParam.entrySet()) {
			Map<String, String> mapDetail = new HashMap<>();

			Delivery.Parameter param = entry.getValue();

			mapDetail.put("value", param.getDefaultValue());
			mapDetail.put("name", param.getName());
			mapDetail.put("type", param.getType());
			mapDetail.put("is_fault", String.valueOf(param.isFault()));
			mapDetail.put("is_output", String.valueOf(param.isOutput()));
			mapDetail.put("is_input", String.valueOf(param.isInput()));
			String paramName = entry.getKey();
			mapParam2.put(paramName, mapDetail);
		}
		Map<String, Object> mapParam3 = new HashMap<>();

		// Connections are keyed by name, so two connections with the same name leave only the last
		// one in the result.
		for (Delivery.Connection connection : listConnection) {
			Map<String, String> paramConnection = connection.getConnectionParam();
			List<String> transaction = connection.getTransaction();
			String name = connection.getName();
			String type = connection.getType();

			Map<String, Object> mapDetail = new HashMap<>();
			mapDetail.put("transaction", transaction);
			mapDetail.put("parameter", paramConnection);
			mapDetail.put("type", type);
			mapParam3.put(name, mapDetail);

		}

		mapReturn.put("parameters", mapParam2);
		mapReturn.put("connection", mapParam3);

		return mapReturn;
	}

	/**
	 * MD5 of the UTF-8 bytes, Base64-encoded. The 16-byte digest always encodes to 24 characters,
	 * the last two being "=" padding. This value is the key under which JSON metadata is stored in
	 * the swagger map.
	 */
	public static String checkSum(String raw) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] thedigest = md.digest(raw.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(thedigest);
	}

}
