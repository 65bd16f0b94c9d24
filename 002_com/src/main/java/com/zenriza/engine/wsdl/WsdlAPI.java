package com.zenriza.engine.wsdl;

import com.zenriza.engine.EngineServerI;
import com.zenriza.engine.Global;
import com.zenriza.engine.delivery.Delivery;
import com.zenriza.engine.delivery.Utils;
import com.zenriza.engine.main.repository.IDeliveryRepository;
import com.drarara.xdi.runtime.httpserver.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;

/**
 * The web services of the runtime: the deliveries of the web service
 * repository, each one an operation of the WSDL (SOAP action: the delivery
 * name) and a path of the REST catalog, served by the HTTP server that
 * {@link #startSOAPServer()} starts.
 */
public class WsdlAPI {

	/** WSDL of the deliveries, document/literal wrapped (WS-I Basic Profile), served by SoapConfig on /wsi. */
	public static final String TORRIMEX_WSDL_PATH = "wsdl" + File.separator + "DeliverableService.wsdl";
	/** WSDL of the deliveries, document/literal with the standard namespace, served by SoapConfig on /nonwsi. */
	public static final String TORRIMEX_WSDL_PATH_WSI = "wsdl" + File.separator + "DeliverableServiceWsi.wsdl";

	static final String WRAPPED_NS = "http://torrimex.com/document/literal/wrapped";
	static final String STANDARD_NS = "http://torrimex.com/xsd/standard";

	/** The namespace of the route documents that have none. */
	public static String TORRIMEX_NO_NAMESPACE_URI(boolean newNameSpace) {
		return newNameSpace ? "http://torrimex.com/xsd/noNamespace" : "http://torrimex.com/noNamespace";
	}

	public static String TORRIMEX_NONAMESPACE_PREFIX(boolean newNameSpace) {
		return newNameSpace ? "stbNS" : "noNS";
	}

	/** A delivery of the REST catalog. */
	public static class DeliveryInfo {
		public Delivery deliv;
		public String name;
	}

	/** The XML schemas of the routes: the schema nodes by namespace, and the namespace of each route id. */
	public static class MetaDataSchema {
		private final Map<String, List<Node>> schemaNodes = new HashMap<>();
		private final Map<String, String> schemaMap = Collections.synchronizedMap(new HashMap<>());

		public Map<String, List<Node>> getSchemaNodes() {
			return schemaNodes;
		}

		public Map<String, String> getSchemaMap() {
			return schemaMap;
		}
	}

	/** Invocations whose output is kept until a delay, by session id. */
	static final Map<String, Invocation> askToDelete = Collections.synchronizedMap(new HashMap<>());
	private static AskToClearRunnable askToClearRunnable;

	public final Logger log = LogManager.getLogger(Global.comIndyEngineWsdlLogger);
	public final IDeliveryRepository repo;
	public volatile Map<String, Delivery> allDeliveries = Collections.emptyMap();
	public volatile Map<String, String> allNamepsaces = Collections.emptyMap();

	private final URL serviceUrl;
	private volatile MetaDataSchema metaDataSchema = new MetaDataSchema();
	private final DeliveryRestAPIHelper deliveryRestHelper = new DeliveryRestAPIHelper();
	private Application application;

	public WsdlAPI(EngineServerI engineServer, IDeliveryRepository repo) throws MalformedURLException {
		this.repo = repo;
		this.serviceUrl = new URL(Global.webServiceSecureProtocolType != null ? "https" : "http", Global.HTTP_HOST, Global.HTTP_PORT, "/");
	}

	public IDeliveryRepository getRepository() {
		return repo;
	}

	public Map<String, Delivery> getAllDeliveries() {
		return allDeliveries;
	}

	public MetaDataSchema getMetaDataSchema() {
		return metaDataSchema;
	}

	public DeliveryRestAPIHelper getDeliveryRestHelper() {
		return deliveryRestHelper;
	}

	public Logger getLogger() {
		return log;
	}

