/*
 * Holds one element of a parsed delivery as a tree node with its name, attributes, text and
 * children, so that two deliveries can be compared whatever their sibling or attribute order.
 * Nodes are filled with setAttribute, appendToContent and addChildren. sort then reorders every
 * level recursively, and dump renders the sorted tree as one canonical string.
 */
package com.drarara.xdi.designer.generation.xsl.gene.checksum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * Simple object to represent a node in a delivery
 */
@Deprecated
public class DeliveryChecksumNode implements Serializable {

	private class DeliveryChecksumNodeComparator implements
			Comparator<DeliveryChecksumNode> {
		List<String> orderedAttributeNames;

		DeliveryChecksumNodeComparator(List<String> orderedAttributeNames) {
			this.orderedAttributeNames = orderedAttributeNames;
		}

		@Override
		public int compare(DeliveryChecksumNode o1, DeliveryChecksumNode o2) {
			// Siblings are ordered by element name first, then by the attribute key built from the
			// attribute order each node was created with.
			Integer k = o1.elementName.compareTo(o2.elementName);
			if (k == 0) {
				return o1.computeKey(o1.comparator.orderedAttributeNames).compareTo(
						o2.computeKey(o2.comparator.orderedAttributeNames));
			}
			return k;
		}

	}

	static final Object value = new Object();
	private List<DeliveryChecksumNode> children = new ArrayList<DeliveryChecksumNode>();
	private TreeMap<String, String> attributes = new TreeMap<String, String>();
	private String content = null;
	private transient DeliveryChecksumNodeComparator comparator;
	private transient String elementName;

	private transient String sortingKey;

	public DeliveryChecksumNode(String elementName,
			List<String> attributeKeyOrder) {
		super();
		this.elementName = elementName;
		this.comparator = new DeliveryChecksumNodeComparator(attributeKeyOrder);
	}

	/**
	 * Joins attribute values with ';' in the given order, or in alphabetical name order when no
	 * order is given, and treats absent attributes as empty. With name=a, id=5 and order [name,
	 * type], the key is "a;". The key is cached on the first call.
	 */
	private String computeKey(List<String> attributesOrder) {
		if (sortingKey == null) {
			StringBuffer buf = new StringBuffer();
			final List<String> keys = new ArrayList<String>();
			if (attributesOrder != null) {
				keys.addAll(attributesOrder);
			} else {
				keys.addAll(attributes.keySet());
				Collections.sort(keys);
			}
			for (String s : keys) {
				if (buf.length() > 0) {
					buf.append(";"); //$NON-NLS-1$
				}
				String val = attributes.get(s);
				if (val == null) {
					val = ""; //$NON-NLS-1$
				}
				buf.append(val);
			}
			sortingKey = buf.toString();
		}
		return sortingKey;
	}

	public void addChildren(DeliveryChecksumNode child) {
		children.add(child);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public void appendToContent(String string) {
		if (content == null) {
			content = string;
		} else {
			content += string;
		}
	}

	/**
	 * Must run before dump for stable output. Each level is sorted before the method recurses into
	 * its children.
	 */
	public void sort() {
		Collections.sort(children, comparator);
		for (DeliveryChecksumNode n : children) {
			n.sort();
		}
	}

	public String dump() {
		final StringBuffer buf = new StringBuffer();
		buf.append("<" + elementName); //$NON-NLS-1$
		// The TreeMap keeps attribute names sorted, so the attribute order in the source does not
		// change the output. Values are written without quotes.
		for (String s : attributes.keySet()) {
			buf.append(" " + s + "="+attributes.get(s)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		buf.append(">"); //$NON-NLS-1$
		if(content!=null){
			buf.append(content);
		}
		for (DeliveryChecksumNode n : children) {
			buf.append(n.dump());
		}
		buf.append("</"+elementName+">"); //$NON-NLS-1$ //$NON-NLS-2$
		return buf.toString();

	}
	
	
}
