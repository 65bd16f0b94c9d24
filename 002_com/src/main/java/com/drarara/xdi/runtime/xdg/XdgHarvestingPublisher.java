/*
 * Turns an engine delivery XML document into an xdg model using a bundled XSLT stylesheet, adds
 * source identifiers to it, and publishes it. Publishing writes a file to an output folder, posts
 * to an HTTP harvester endpoint, or both, depending on what the constructor configures. There are
 * two entry points, harvestFromDelivery and the engine handler from createSessionHandler, and the
 * handler also appends session status, dates and statistics. Both go through
 * extractXdgModelFromDelivery and then publishXdgModel. Uploads run on a shared pool of ten
 * threads, so publishing returns without waiting for the HTTP call. A delivery's metaInf can turn
 * harvesting off or override the initiative URN.
 */
package com.drarara.xdi.runtime.xdg;

import com.zenriza.engine.EngineServerI;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.MainEngineI.EngineHandler;
import com.zenriza.engine.manager.Action;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XdgHarvestingPublisher {

	/**
	 * Signals that harvesting is off. The constructor throws it when no output is configured, and
	 * getInitiativeUrn throws it when the delivery metaInf marks harvesting disabled; callers
	 * catch it and log only at debug level.
	 */
	public class DisabledException extends Exception {

		private static final long serialVersionUID = -8802430375248801128L;
		
	}

	private Logger logger = LogManager.getLogger(XdgHarvestingPublisher.class);

	private TransformerFactory transformationFactory;
	private DocumentBuilderFactory docBuilderFactory;
	private String xdgHarvesterURI;
	private String initiativeURN;
	private String authorizationToken;
	/**
	 * Shared by every upload task submitted in publishXdgModel, so at most ten uploads run at once
	 * and the rest wait in the queue.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(10);

	/**
	 * Built only in initEndpoint. sendToXDG is reached only when xdgHarvesterURI is set, and that
	 * happens in the same method.
	 */
	private HttpClient client;

	public XdgHarvestingPublisher(HarvestedConfiguration configuration) throws DisabledException {
		
		// The outputFolder field initializer (= null) runs before this constructor body, so the
		// assignment here is kept.
		String folderPath = configuration.getProperty("outputFolder");
		if(folderPath != null && !folderPath.isEmpty()) {
			this.outputFolder = new File(folderPath);
			this.outputFolder.mkdirs();
		} 
		// Missing harvestingPath or authorizationToken makes initEndpoint throw
		// IllegalArgumentException, and that escapes the constructor because the try block below
		// starts later.
		if (configuration.getProperty("apiEndpoint") != null) {
			initEndpoint(configuration);
		} 

		// With neither a folder nor an endpoint there is nowhere to publish, so the whole
		// publisher reports itself disabled.
		if (outputFolder == null && xdgHarvesterURI == null) {
			throw new DisabledException();
		}

		try {
			// Saxon is selected by class name. Setting external DTD and stylesheet access to an
			// empty string permits no protocol, so the stylesheet cannot pull in outside
			// resources.
			transformationFactory = TransformerFactory.newInstance(
					TransformerFactoryImpl.class.getName(), null);
			transformationFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD,
					"");
			transformationFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET,
					"");
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Turning off external general and parameter entities applies to every DocumentBuilder
			// from this factory: delivery parsing and the re-parse of the XSLT output.
			String FEATURE = null;
			FEATURE = "http://xml.org/sax/features/external-general-entities";
			docBuilderFactory.setFeature(FEATURE, false);
			FEATURE = "http://xml.org/sax/features/external-parameter-entities";
			docBuilderFactory.setFeature(FEATURE, false);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unexpected error", e);
		}
	}

	/**
	 * Joins apiEndpoint and harvestingPath with exactly one slash: endpoint base plus path harvest
	 * gives base/harvest, and base/ gives the same result.
	 */
	private void initEndpoint(HarvestedConfiguration configuration) {
		StringBuilder url = new StringBuilder();
		url.append(configuration.getProperty("apiEndpoint"));

		String harvestingPath = configuration.getProperty("harvestingPath");
		if (harvestingPath == null || harvestingPath.isEmpty()) {
			throw new IllegalArgumentException(
					String.format("Invalid configuration for metadataHarvester's property %s is missing", "harvestingPath"));
		}
		if (!url.toString().endsWith("/")) {
			url.append("/");
		}
		url.append(harvestingPath);

		try {
			// The field is assigned before URI.create validates it; a malformed value still aborts
			// construction through the rethrown exception.
			this.xdgHarvesterURI = url.toString();
			URI.create(this.xdgHarvesterURI);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(
					String.format("Invalid configuration for metadataHarvester's properties %s, %s -> %s",
							"apiEndpoint", "harvestingPath", url.toString()),
					e);
		}
		
		this.authorizationToken= configuration.getProperty("authorizationToken");
		if(this.authorizationToken == null || this.authorizationToken.isEmpty()) {
			throw new IllegalArgumentException(
					String.format("Invalid configuration for metadataHarvester's property %s is missing", "authorizationToken"));
		}
		// Optional default that can stay null. getInitiativeUrn falls back to it, and computeURI
		// uses it when a result carries no URN.
		this.initiativeURN= configuration.getProperty("defaultInitiativeUrn");
	
		// Redirect.NORMAL follows redirects except from HTTPS to HTTP.
		client = HttpClient .newBuilder()
				.followRedirects(HttpClient.Redirect.NORMAL)
				.build();
	}
	
	/**
	 * Calls the supplier once to obtain the stream to parse. A null result means the stylesheet
	 * produced no output, so nothing is published. Every failure is logged here and nothing is
	 * rethrown to the caller.
	 */
	public void harvestFromDelivery(String deliveryName, Supplier<InputStream> deliveryStreamProvider) {

		try {

			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document deliveryDocument = docBuilder.parse(deliveryStreamProvider.get());

			Result result = extractXdgModelFromDelivery(deliveryDocument);
			if (result != null) {
				this.publishXdgModel(result, deliveryName);
			} else {
				if(logger.isDebugEnabled()) {
					logger.debug("No metadata to harvest into delivery {}", deliveryName);
				}
			}
		} catch (XdgHarvestingPublisher.DisabledException e) {
			if(logger.isDebugEnabled()) {
				logger.debug("Skipped xdg extraction from deliv {} metainf ", deliveryName);
			}
		}catch(Exception ex) {
			logger.error("Failed to generate xdg harvester model", ex);
		}

	}

	/**
	 * Copies the stylesheet resource xdg.extract.xsl, resolved relative to this class's package,
	 * fully into memory and wraps the bytes as a new source. A fresh source is built on each call
	 * because a stream-backed source can be read only once.
	 */
	private SAXSource createXSL()throws IOException{
		ByteArrayOutputStream xslBytes = new ByteArrayOutputStream();

		try(InputStream is = new BufferedInputStream(XdgHarvestingPublisher.class.getResourceAsStream("xdg.extract.xsl"))) {
			byte[] buf = new byte[2048];
			int sz=-1;
			while( (sz=is.read(buf))!=-1) {
				xslBytes.write(buf, 0, sz);
			}
		}
		xslBytes.flush();
		xslBytes.close();
		
		return new SAXSource(new InputSource(new BufferedInputStream(new ByteArrayInputStream(xslBytes.toByteArray()))));
	}
	
	/**
	 * Carries the parsed model together with the identifiers later used for its attributes and for
	 * the upload query string.
	 */
	public static record Result(Document xdgModel, String deploymentInitiativeUrn,
			String xdiSourcePorcessId, String configurationCode) {
		
		
		/**
		 * SHA-1 of "processId:configurationCode" as 40 lowercase hex characters, so the same
		 * process and configuration always give the same id. OR-ing with 0x100 and keeping
		 * characters 1 to 3 pads each byte to two digits: 0x0A becomes "10a" and then "0a".
		 * getBytes uses the platform default charset.
		 */
		String createSourceId()throws NoSuchAlgorithmException{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			String toChecksum = xdiSourcePorcessId+":"+configurationCode;
		    byte[] bytes = digest.digest(toChecksum.getBytes());
		    
		    StringBuilder sb = new StringBuilder();
		    for (int i = 0; i < bytes.length; i++) {
		        sb.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1,3));
		    }
			return sb.toString();
		}
	}
	
	/**
	 * Compiles the stylesheet and runs it over the delivery, then re-parses the output into a DOM
	 * that callers can modify. Empty output returns null.
	 */
	private Result extractXdgModelFromDelivery(Document deliveryDoc)
			throws IOException,TransformerException, ParserConfigurationException, SAXException, DisabledException {
		
		DOMSource domSource = new DOMSource(deliveryDoc);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		StreamResult outputTarget = new StreamResult(bos);
		Transformer transformer = transformationFactory.newTransformer(createXSL());
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(domSource, outputTarget);

		if (bos.size() > 0) {
			// The document's first child must be an element that carries both processId and
			// configurationCode.
			String processId = deliveryDoc.getFirstChild().getAttributes().getNamedItem("processId").getNodeValue();
			String configurationCode = deliveryDoc.getFirstChild().getAttributes().getNamedItem("configurationCode").getNodeValue();
			
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			
			return new Result(docBuilder.parse(new ByteArrayInputStream(bos.toByteArray())),
					getInitiativeUrn(deliveryDoc), processId, configurationCode); 
		}
		return null;
	}

	/**
	 * Looks for a metaInf node with id xdgHarvestConfiguration. disabled=true stops harvesting,
	 * and otherwise its initiativeUrn wins over the configured default. getAttribute returns an
	 * empty string when the attribute is absent, so the contains check also filters that case.
	 */
	private String getInitiativeUrn(Document deliveryDoc) throws DisabledException {
		String metaInf = deliveryDoc.getDocumentElement().getAttribute("metaInf");
		if(metaInf != null && metaInf.contains("xdgHarvestConfiguration")) {
			try {
				NodeList nodes = Action.parseMetaInf(metaInf);
				for(int i=0;i<nodes.getLength();i++) {
					Node n = nodes.item(i);
					NamedNodeMap attributes = n.getAttributes();
					
					if(n.getNodeName().equals("metaInf") && "xdgHarvestConfiguration".equals(attributes.getNamedItem("id").getNodeValue())) {
						Node disabled = attributes.getNamedItem("disabled");
						if(disabled != null && Boolean.parseBoolean(disabled.getNodeValue())){
							throw new DisabledException();
						}
						String initiativeUrn = attributes.getNamedItem("initiativeUrn").getNodeValue();
						if(initiativeUrn!= null) {
							return initiativeUrn;
						}
					}
				}
			}catch(DisabledException e) {
				throw e;
			}catch(Exception e) {
				logger.warn("Failed to parse deliery metaInf", e);
			}
		}
		return initiativeURN;
	}

	/**
	 * Maps the engine's numeric session status to a label; any code not listed, for example 3,
	 * becomes OTHER.
	 */
	private String getStatusLabel(int status) {
		String s= null;
		switch (status) {
		case -4:
			s= "DEAD";
			break;
		case -2:
			s= "KILLED";
			break;
		case -1:
			s= "WITH_ERRORS";
			break;
		case 0:
			s= "NEVER_EXECUTED";
			break;
		case 1:
			s= "EXECUTED";
			break;
		case 2:
			s= "RUNNING";
			break;
		case 6:
			s= "PAUSED";
			break;
		case 9:
			s= "PREPARING";
			break;
		case 10:
			s= "PREPARED";
			break;
		default:
			s= "OTHER";
			break;
		}
		
		return s;
	}
	
	/**
	 * Uses the delivery held in memory by the running session, so no stream is parsed. The
	 * published file is named after the session ID.
	 */
	private void handleSession(MainEngineI sessionInstance) throws IOException, TransformerException,
			ParserConfigurationException, SAXException, DisabledException {

		// Created per call; a SimpleDateFormat instance is not thread-safe, and a local one is
		// never shared.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		Result res = extractXdgModelFromDelivery(sessionInstance.getMemoryDelivery().getDocument());
		if (res == null) {
			return;
		}
		
		Element session = res.xdgModel.createElement("session");
		session.setAttribute("sessionId", sessionInstance.getSessionID());
		session.setAttribute("status", getStatusLabel(sessionInstance.getSessionStatus()));
		session.setAttribute("beginDate", sdf.format(sessionInstance.getBeginDate()));
		session.setAttribute("endDate", sdf.format(sessionInstance.getEndDate()));
		session.setAttribute("launchMode", sessionInstance.getLaunchMode());
		session.setAttribute("user", sessionInstance.getLaunchUser());
	
		// The duration comes from the root session variable registered under the CORE_DURATION
		// name.
		Variable v = (Variable) sessionInstance.getLstRootSessionVariables().get(VariableType.CORE_DURATION.getName());
		session.appendChild(createStatistic("duration", v.getValue(), res.xdgModel));
		session.appendChild(createStatistic("errorNumber", Long.toString(sessionInstance.getLstSessionErrors().size()), res.xdgModel));
		session.appendChild(createStatistic("warningNumber", Long.toString(sessionInstance.getLstSessionWarnings().size()), res.xdgModel));
		
		
		// Attaches the session element to the model document's first child, which is expected to
		// be its root element.
		res.xdgModel.getFirstChild().appendChild(session);
		
		this.publishXdgModel(res, sessionInstance.getSessionID());
	}
	
	private Element createStatistic(String name, String value, Document doc) {
		Element stat = doc.createElement("statistic");
		stat.setAttribute("name", name);
		stat.setAttribute("value", value);
		return stat;
	}

	private File outputFolder = null;

	
	/**
	 * Serializes the model with an identity transformer. The file goes to the output folder, with
	 * ".xdg" added when missing ("s42" becomes "s42.xdg"); without a folder the bytes stay in
	 * memory for the upload. FileOutputStream overwrites an existing file of that name.
	 */
	private void publishXdgModel(Result result, String fileName) 
			throws IOException, TransformerException{
		
		
			Transformer transformer = transformationFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		
			// These references are set once and let the supplier lambda below capture the chosen
			// file or buffer.
			AtomicReference<OutputStream> output = new AtomicReference<>();
			AtomicReference<File> xdgFile = new AtomicReference<>();
			if (this.outputFolder != null) {
				if (!fileName.endsWith(".xdg")) {
					fileName = String.format("%s.xdg", fileName);
				}
	
				xdgFile.set(new File(outputFolder, fileName));
				output.set(new FileOutputStream(xdgFile.get()));
			}else {
				output.set(new ByteArrayOutputStream());
			}
			
			// Runs before serialization so both the file and the uploaded body carry the
			// identifier attributes.
			insertAttributesInXdgModel(result);
			
			DOMSource domSource = new DOMSource(result.xdgModel);
			// Closing here flushes the buffered bytes and closes the file before the supplier can
			// read them back; reading earlier could miss data still in the buffer.
			try (OutputStream out = new BufferedOutputStream(output.get())){
				StreamResult outputTarget = new StreamResult(out);
				transformer.transform(domSource, outputTarget);
			}
			
			// Each call opens a new stream on the file or wraps the buffer again. The IOException
			// is wrapped because a Supplier cannot throw checked exceptions.
			Supplier<InputStream> isProvider= ()-> {
				try {
					return xdgFile.get() == null?
							new ByteArrayInputStream(((ByteArrayOutputStream) output.get()).toByteArray()) :
							Files.newInputStream(xdgFile.get().toPath());
				}catch(IOException e) {
					throw new IllegalArgumentException(e);
				}
			};
			
			if(this.xdgHarvesterURI != null) {
				// Submitting to the pool lets this method return at once; the task's outcome is
				// not awaited.
				executorService.submit( () -> {
					this.sendToXDG(isProvider, this.computeURI(result));
				});
			}
	}

	/**
	 * Searches only the document's top-level nodes, by the exact qualified name xdg:model
	 * including its prefix.
	 */
	private void insertAttributesInXdgModel(Result result) throws IOException {
		NodeList childs = result.xdgModel.getChildNodes();
		Element xdgElement = null;
		for(int i=0 ; i<childs.getLength();i++) {
			Node n = childs.item(i);
			if(n.getNodeName().equals("xdg:model") && n instanceof Element) {
				xdgElement = (Element) n;
				break;
			}			
		}
		// No xdg:model element: nothing to annotate
		if (xdgElement == null) {
			return;
		}
		xdgElement.setAttribute("xdiProcessSourceId", result.xdiSourcePorcessId);
		xdgElement.setAttribute("xdiConfigurationCode", result.configurationCode);
		
		try {
			xdgElement.setAttribute("xdiSourceId", result.createSourceId());
		}catch(NoSuchAlgorithmException e) {
			throw new IOException("Failed to generate xdg export sourceId", e);
		}
	}


	

	
	/**
	 * Builds the harvester URI, for example base?initiativeUrn=urn%3Ax&xdiSourceId=<hex>, or
	 * base?xdiSourceId=<hex> when neither the result nor the configuration has a URN. The URN is
	 * URL-encoded in UTF-8.
	 */
	private URI computeURI(Result result) {
		StringBuilder uri = new StringBuilder(xdgHarvesterURI);
		boolean hasParam=false;
		if (result.deploymentInitiativeUrn != null && !result.deploymentInitiativeUrn.isEmpty()) {
			uri.append("?");
			uri.append("initiativeUrn=" + URLEncoder.encode(result.deploymentInitiativeUrn,StandardCharsets.UTF_8));
			hasParam=true;
		}else if (this.initiativeURN != null && !this.initiativeURN.isEmpty()) {
			uri.append("?");
			uri.append("initiativeUrn=" + URLEncoder.encode(this.initiativeURN,StandardCharsets.UTF_8));
			hasParam=true;
		}
		
		if(!hasParam) {
			uri.append("?");
		}else {
			uri.append("&");
		}

		try {
			uri.append("xdiSourceId="+URLEncoder.encode(result.createSourceId(),StandardCharsets.UTF_8));
		}catch(NoSuchAlgorithmException e) {
			logger.error("Failed to generate xdg harvester URI",e);
		}
		
		

		return URI.create(uri.toString());
	}


	/**
	 * Posts the model as application/xml with the bearer token. BodyPublishers.ofInputStream calls
	 * the supplier each time a body is needed, which is why a supplier is passed rather than a
	 * stream.
	 */
	protected void sendToXDG(Supplier<InputStream> is, URI uri) {
		
		HttpRequest request = HttpRequest.newBuilder(
				uri
			)
			.header("Authorization", "Bearer "+authorizationToken)
			.header("accept", "text/plain")
			.header("Content-Type", "application/xml")
			.header("X-Client-Version", EngineServerI.getEngineBrandingVersion())
			.header("X-Client-Name", "xDI Runtime")
			.POST(BodyPublishers.ofInputStream(is))
			.build();
		

		try {
			
			HttpResponse<String> resp = client.send(request, BodyHandlers.ofString());
			
			// A response outside the 2xx range is only logged. The body is passed as a method
			// reference, so it is formatted only if the error level is enabled.
			if (!HttpStatus.valueOf(resp.statusCode()).is2xxSuccessful()){
				logger.error("Failed to send xDG extraction: {}", resp::body);
			}
		}catch(InterruptedException e) {
			// Restores the interrupt flag so the pool thread still sees the interruption after
			// logging.
			Thread.currentThread().interrupt();
			logger.error("xDG extraction interrupted",e);
		}catch(IOException e) {
			logger.error("Failed to send xDG extraction",e);
		}
	}

	/**
	 * The returned handler does nothing before starting. In beforeStoping it runs handleSession,
	 * and every exception is logged there instead of reaching the engine.
	 */
	public EngineHandler createSessionHandler() {
		return new EngineHandler() {
			
			@Override
			public void beforeStarting(MainEngineI mainEngine) {
			}
			
			@Override
			public void beforeStoping(MainEngineI mainEngine) {
				try {
					handleSession(mainEngine);
				} catch(DisabledException e) {
				    if(logger.isDebugEnabled()) {
				        logger.debug("Skipped xdg extraction from deliv {} metainf ", mainEngine.getDeliveryName());
				    }
				}catch (Exception e) {
					logger.error("Failed to generate xdg harvester model from session {}", mainEngine.getSessionID(), e);
				}
			}
		};
	}
}