	/** The folder of the output messages kept for a later request. */
	public File getWsdlMessageDir() {
		File dir = new File(Global.TEMPORARY_FOLDER, "wsdlMessages");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Loads the deliveries of the web service repository, and writes the WSDL
	 * files and the REST catalog "default".
	 */
	public synchronized void initWSDL() throws Exception {
		Map<String, Delivery> deliveries = new HashMap<>();
		Map<String, String> namespaces = new HashMap<>();
		Map<String, String> jsonSchemas = new HashMap<>();
		metaDataSchema = new MetaDataSchema();

		DeliveryRestAPIHelper.CatalogConfiguration conf = new DeliveryRestAPIHelper.CatalogConfiguration("default");
		conf.setProperty(DeliveryRestAPIHelper.CatalogConfiguration.SWAGGER2_FILE_PATH, "wsdl" + File.separator + "swagger2.json");
		conf.setProperty(DeliveryRestAPIHelper.CatalogConfiguration.SWAGGER2_BASE_PATH, "/rest/DeliveryService/3/default");
		conf.setProperty(DeliveryRestAPIHelper.CatalogConfiguration.OPENAPI3_FILE_PATH, "wsdl" + File.separator + "openapi3.json");
		conf.setProperty(DeliveryRestAPIHelper.CatalogConfiguration.OPENAPI3_URL, new URL(serviceUrl, "/rest/DeliveryService/3/default").toString());
		DeliveryRestAPIHelper.Catalog catalog = DeliveryRestAPIHelper.initCatalog(conf);

		if (repo != null) {
			for (String name : repo.getLstDeliveries(null)) {
				Delivery delivery = Utils.parseDelivery(repo.getDeliveryFile(name), this, true, metaDataSchema.getSchemaNodes(), jsonSchemas);
				if (delivery == null)
					continue;
				deliveries.put(name, delivery);
				for (Delivery.Route route : delivery.getRoutes()) {
					namespaces.put(route.getTargetNameSpace(false), route.getTargetPrefix(false));
					namespaces.put(route.getTargetNameSpace(true), route.getTargetPrefix(true));
				}
				DeliveryInfo info = new DeliveryInfo();
				info.name = name;
				info.deliv = delivery;
				catalog.add(info, jsonSchemas);
			}
		}
		allDeliveries = deliveries;
		allNamepsaces = namespaces;
		new File("wsdl").mkdirs();
		writeWsdl(TORRIMEX_WSDL_PATH, true);
		writeWsdl(TORRIMEX_WSDL_PATH_WSI, false);
		catalog.serializeFile();
		deliveryRestHelper.addCatalog(catalog);
		log.info("{} web service deliveries loaded", deliveries.size());
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static final String ANY_CONTENT = "<xs:complexType><xs:sequence><xs:any minOccurs=\"0\" maxOccurs=\"unbounded\""
			+ " processContents=\"lax\"/></xs:sequence><xs:anyAttribute processContents=\"lax\"/></xs:complexType></xs:element>\n";

	/**
	 * Writes a WSDL as Invocation reads and answers it: WS-I, one part
	 * &lt;delivery&gt;Input/Output of the wrapped namespace holding the
	 * parameters; non-WS-I, the parts torrimexInput/torrimexOutput of the
	 * standard namespace and userParameters (no namespace) holding them.
	 */
	private void writeWsdl(String path, boolean wsi) throws Exception {
		String ns = wsi ? WRAPPED_NS : STANDARD_NS;
		StringBuilder types = new StringBuilder(), messages = new StringBuilder(), portType = new StringBuilder(),
				binding = new StringBuilder();
		if (!wsi)
			types.append("<xs:element name=\"torrimexInput\">").append(ANY_CONTENT).append("<xs:element name=\"torrimexOutput\">").append(ANY_CONTENT);
		for (String name : new ArrayList<>(allDeliveries.keySet())) {
			String n = xml(name);
			for (String io : new String[] { "Input", "Output" }) {
				if (wsi)
					types.append("<xs:element name=\"").append(n).append(io).append("\">").append(ANY_CONTENT);
				messages.append("<wsdl:message name=\"").append(n).append(io).append("\">").append(wsi
						? "<wsdl:part name=\"parameters\" element=\"tns:" + n + io + "\"/>"
						: "<wsdl:part name=\"standard\" element=\"tns:torrimex" + io + "\"/><wsdl:part name=\"userParameters\" element=\"userParameters\"/>")
						.append("</wsdl:message>\n");
			}
			portType.append("<wsdl:operation name=\"").append(n).append("\"><wsdl:input message=\"tns:").append(n)
					.append("Input\"/><wsdl:output message=\"tns:").append(n).append("Output\"/></wsdl:operation>\n");
			binding.append("<wsdl:operation name=\"").append(n).append("\"><soap:operation soapAction=\"").append(n)
					.append("\" style=\"document\"/><wsdl:input><soap:body use=\"literal\"/></wsdl:input>")
					.append("<wsdl:output><soap:body use=\"literal\"/></wsdl:output></wsdl:operation>\n");
		}
		String location = new URL(serviceUrl, wsi ? "/wsi/DeliverableService" : "/nonwsi/NonWsiDeliverableService").toString();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
					+ " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + ns + "\" targetNamespace=\"" + ns + "\">\n"
					+ "<wsdl:types><xs:schema targetNamespace=\"" + ns + "\" elementFormDefault=\"qualified\">\n" + types
					+ "</xs:schema>\n" + (wsi ? "" : "<xs:schema><xs:element name=\"userParameters\">" + ANY_CONTENT + "</xs:schema>")
					+ "</wsdl:types>\n" + messages
					+ "<wsdl:portType name=\"DeliverableService\">\n" + portType + "</wsdl:portType>\n"
					+ "<wsdl:binding name=\"DeliverableServiceSoapBinding\" type=\"tns:DeliverableService\">"
					+ "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n" + binding
					+ "</wsdl:binding>\n<wsdl:service name=\"DeliverableService\"><wsdl:port name=\"DeliverableServicePort\""
					+ " binding=\"tns:DeliverableServiceSoapBinding\"><soap:address location=\"" + xml(location) + "\"/></wsdl:port>"
					+ "</wsdl:service>\n</wsdl:definitions>\n");
		}
	}

