package com.torrimex.md.impl;

import com.torrimex.md.Attribute;
import com.torrimex.md.Configuration;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdNode;
import com.torrimex.md.impl.MdFactoryImpl.MdNodeImpl;
import com.torrimex.md.util.StbMdResourceImpl;
import com.torrimex.tech.Level;
import com.torrimex.tech.Property;
import com.torrimex.tech.Tech;
import com.torrimex.tech.XpathExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md): the XML view of an md set (the nodes under one root,
 * each an element named by the xmlName of its level, with id, name, defType, its single values as attributes named by
 * the xmlName of their property and its several values as child elements), on which the XPath expressions of the
 * technology are evaluated. It is kept on the root, with the results, until the md set changes; the view of a
 * configuration holds the values of that configuration over the node's own.
 */
public class MdSetView extends EContentAdapter {

	private final String confName;
	private final XPath xpath = XPathFactory.newDefaultInstance().newXPath();
	private final Map<MdNode, Map<String, Object>> results = new HashMap<>();
	private Map<MdNode, Element> elements;

	private MdSetView(String confName) {
		this.confName = confName;
	}

	/** The view of the md set of the node, for a configuration (null: the nodes' own values). */
	public static MdSetView of(MdNode node, String confName) {
		EObject root = EcoreUtil.getRootContainer(node);
		for (Adapter a : root.eAdapters()) {
			if (a instanceof MdSetView && Objects.equals(((MdSetView) a).confName, confName)) {
				return (MdSetView) a;
			}
		}
		MdSetView view = new MdSetView(confName);
		root.eAdapters().add(view);
		return view;
	}

	@Override
	public void notifyChanged(Notification notification) {
		super.notifyChanged(notification);
		if (!notification.isTouch()) {
			elements = null;
			results.clear();
		}
	}

	/** Evaluates the XPath expression of that code, of the node's level or else of the technology (cached). */
	public Object evaluateCode(MdNode node, String code) throws Exception {
		Map<String, Object> done = results.computeIfAbsent(node, n -> new HashMap<>());
		if (done.containsKey(code)) {
			return done.get(code);
		}
		Level lvl = ((MdNodeImpl) node).getLevel();
		String expression = lvl == null ? null : find(lvl.getXPathExpression(), code);
		if (expression == null && node.eResource() instanceof StbMdResourceImpl) {
			Tech tech = ((StbMdResourceImpl) node.eResource()).getTech();
			expression = tech == null ? null : find(tech.getXPathExpression(), code);
		}
		if (expression == null) {
			throw new IllegalArgumentException("No XPath expression of code " + code + " for the level " + node.getDefType());
		}
		Object value = evaluate(node, expression);
		done.put(code, value);
		return value;
	}

	private static String find(List<XpathExpression> expressions, String code) {
		String found = null;
		for (XpathExpression e : expressions) {
			for (QName q : e.getCode()) {
				if (q.getLocalPart().equals(code)) {
					found = e.getExpression(); // the last definition of a code wins
				}
			}
		}
		return found;
	}

	/**
	 * Evaluates an XPath expression on the node's element.
	 *
	 * @return the string values of the nodes selected, or the string value of the expression
	 */
	public Object evaluate(MdNode node, String expression) throws Exception {
		Element element = element(node);
		if (element == null) {
			throw new IllegalArgumentException("The node " + node.getId() + " is not in its md set");
		}
		try {
			NodeList nodes = (NodeList) xpath.evaluate(expression, element, XPathConstants.NODESET);
			List<String> values = new ArrayList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				values.add(nodes.item(i).getTextContent());
			}
			return values;
		} catch (XPathExpressionException notANodeSet) {
			return xpath.evaluate(expression, element, XPathConstants.STRING);
		}
	}

	private Element element(MdNode node) throws Exception {
		if (elements == null) {
			elements = new HashMap<>();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element md = doc.createElement("md");
			doc.appendChild(md);
			EObject root = EcoreUtil.getRootContainer(node);
			append(md, root instanceof DocumentRoot ? ((DocumentRoot) root).getNode() : (MdNode) root);
		}
		return elements.get(node);
	}

	private void append(Element parent, MdNode node) {
		Document doc = parent.getOwnerDocument();
		Level lvl = ((MdNodeImpl) node).getLevel();
		Element e = doc.createElement(lvl != null && lvl.getXmlName() != null ? lvl.getXmlName() : "node");
		setAttribute(e, "id", node.getId());
		setAttribute(e, "name", node.getName());
		setAttribute(e, "defType", node.getDefType());
		List<Attribute> attributes = new ArrayList<>(node.getAttribute());
		for (Configuration c : node.getConfiguration()) {
			if (c.getName() != null && c.getName().equals(confName)) {
				attributes.addAll(c.getAttribute());
			}
		}
		for (Attribute a : attributes) {
			if (a.getDefType() == null) {
				continue;
			}
			Property prop = lvl == null ? null : lvl.getAttributeByCode(a.getDefType());
			String name = prop != null ? prop.getXmlName() : a.getDefType().substring(a.getDefType().lastIndexOf('.') + 1);
			setAttribute(e, name, a.getValue() != null ? a.getValue() : a.getRef());
			for (String v : a.getValues()) {
				e.appendChild(doc.createElement(name)).setTextContent(v);
			}
		}
		parent.appendChild(e);
		elements.put(node, e);
		for (MdNode child : node.getNode()) {
			append(e, child);
		}
	}

	private static void setAttribute(Element e, String name, String value) {
		if (value != null) {
			e.setAttribute(name, value);
		}
	}
}
