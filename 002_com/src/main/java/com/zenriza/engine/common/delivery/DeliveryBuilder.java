package com.zenriza.engine.common.delivery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the delivery of one or more configurations out of a delivery file.
 * <p>
 * A delivery names its configurations in the <code>configurationCode</code>
 * attribute of its root and may hold their values:
 *
 * <pre>
 * &lt;delivery configurationCode="DEV PROD" ...&gt;
 *   &lt;configuration name="PROD"&gt;&lt;value key="conn1/@JDBC.URL"&gt;jdbc:...&lt;/value&gt;&lt;/configuration&gt;
 *   &lt;connection name="conn1" ...&gt;&lt;parameter name="JDBC.URL" value="..."/&gt;&lt;/connection&gt;
 * </pre>
 *
 * A key <code>N/@A</code> sets, in the element whose id (else name) is N, the
 * value of its parameter A (named by <code>name</code>, or <code>vName</code>
 * for the parameters of steps), or its attribute A when it has no such parameter;
 * keys that name no element of the delivery are left aside (a configuration
 * file serves all the deliveries of a package). The values given to the builder
 * override those of the delivery; the configurations are applied in their
 * order. The built delivery holds no configuration element and names the
 * applied configurations in its <code>configurationCode</code>.
 */
public class DeliveryBuilder {

	private final String packageId;
	private final String exportUser;
	private final Date exportDate;
	private final String version;
	private final Map<String, Map<String, String>> values;
	private final List<String> configurations;
	private volatile Exception exception;

	/** Builder of the delivery of a configuration that the delivery holds. */
	public DeliveryBuilder(String configuration) {
		this.packageId = null;
		this.exportUser = null;
		this.exportDate = null;
		this.version = null;
		this.values = Collections.emptyMap();
		this.configurations = Collections.singletonList(configuration);
	}

	/**
	 * Builder of an exported delivery: the non-null packageId, exportUser and
	 * version are written on the delivery with the export date (now when null).
	 *
	 * @param values         configuration name -&gt; key -&gt; value
	 * @param configurations the configurations to apply, in order
	 */
	public DeliveryBuilder(String packageId, String exportUser, Date exportDate, String version, Map<String, Map<String, String>> values, List<String> configurations) {
		this.packageId = packageId;
		this.exportUser = exportUser;
		this.exportDate = exportDate != null ? exportDate : new Date();
		this.version = version;
		this.values = values != null ? values : Collections.emptyMap();
		this.configurations = configurations;
	}

	/** Reads a configuration file (properties "key=value") and closes the stream. */
	public static Properties readDeliveryConf(InputStream is, String charset) throws IOException {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(is, charset)) {
			p.load(r);
		}
		return p;
	}

	/** The error of the last build, null when there was none. */
	public Exception getException() {
		return exception;
	}

	/**
	 * Builds the delivery in a thread of its own and returns it as a stream; the
	 * error of the build, if any, is thrown by the stream when it ends and kept
	 * in {@link #getException()}.
	 */
	public InputStream pipedBuild(InputStream in) throws IOException {
		PipedOutputStream out = new PipedOutputStream();
		Thread worker = new Thread(() -> {
			try (InputStream i = in; OutputStream o = out) {
				build(i, o);
			} catch (Exception e) {
				exception = e;
			}
		}, "DeliveryBuilder-" + UUID.randomUUID());
		PipedInputStream result = new PipedInputStream(out, 65536) {
			@Override
			public synchronized int read() throws IOException {
				return checked(super.read());
			}

			@Override
			public synchronized int read(byte[] b, int off, int len) throws IOException {
				return checked(super.read(b, off, len));
			}

			private int checked(int n) throws IOException {
				if (n < 0) {
					try {
						worker.join();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					if (exception != null)
						throw new IOException(exception.getMessage(), exception);
				}
				return n;
			}
		};
		worker.setDaemon(true);
		worker.start();
		return result;
	}

	/** Builds the delivery of the given name that the package (zip) holds. */
	public void build(File packageFile, OutputStream out, String deliveryName) throws Exception {
		try (ZipFile zip = new ZipFile(packageFile)) {
			ZipEntry entry = zip.getEntry(deliveryName + ".deliv");
			if (entry == null)
				throw new IOException(String.format(Messages.getString("DeliveryBuilder.1"), packageFile, deliveryName));
			try (InputStream in = zip.getInputStream(entry)) {
				build(in, out);
			}
		}
	}

	public void build(InputStream in, OutputStream out) throws Exception {
		exception = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = dbf.newDocumentBuilder().parse(in);
		Element root = doc.getDocumentElement();

		Map<String, Map<String, String>> held = new HashMap<>();
		Map<String, Element> byId = new HashMap<>();
		Map<String, Element> byName = new HashMap<>();
		NodeList all = root.getElementsByTagName("*");
		for (int i = all.getLength() - 1; i >= 0; i--) {
			Element e = (Element) all.item(i);
			if (e.getParentNode() == root && "configuration".equals(localName(e))) {
				Map<String, String> conf = held.computeIfAbsent(e.getAttribute("name"), k -> new LinkedHashMap<>());
				for (Node v = e.getFirstChild(); v != null; v = v.getNextSibling())
					if (v instanceof Element && "value".equals(localName(v)))
						conf.putIfAbsent(((Element) v).getAttribute("key"), v.getTextContent());
				root.removeChild(e);
			} else {
				// walking backwards, the first element of a given id or name wins
				if (e.hasAttribute("id"))
					byId.put(e.getAttribute("id"), e);
				if (e.hasAttribute("name"))
					byName.put(e.getAttribute("name"), e);
			}
		}

		List<String> named = Arrays.asList(root.getAttribute("configurationCode").trim().split("\\s+"));
		Map<String, String> apply = new LinkedHashMap<>();
		for (String conf : configurations) {
			if (!held.containsKey(conf) && !values.containsKey(conf) && !named.contains(conf))
				throw new IllegalArgumentException(String.format(Messages.getString("DeliveryBuilder.0"), conf));
			apply.putAll(held.getOrDefault(conf, Collections.emptyMap()));
			apply.putAll(values.getOrDefault(conf, Collections.emptyMap()));
		}
		for (Map.Entry<String, String> kv : apply.entrySet()) {
			int i = kv.getKey().lastIndexOf("/@");
			Element target = i < 0 ? null : byId.getOrDefault(kv.getKey().substring(0, i), byName.get(kv.getKey().substring(0, i)));
			if (target != null)
				setValue(target, kv.getKey().substring(i + 2), kv.getValue());
		}

		root.setAttribute("configurationCode", String.join(" ", configurations));
		if (exportDate != null)
			root.setAttribute("exportDate", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(exportDate.toInstant().atOffset(ZoneOffset.UTC)));
		setIfNotNull(root, "packageId", packageId);
		setIfNotNull(root, "exportUser", exportUser);
		setIfNotNull(root, "version", version);

		// the platform's own transformer: the Saxon of the class path handles no DOM
		Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(doc), new StreamResult(out));
		out.flush();
	}

	private static void setValue(Element target, String name, String value) {
		for (Node n = target.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "parameter".equals(localName(n))
					&& (name.equals(((Element) n).getAttribute("name")) || name.equals(((Element) n).getAttribute("vName")))) {
				((Element) n).setAttribute("value", value);
				return;
			}
		}
		target.setAttribute(name, value);
	}

	private static void setIfNotNull(Element e, String name, String value) {
		if (value != null)
			e.setAttribute(name, value);
	}

	private static String localName(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}
}
