/*
 * Exposes deliveries over plain HTTP by wrapping each request in a SOAP 1.1 envelope, running it
 * through Invocation and returning one element of the SOAP response body. After the permission
 * check shared with DeliveryRestServlet2, the last path segment names the delivery. A GET turns
 * query parameters into child elements of a wrapper named after the delivery, while a POST copies
 * its XML body into the envelope Body. The envelope is built with StAX into an in-memory buffer,
 * parsed back into a SOAPMessage and invoked. Exceptions raised while serving become a 500 through
 * handleError.
 */
package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.wsdl.HttpSoapWrapper;
import com.zenriza.engine.wsdl.Invocation;
import com.zenriza.engine.wsdl.WsdlAPI;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeliveryRestServlet1 extends HttpServlet {

	private static final String SOAP11_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * Characters that make a delivery name invalid in isValidDeliveryName; because the name comes
	 * from the URL path, any one of these answers the request with 400.
	 */
	private static final char[] ILLEGAL_CHARACTERS = { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<',
			'>', '|', '\"', ':' };

	/**
	 * Set once in the constructor and passed to every Invocation built in service.
	 */
	private final transient WsdlAPI wsdlApi;

	// Handle the errors of the HTTP request
	private transient HttpErrorHandler errorHandler = new HttpErrorHandler();

	// Instantiation

	/**
	 * Construct the servlet.
	 * 
	 * @param wsdlApi
	 *            the WSDL API
	 */
	public DeliveryRestServlet1(WsdlAPI wsdlApi) {
		super();
		this.wsdlApi = wsdlApi;
	}

	// Listener methods

	/**
	 * Processes all HTTP requests.
	 * 
	 * @param req
	 *            The {@link HttpServletRequest}.
	 * @param resp
	 *            The {@link HttpServletResponse}.
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		try {

			// The whole envelope is written into this buffer first and only then parsed, because
			// the message factory reads a complete document from a stream.
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				// Permission is checked before the path or body is read, so a refused caller gets
				// 403 without any parsing.
				if (!DeliveryRestServlet2.checkExecutionPermission(req.getUserPrincipal())) {
					handleError(HttpStatus.FORBIDDEN.value(), "Execution grants required ", null, resp);
					return;
				}

				String uri = req.getPathInfo();
				// Only the text after the last slash is used: for path info /a/b/Orders the
				// delivery name is Orders.
				String deliveryName = uri.substring(uri.lastIndexOf("/") + 1);
				// A name holding any character from ILLEGAL_CHARACTERS answers 400 before an
				// envelope is built.
				if (!isValidDeliveryName(deliveryName)) {
					handleError(HttpStatus.BAD_REQUEST.value(), null, new IllegalArgumentException(), resp);
					return;
				}

				XMLEventFactory xef = XMLEventFactory.newFactory();
				XMLEventWriter writer = XMLOutputFactory.newFactory().createXMLEventWriter(baos, "UTF-8");
				writer.add(xef.createStartDocument());
				// The Envelope is opened with an empty Header and an open Body; the Body stays
				// open so the GET wrapper or the POST payload lands inside it, and it is closed
				// after the method branches.
				writer.add(xef.createStartElement("soapenv12345", SOAP11_NAMESPACE, "Envelope"));
				writer.add(xef.createNamespace("soapenv12345", SOAP11_NAMESPACE));
				writer.add(xef.createNamespace("wrap12345", "http://torrimex.com/document/literal/wrapped"));
				writer.add(xef.createStartElement("soapenv12345", SOAP11_NAMESPACE, "Header"));
				writer.add(xef.createEndElement("soapenv12345", SOAP11_NAMESPACE, "Header"));
				writer.add(xef.createStartElement("soapenv12345", SOAP11_NAMESPACE, "Body"));

				if (req.getMethod().equals(HttpMethod.GET.name())) {
					final Map<String, String> queryPair = HttpSoapWrapper.splitQuery(req.getQueryString());
					writer.add(xef.createStartElement("wrap12345", "http://torrimex.com/document/literal/wrapped",
							deliveryName + "Input"));
					// Each pair with a non-null value becomes an unqualified element, so ?id=5
					// yields an id element holding 5 inside the wrapper; pairs with a null value
					// emit nothing.
					for (Map.Entry<String, String> entry : queryPair.entrySet()) {
						String val = entry.getValue();
						if (val != null) {
							writer.add(xef.createStartElement(new QName(entry.getKey()), null, null));
							writer.add(xef.createCharacters(entry.getValue()));
							writer.add(xef.createEndElement(new QName(entry.getKey()), null));
						}
					}
					writer.add(xef.createEndElement("wrap12345", "http://torrimex.com/document/literal/wrapped",
							deliveryName + "Input"));

				} else if (req.getMethod().equals(HttpMethod.POST.name())) {

					String requestContentType = req.getHeader("Content-Type");
					// The header must contain text/xml and, once spaces and hyphens are removed
					// and it is lower-cased, charset=utf8: text/xml; charset=UTF-8 passes, while
					// plain text/xml or application/xml gets 415.
					if (requestContentType == null || !requestContentType.contains("text/xml")
							|| (requestContentType != null && !requestContentType.replace(" ", "").replace("-", "")
									.toLowerCase().contains("charset=utf8"))) {
						resp.sendError(HttpStatus.UNSUPPORTED_MEDIA_TYPE.value());
						return;
					}

				} else {
					// Methods other than GET and POST get 405, and the partly written buffer is
					// dropped.
					resp.sendError(HttpStatus.METHOD_NOT_ALLOWED.value());
					return;
				}

				MessageFactory messageFactory = MessageFactory.newInstance();
				if (req.getMethod().equals(HttpMethod.POST.name())) {
					XMLInputFactory factory = XMLInputFactory.newFactory();
					// External entities and DTD processing are switched off before the request
					// body is parsed.
					factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
					factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
					XMLEventReader reader = factory.createXMLEventReader(req.getInputStream());
					while (reader.hasNext()) {
						XMLEvent event = reader.nextEvent();
						// The body's own document start and end are skipped because its events are
						// nested inside the already open Body element.
						if (!event.isStartDocument() && !event.isEndDocument()) {
							writer.add(event);
						}
					}
				}
				writer.add(xef.createEndElement("soapenv12345", SOAP11_NAMESPACE, "Body"));
				writer.add(xef.createEndElement("soapenv12345", SOAP11_NAMESPACE, "Envelope"));
				writer.add(xef.createEndDocument());
				// Closing the writer flushes all events, so the buffer holds a complete envelope
				// before toByteArray is called.
				writer.close();

				MimeHeaders mh = new MimeHeaders();

				try (ByteArrayInputStream is = new ByteArrayInputStream(baos.toByteArray())) {
					resp.setHeader("Content-Type", "text/xml;charset=UTF-8");
					SOAPMessage message = messageFactory.createMessage(mh, is);
					// The delivery name travels with the message as its Soapaction header.
					message.getMimeHeaders().addHeader("Soapaction", deliveryName);

					Invocation invok = new Invocation(message, wsdlApi,
							req.getUserPrincipal() == null ? null : req.getUserPrincipal().getName(), req.getRemoteHost());
					invok.setWriteErrorToRoot(true);
					SOAPMessage response = invok.invoke();
					// Exactly one body child is written with 200; with more than one, only the
					// first child is written, with 500; an empty body writes no content.
					NodeList nl = response.getSOAPBody().getChildNodes();
					if (nl.getLength() == 1) {
						Node node = nl.item(0);
						resp.setStatus(HttpStatus.OK.value());
						writeNode(node, resp.getOutputStream());
					} else if (nl.getLength() > 1) {
						Node node = nl.item(0);
						resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
						writeNode(node, resp.getOutputStream());
					}
				}
			}
		} catch (Exception ex) {
			// Any exception from building, parsing or invoking ends here and is reported as 500.
			handleError(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Soap Delivery invocation failed", ex, resp);
		}
	}

	/**
	 * Compares every character of the name with each entry of ILLEGAL_CHARACTERS and returns false
	 * at the first match; for example Orders is accepted and a:b is rejected.
	 */
	static boolean isValidDeliveryName(String deliveryName) {

		final char[] delChars = deliveryName.toCharArray();
		for (int i = 0; i < delChars.length; i++) {
			for (int j = 0; j < ILLEGAL_CHARACTERS.length; j++)
				if (delChars[i] == ILLEGAL_CHARACTERS[j])
					return false;
		}
		return true;
	}

	/**
	 * Write the {@link Node} to the {@link OutputStream}
	 * 
	 * @param node
	 *            The {@link Node} response.
	 * @param os
	 *            The {@link OutputStream} to write to.
	 * @throws TransformerException
	 * @throws TransformerFactoryConfigurationError
	 * @throws IOException
	 */
	void writeNode(Node node, OutputStream os)
			throws TransformerException, TransformerFactoryConfigurationError, IOException {

		// Serializes the node with an identity transform from Saxon's factory, writing UTF-8
		// characters; closing the writer also closes the given stream, so nothing more can be
		// written to it after this call.
		final DOMSource xmlSource = new DOMSource(node);
		try (OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
			final Result outputTarget = new StreamResult(osw);
			TransformerFactory factory = TransformerFactory.newInstance(TransformerFactoryImpl.class.getName(), null);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			factory.newTransformer().transform(xmlSource, outputTarget);
		}
	}

	/**
	 * Handle log and send error.
	 * 
	 * @param httpErrorCode
	 *            HTTP error code.
	 * @param message
	 *            Message associated to the error.
	 * @param t
	 *            the exception
	 * @param resp
	 *            {@link HttpServletResponse} associated to the error
	 *            handling.
	 */
	protected void handleError(int httpErrorCode, final String message, final Exception t,
			final HttpServletResponse resp) {
		// Consumer cannot throw checked exceptions, so an IOException from sendError is rethrown
		// wrapped in a RuntimeException.
		final Consumer<String> errorConsumer = errorMessage -> {
			try {
				resp.sendError(httpErrorCode, errorMessage);
			} catch (IOException exception) {
				throw new RuntimeException(exception);
			}
		};
		// HttpErrorHandler receives the message and exception and calls the consumer with the text
		// to send; the status code chosen by the caller is captured by the lambda.
		errorHandler.handleError(message, t, errorConsumer);
	}
}
