/*
 * Builds one properties object per delivery in a single pass over the child elements of a DOM
 * node, dispatching on the element name. It then answers routing questions: testRequest matches
 * the split URL parts against the split template, and testMethod matches the HTTP verb. Setting
 * the path template also adds positional parameter replacements, next to those declared
 * explicitly, in element order. A later element of a single-valued kind overwrites an earlier one,
 * while the list kinds grow. The getters return the live lists themselves.
 */
package com.zenriza.runtime.wsdl;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The REST properties of a web service delivery, read from the
 * <code>httpRestWebServiceProperties</code> element of its metaInf:
 * <pre>
 * &lt;httpRestWebServiceProperties&gt;
 *   &lt;urlPathTemplate&gt;customers/{id}/orders&lt;/urlPathTemplate&gt;
 *   &lt;method&gt;GET&lt;/method&gt; &lt;tag&gt;customers&lt;/tag&gt;
 *   &lt;requestContentType&gt;application/json&lt;/requestContentType&gt;
 *   &lt;extractRequestInformation&gt;true&lt;/extractRequestInformation&gt;
 *   &lt;parameterReplacement name="p" position="1" value="default"/&gt;
 *   &lt;requestHeader headerName="X-Id" parameterName="p" value="default"/&gt;
 *   &lt;responseHeader headerName="X-Id" parameterName="p" value="default"/&gt;
 *   &lt;requestBody parameterName="p" charset="UTF-8" value="default"/&gt;
 *   &lt;responseBody parameterName="p" charset="UTF-8" value="default"/&gt;
 *   &lt;responseCode parameterName="p" value="200"/&gt;
 * &lt;/httpRestWebServiceProperties&gt;
 * </pre>
 * Each <code>{name}</code> segment of the path template maps the URL part at
 * its position (0-based, as the URL parts after the service root) to the
 * delivery parameter <code>name</code>.
 */
public class HttpRestDeliveryProperties {
	private static final Logger LOGGER = LogManager.getLogger(HttpRestDeliveryProperties.class);

	/** Maps a delivery parameter to a value, with a default value. */
	public static class Mapper {
		/**
		 * Both fields come from the element's attributes and are null when the attribute is
		 * absent.
		 */
		String parameterName;
		String value;

		public String getParameterName() {
			return parameterName;
		}

		public String getValue() {
			return value;
		}
	}

	public static class BodyMapper extends Mapper {
		String charset;

		public String getCharset() {
			return charset;
		}

		/**
		 * Encodes the default value in the charset, which body() sets to UTF-8 when no charset
		 * attribute is given; an unknown charset name throws UnsupportedEncodingException.
		 */
		public byte[] getValueBytes() throws UnsupportedEncodingException {
			return value.getBytes(charset);
		}
	}

	public static class RequestParameterHeader extends Mapper {
		String headerName;

		public String getHeaderName() {
			return headerName;
		}
	}

	/**
	 * Has the same fields as the request header; it is a separate type so the request and response
	 * header lists stay apart.
	 */
	public static class ResponseParameterHeader extends RequestParameterHeader {
	}

	public static class ParameterReplacement {
		String name;
		/**
		 * Index into the URL parts after the service root, 0-based; for a replacement taken from
		 * the template, this is the segment index.
		 */
		int position;
		String value;

		public String getName() {
			return name;
		}

		public int getPosition() {
			return position;
		}

		public String getValue() {
			return value;
		}
	}

	private String pathTemplate;
	/**
	 * The template split on "/" after one leading slash is removed; it stays null while no
	 * template is set, which makes testRequest return false.
	 */
	private String[] templateParts;
	private String requestContentType;
	private boolean extractRequestInf;
	/**
	 * Methods are stored lowercased with Locale.ROOT, so testMethod can compare them without
	 * regard to case.
	 */
	private final List<String> methods = new ArrayList<>();
	private final List<String> tags = new ArrayList<>();
	private final List<ParameterReplacement> parameterReplacement = new ArrayList<>();
	private final List<RequestParameterHeader> inputHeaderMapper = new ArrayList<>();
	private final List<ResponseParameterHeader> outputHeaderMapper = new ArrayList<>();
	private BodyMapper requestBodyMapper;
	private BodyMapper responseBodyMapper;
	private Mapper responseCodeMapper;

