package com.torrimex.md.util;

import com.torrimex.md.MdNode;
import com.torrimex.md.impl.MdSetView;
import com.torrimex.tech.Property;

import java.util.List;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md): reads the values of md attributes that the node does
 * not hold.
 */
public final class MdAttributeReader {

	private MdAttributeReader() {
	}

	/**
	 * Evaluates the default value (the mdDefaultXpath) of the property of that short code of the node's level, on the
	 * node's element in the XML view of its md set for that configuration (null: the nodes' own values).
	 *
	 * @return the value (the first node's when the expression selects nodes), or null when the property has no XPath
	 *         default or it selects nothing
	 */
	public static String evaluateDefaultValue(String shortCode, MdNode node, String confName) throws Exception {
		Property prop = node.getPropertyByShortCode(shortCode);
		if (prop == null || prop.getMdDefaultXpath() == null || prop.getMdDefaultXpath().isEmpty()) {
			return null;
		}
		Object value = MdSetView.of(node, confName).evaluate(node, prop.getMdDefaultXpath());
		if (value instanceof List) {
			List<?> values = (List<?>) value;
			return values.isEmpty() ? null : String.valueOf(values.get(0));
		}
		return (String) value;
	}
}