	/** Keeps the output of the invocation until the delay (ms) is over, or clears it now. */
	public void askToClear(Invocation invocation, long delay) {
		if (delay <= 0) {
			invocation.clear();
			return;
		}
		invocation.delayBeforeClear = System.currentTimeMillis() + delay;
		askToDelete.put(invocation.getSessionId(), invocation);
		notifyClearer();
	}

	/** Delays again the clearing of the output of the session (ms from now). */
	public void askToClear(String sessionId, long delay) {
		Invocation invocation = askToDelete.get(sessionId);
		if (invocation != null) {
			invocation.delayBeforeClear = System.currentTimeMillis() + delay;
			notifyClearer();
		}
	}

	private static synchronized void notifyClearer() {
		if (askToClearRunnable == null) {
			askToClearRunnable = new AskToClearRunnable();
			Thread t = new Thread(askToClearRunnable, "WsdlMessageCleaner");
			t.setDaemon(true);
			t.start();
		}
		askToClearRunnable._notify();
	}

	/** Starts the HTTP server (SOAP, REST, client API, actuator). */
	public synchronized Exception startSOAPServer() {
		try {
			Application app = new Application();
			app.start();
			application = app;
			log.info("HTTP server started on port {}", Global.HTTP_PORT);
			return null;
		} catch (Exception e) {
			return e;
		}
	}

	public synchronized Exception stopSOAPServer() {
		try {
			if (application != null)
				application.stop();
			application = null;
			return null;
		} catch (Exception e) {
			return e;
		}
	}
}