	/**
	 * Only Element children are read, so text, whitespace and comment nodes are skipped; each
	 * element's text content is trimmed before use.
	 */
	public static HttpRestDeliveryProperties getHttpRestDeliveryProperties(Node node, String deliveryName) {
		HttpRestDeliveryProperties p = new HttpRestDeliveryProperties();
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (!(nl.item(i) instanceof Element e))
				continue;
			String text = e.getTextContent().trim();
			switch (e.getNodeName()) {
			// An empty urlPathTemplate is stored as null, so templateParts stays unset and no
			// request matches this delivery.
			case "urlPathTemplate" -> p.setPathTemplate(text.isEmpty() ? null : text);
			case "method" -> p.methods.add(text.toLowerCase(Locale.ROOT));
			case "tag" -> p.tags.add(text);
			case "requestContentType" -> p.requestContentType = text.isEmpty() ? null : text;
			case "extractRequestInformation" -> p.extractRequestInf = Boolean.parseBoolean(text);
			case "parameterReplacement" -> {
				try {
					// Integer.parseInt throws NumberFormatException for a missing (null) position
					// as well as a non-numeric one; either way the element is logged and skipped,
					// and the loop goes on.
					p.parameterReplacement.add(replacement(attr(e, "name"), Integer.parseInt(attr(e, "position")), attr(e, "value")));
				} catch (NumberFormatException ex) {
					LOGGER.warn("Delivery {}: wrong position of the parameter replacement {}", deliveryName, attr(e, "name"));
				}
			}
			case "requestHeader" -> p.inputHeaderMapper.add(header(new RequestParameterHeader(), e));
			case "responseHeader" -> p.outputHeaderMapper.add(header(new ResponseParameterHeader(), e));
			case "requestBody" -> p.requestBodyMapper = body(e);
			case "responseBody" -> p.responseBodyMapper = body(e);
			// The response code uses a plain Mapper; its value holds the default code as text.
			case "responseCode" -> p.responseCodeMapper = mapper(new Mapper(), e);
			// Unknown element names are only logged; they do not stop the delivery from loading.
			default -> LOGGER.warn("Delivery {}: unknown REST property {}", deliveryName, e.getNodeName());
			}
		}
		return p;
	}

	private void setPathTemplate(String template) {
		pathTemplate = template;
		if (template == null)
			return;
		// Example: "/customers/{id}/orders" becomes ["customers", "{id}", "orders"]; String.split
		// drops trailing empty strings, so "a/b/" gives ["a", "b"].
		templateParts = (template.startsWith("/") ? template.substring(1) : template).split("/");
		for (int i = 0; i < templateParts.length; i++) {
			String part = templateParts[i];
			// The length check treats "{}" as a literal part; Example: "{id}" at index 1 adds the
			// replacement named id with position 1 and a null value.
			if (part.length() > 2 && part.startsWith("{") && part.endsWith("}"))
				parameterReplacement.add(replacement(part.substring(1, part.length() - 1), i, null));
		}
	}

	private static String attr(Element e, String name) {
		// DOM getAttribute returns "" for an absent attribute, so hasAttribute is checked first to
		// return null instead.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static ParameterReplacement replacement(String name, int position, String value) {
		ParameterReplacement pr = new ParameterReplacement();
		pr.name = name;
		pr.position = position;
		pr.value = value;
		return pr;
	}

	private static <T extends Mapper> T mapper(T m, Element e) {
		m.parameterName = attr(e, "parameterName");
		m.value = attr(e, "value");
		return m;
	}

	private static <T extends RequestParameterHeader> T header(T h, Element e) {
		h.headerName = attr(e, "headerName");
		return mapper(h, e);
	}

	private static BodyMapper body(Element e) {
		BodyMapper b = mapper(new BodyMapper(), e);
		// When the charset attribute is absent, UTF-8 is used.
		b.charset = attr(e, "charset") != null ? attr(e, "charset") : "UTF-8";
		return b;
	}

	/** True when the URL parts match the path template: same count, same literal parts. */
	public boolean testRequest(List<String> parts) {
		// Example: the template ["customers", "{id}", "orders"] matches ["customers", "42",
		// "orders"], but not ["customers", "42"] because the counts differ; only the literal parts
		// must be equal.
		if (templateParts == null || parts.size() != templateParts.length)
			return false;
		for (int i = 0; i < templateParts.length; i++) {
			String t = templateParts[i];
			boolean variable = t.length() > 2 && t.startsWith("{") && t.endsWith("}");
			if (!variable && !t.equals(parts.get(i)))
				return false;
		}
		return true;
	}

	/** True when the HTTP method is one of the methods, or when no method is set. */
	public boolean testMethod(String httpMethod) {
		// Both sides are lowercased, so "GET" matches a stored "get"; a null method matches only
		// when the list is empty.
		return methods.isEmpty() || (httpMethod != null && methods.contains(httpMethod.toLowerCase(Locale.ROOT)));
	}

	public boolean isUrlPathTemplateNotSet() {
		return pathTemplate == null;
	}

	public String getPathTemplate() {
		return pathTemplate;
	}

	public boolean extractRequestInf() {
		return extractRequestInf;
	}

	public String getRequestContentType() {
		return requestContentType;
	}

	public List<String> getMethods() {
		return methods;
	}

	public List<String> getTags() {
		return tags;
	}

	public List<ParameterReplacement> getParameterReplacement() {
		return parameterReplacement;
	}

	public ParameterReplacement getParameterReplacement(String name) {
		// Returns the first replacement with that name in the order the elements were read, or
		// null when there is none.
		return parameterReplacement.stream().filter(pr -> name.equals(pr.name)).findFirst().orElse(null);
	}

	public List<RequestParameterHeader> getInputHeaderMapper() {
		return inputHeaderMapper;
	}

	public RequestParameterHeader getInputHeaderParameterName(String parameterName) {
		// Searches only the request headers; the response header list is not looked at.
		return inputHeaderMapper.stream().filter(h -> parameterName.equals(h.parameterName)).findFirst().orElse(null);
	}

	public List<ResponseParameterHeader> getOutputHeaderMapper() {
		return outputHeaderMapper;
	}

	public BodyMapper getRequestBodyMapper() {
		return requestBodyMapper;
	}

	public BodyMapper getResponseBodyMapper() {
		return responseBodyMapper;
	}

	public Mapper getResponseCodeMapper() {
		return responseCodeMapper;
	}
}
