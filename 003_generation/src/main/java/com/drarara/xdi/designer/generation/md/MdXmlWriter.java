/*
 * Serializes a stream of MdReader events into an XML document rooted at an md element, then
 * appends a tech section describing a Tech definition. The constructor opens the document, handle
 * takes each event in stream order, and writeTech must come last because it closes the root and
 * ends the document. Start and end node events push and pop two parallel stacks, the current Level
 * and a has-child flag. Pending attributes are flushed before any child element or end tag,
 * because stream attributes can only follow a start tag. Attributes recorded on sub-md parent
 * nodes are copied onto nodes that reference them.
 */
package com.drarara.xdi.designer.generation.md;

import com.zenriza.gmf.proc.custom.ActionDefinitionHelper;
import com.zenriza.gmf.proc.custom.ActionDefinitionHelper.ActionDefinition;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.services.registry.ProcessToolDescriptor.ParameterDescriptor;
import com.drarara.xdi.designer.generation.md.Md2XmlConverter.AttributeDefaultValueEvaluator;
import com.drarara.xdi.designer.generation.md.MdReader.AttributeEvent;
import com.drarara.xdi.designer.generation.md.MdReader.ConfEvent;
import com.drarara.xdi.designer.generation.md.MdReader.EndConf;
import com.drarara.xdi.designer.generation.md.MdReader.EndEvent;
import com.drarara.xdi.designer.generation.md.MdReader.EndNode;
import com.drarara.xdi.designer.generation.md.MdReader.Event;
import com.drarara.xdi.designer.generation.md.MdReader.MdLinkEvent;
import com.drarara.xdi.designer.generation.md.MdReader.NodeEvent;
import com.torrimex.tech.Level;
import com.torrimex.tech.MetaDataLinkType;
import com.torrimex.tech.Parameter;
import com.torrimex.tech.Property;
import com.torrimex.tech.PropertyType;
import com.torrimex.tech.Tech;
import com.torrimex.tech.TechPackage;
import com.torrimex.tech.XpathExpression;
import com.torrimex.tech.XpathParameter;
import com.torrimex.tech.XpathVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;

public class MdXmlWriter {
	XMLStreamWriter mdtoXmlWriter;
	/**
	 * Element ids taken from the fragments of the sub-md parent URIs; while one of these nodes is
	 * current, its attributes are recorded in subMdParentAttributes.
	 */
	Set<String> subMdParentId;

	/**
	 * One per open element: becomes true once a child element (node, conf, link or unbounded
	 * value) has been started, after which flushUnwritterAttributes writes no more default
	 * attributes on it.
	 */
	class WithChildState {
		boolean withChild = false;
	}

	/**
	 * Maps a node id to the non-conf attribute events seen while that node was current. A later
	 * node whose md:refId equals that id gets the entries its level defines copied onto it, so the
	 * parent must be streamed before the nodes that reference it.
	 */
	Map<String, Collection<AttributeEvent>> subMdParentAttributes = new HashMap<String, Collection<AttributeEvent>>();

	/**
	 * refId of the sub-md parent referenced by the node just started; the next
	 * flushUnwritterAttributes reads it and resets it to null, so copying happens once per node.
	 */
	String currentSubMdParent = null;

	/**
	 * Multi-valued attributes of the current node, held back and written as child elements by
	 * flushUnboundedAttributes after the scalar attributes.
	 */
	List<AttributeEvent> unboundedAttributes = new ArrayList<AttributeEvent>();
	/**
	 * Multi-valued attributes met inside a conf element, written as its children when EndConf
	 * arrives.
	 */
	List<AttributeEvent> confUnboundedAttributes = new ArrayList<AttributeEvent>();
	/**
	 * True between ConfEvent and EndConf; routes multi-valued attributes to
	 * confUnboundedAttributes and stops sub-md recording.
	 */
	boolean inConf = false;
	/**
	 * ensure unique attribute
	 * 
	 */
	Set<String> writtenAttributeDefType = new HashSet<String>();

	/**
	 * Pushed and popped together with withChildStack, one entry per open node element; the top
	 * gives the Level whose properties decide which attributes are written.
	 */
	Stack<Level> levelStack = new Stack<>();
	Stack<WithChildState> withChildStack = new Stack<>();

	/**
	 * Entries of the form nodeId.xmlName for sub-md attributes copied during the current handle
	 * call.
	 */
	Set<String> inheritedAttributes = new HashSet<String>();

	Level lastPoped = null;

	String curNodeId;

	/**
	 * Supplies per-node default values; consulted before the property's own default.
	 */
	AttributeDefaultValueEvaluator defaultEvaluator;

	/**
	 * Dispatches one event to its handler and returns the inherited-attribute entries produced by
	 * this call, empty for most events. EndEvent does nothing, and event types not listed are
	 * ignored.
	 */
	public Set<String> handle(MdReader.Event event) throws Exception {
		// A new set rather than clear(), so a set returned by the previous call keeps its contents
		// for the caller.
		if (!inheritedAttributes.isEmpty()) {
			inheritedAttributes = new HashSet<>();
		}
		if (event instanceof MdReader.NodeEvent) {
			return handleNode((NodeEvent) event);
		} else if (event instanceof MdReader.MdLinkEvent) {
			return handleMdLink((MdLinkEvent) event);
		} else if (event instanceof MdReader.EndEvent) {
			return handleEnd((EndEvent) event);
		} else if (event instanceof MdReader.EndNode) {
			return handleNode((EndNode) event);
		} else if (event instanceof MdReader.AttributeEvent) {
			return handleAttribute((AttributeEvent) event);
		} else if (event instanceof MdReader.ConfEvent) {
			return handleConf(event);
		} else if (event instanceof MdReader.EndConf) {
			return handleConf(event);
		}
		return inheritedAttributes;
	}

	/**
	 * Writes an empty metaDataLink child element carrying the optional name and target.
	 */
	private Set<String> handleMdLink(MdLinkEvent event) throws Exception {
		// Both flushes must run first: once the child start tag is written, the parent can take no
		// more attributes.
		flushUnwritterAttributes();
		flushUnboundedAttributes();
		mdtoXmlWriter.writeStartElement("metaDataLink");
		withChildStack.peek().withChild = true;
		if (event.name != null) {
			mdtoXmlWriter.writeAttribute("name", event.name);
		}
		if (event.target != null) {
			// keep only the last '#', the other ones are escaped as %23
			String[] p = event.target.split("#");
			// Example: target a#b#c splits into a, b, c and is written as a%23b#c; a target with a
			// single '#' is written unchanged.
			if (p.length >= 2) {
				StringBuffer b = new StringBuffer();
				for (int i = 0; i < p.length; i++) {
					if (i == (p.length - 1)) {
						b.append("#");
					} else if (i > 0) {
						b.append("%23");
					}
					b.append(p[i]);
				}
				mdtoXmlWriter.writeAttribute("target", b.toString());
			} else {
				mdtoXmlWriter.writeAttribute("target", event.target);
			}
		}
		mdtoXmlWriter.writeEndElement();
		return inheritedAttributes;
	}

	/**
	 * ConfEvent opens an element named after the current level's xml name plus Conf; EndConf
	 * writes the conf's queued multi-valued attributes as its children and closes it.
	 */
	private Set<String> handleConf(Event event) throws Exception {
		if (event instanceof EndConf) {
			// This also clears writtenAttributeDefType, ending the conf's duplicate-check scope.
			flushUnwritterAttributes();
			// write accumulated attribute values
			for (AttributeEvent ev : confUnboundedAttributes) {
				// Positions are 1-based and restart for each attribute; ids here are random UUIDs,
				// so unlike flushUnboundedAttributes they differ on every run.
				int count = 0;
				if (ev.map != null) {
					// expand map
					for (String s : ev.map.keySet()) {
						mdtoXmlWriter.writeStartElement(ev.xmlName);
						mdtoXmlWriter.writeAttribute("id", UUID.randomUUID().toString());
						mdtoXmlWriter.writeAttribute("key", s);
						mdtoXmlWriter.writeAttribute("position", "" + (++count));
						mdtoXmlWriter.writeCharacters(ev.map.get(s));
						mdtoXmlWriter.writeEndElement();
					}
				} else if (ev.values != null) {
					for (String s : ev.values) {
						mdtoXmlWriter.writeStartElement(ev.xmlName);
						mdtoXmlWriter.writeAttribute("position", "" + (++count));
						mdtoXmlWriter.writeAttribute("id", UUID.randomUUID().toString());
						mdtoXmlWriter.writeCharacters(s);
						mdtoXmlWriter.writeEndElement();
					}
				}
				if (count > 0) {
					withChildStack.peek().withChild = true;
				}
			}
			confUnboundedAttributes.clear();
			mdtoXmlWriter.writeEndElement();
			inConf = false;
		} else if (event instanceof ConfEvent) {
			// Writes pending scalar attributes on the node before its conf start tag. Queued
			// multi-valued node attributes are not flushed here; the next node or end-node event
			// writes them.
			flushUnwritterAttributes();
			withChildStack.peek().withChild = true;
			inConf = true;
			// Attributes received until EndConf land on this element, and since
			// writtenAttributeDefType was just cleared, their duplicate check starts fresh.
			mdtoXmlWriter.writeStartElement(this.levelStack.peek().getXmlName() + "Conf");
			mdtoXmlWriter.writeAttribute("name", ((ConfEvent) event).confName);
		}
		return inheritedAttributes;
	}

	/**
	 * Collects the sub-md parent element ids and opens the document with the md root element and
	 * its three namespace declarations, which stay open until writeTech.
	 */
	public MdXmlWriter(XMLStreamWriter writer, Map<URI, URI> subMdParent,
			AttributeDefaultValueEvaluator defaultEvaluator) throws Exception {
		this.mdtoXmlWriter = writer;
		this.subMdParentId = new HashSet<>();
		this.defaultEvaluator = defaultEvaluator;
		for (URI u : subMdParent.values()) {
			// URIs whose fragment yields no element id are skipped.
			String s = CacheHelper.extractEltID(u.fragment());
			if (s != null) {
				subMdParentId.add(s);
			}
		}
		mdtoXmlWriter.writeStartDocument("UTF-8", "1.0");
		mdtoXmlWriter.writeStartElement("md");
		mdtoXmlWriter.writeNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
		mdtoXmlWriter.writeNamespace("md", "http://www.torrimex.com/md");
		mdtoXmlWriter.writeNamespace("ex", "http://www.torrimex.com/externalize");
	}

	/**
	 * Multi-valued attributes (non-empty values or map) are queued. A scalar value not discarded
	 * by discardEmptyValue is written at once on the open element, but only if the current level
	 * defines its defType. Anything else is dropped, and a defType seen twice for one node raises
	 * XMLStreamException.
	 */
	private Set<String> handleAttribute(AttributeEvent event) throws XMLStreamException {
		// Recording happens before the checks below, so even attributes dropped here can later be
		// copied onto referencing nodes.
		if (subMdParentId.contains(curNodeId)) {
			// store attribute in case of a submd
			Collection<AttributeEvent> c = subMdParentAttributes.get(curNodeId);
			if (c == null) {
				subMdParentAttributes.put(curNodeId, c = new ArrayList<AttributeEvent>());
			}
			if (!inConf) {
				// attributes inside a conf are not kept
				c.add(event);
			}
		}
		if (((event.values != null) && !event.values.isEmpty()) || ((event.map != null) && !event.map.isEmpty())) {
			// HashSet.add returns false when the defType is already present, which signals a
			// duplicate for this node.
			if (!writtenAttributeDefType.add(event.defType)) {
				throw new XMLStreamException(
						String.format("Multiples attributes with defType=%s  for the node %s", event.defType, curNodeId));
			}
			if (inConf) {
				confUnboundedAttributes.add(event);
			} else {
				unboundedAttributes.add(event);
			}
		} else if ((event.value != null) && !event.discardEmptyValue()) {
			// skip attributes not defined on the current level
			if (levelStack.peek().getAttributeByCode(event.defType) != null) {
				if (!writtenAttributeDefType.add(event.defType)) {
					throw new XMLStreamException("Multiples attributes with defType=" + event.defType + " for the node "
							+ curNodeId);
				}
				// Scalar values go straight onto the element, so this must happen before any child
				// start tag for the node.
				mdtoXmlWriter.writeAttribute(event.xmlName, event.value);
			}
		}
		return inheritedAttributes;
	}

	/**
	 * Ends the attribute phase of the element on top of the stack before a child or end tag. It
	 * first copies recorded sub-md parent attributes that the level defines and the node hasn't
	 * written. Then, if no child has been started yet, it writes defaults for unwritten properties
	 * that support them. Finally it clears writtenAttributeDefType and the sub-md reference.
	 */
	private void flushUnwritterAttributes() throws XMLStreamException {
		// check if parent node is a subMD node
		Collection<AttributeEvent> c = subMdParentAttributes.get(currentSubMdParent);
		if (c != null) {
			for (AttributeEvent ev : c) {
				Property p = levelStack.peek().getAttributeByCode(ev.defType);
				if (p != null) {
					// copy the submd parent attributes not yet written on this node
					if (!writtenAttributeDefType.contains(p.getFullCode())) {
						// Scalar values are written at once and marked as written; multi-valued
						// ones join unboundedAttributes, so the next flushUnboundedAttributes
						// writes them as children.
						if ((ev.value != null) && !ev.value.isEmpty()) {
							mdtoXmlWriter.writeAttribute(ev.xmlName, ev.value);
							writtenAttributeDefType.add(p.getFullCode());
						} else {
							// written later with the unbounded attributes
							unboundedAttributes.add(ev);
						}
						// remember the attribute as inherited
						inheritedAttributes.add(curNodeId + "." + ev.xmlName);
					}
				}
			}
		}

		// set first default value if the the current element don't have any children.
		if (!levelStack.isEmpty() && !withChildStack.peek().withChild) {
			for (Property p : levelStack.peek().getAttribute()) {
				if (!writtenAttributeDefType.contains(p.getFullCode())) {
					if (p.supportDefaultValue()) {
						// The evaluator's value wins, a null or empty result falls back to the
						// property's own default, and an empty final value writes nothing.
						// Example: the evaluator returns "" and the default is 10, so the
						// attribute is written with 10.
						String value = defaultEvaluator.getDefaultValue(curNodeId, p);
						if (value == null || value.isEmpty()) {
							value = p.getDefault();
						}
						if (value != null && !value.isEmpty()) {
							mdtoXmlWriter.writeAttribute(p.getXmlName(), value);
						}
					}
				}
			}
		}
		// Clearing here starts a fresh duplicate check for whatever element comes next.
		writtenAttributeDefType.clear();
		// reset parent md context, so such attributes will not be handled for further
		// child nodes.
		currentSubMdParent = null;
	}

	/**
	 * Writes each queued multi-valued attribute as repeated child elements named by its xmlName,
	 * with a 1-based position and an id derived from the attribute id; map entries also get a key
	 * attribute. Example: id X with values a, b gives X_1 at position 1 and X_2 at position 2.
	 */
	private void flushUnboundedAttributes() throws XMLStreamException {
		for (AttributeEvent ev : unboundedAttributes) {
			int count = 0;
			if (ev.map != null) {
				// expand map
				for (String s : ev.map.keySet()) {
					mdtoXmlWriter.writeStartElement(ev.xmlName);
					mdtoXmlWriter.writeAttribute("id", ev.id + "_" + (count + 1));
					mdtoXmlWriter.writeAttribute("key", s);
					mdtoXmlWriter.writeAttribute("position", "" + (++count));
					mdtoXmlWriter.writeCharacters(ev.map.get(s));
					mdtoXmlWriter.writeEndElement();
				}
			} else if (ev.values != null) {
				for (String s : ev.values) {
					mdtoXmlWriter.writeStartElement(ev.xmlName);
					// id derived from the id of the attribute
					mdtoXmlWriter.writeAttribute("id", ev.id + "_" + (count + 1));
					mdtoXmlWriter.writeAttribute("position", "" + (++count));
					mdtoXmlWriter.writeCharacters(s);
					mdtoXmlWriter.writeEndElement();
				}
			}
			if (count > 0) {
				// Any written value ends the attribute phase, so no defaults are added afterwards.
				withChildStack.peek().withChild = true;
			}
		}
		unboundedAttributes.clear();

	}

	/**
	 * Closes the node: flushes pending attributes and values, then pops both stacks before writing
	 * the end tag.
	 */
	private Set<String> handleNode(EndNode event) throws XMLStreamException {
		flushUnwritterAttributes();
		flushUnboundedAttributes();
		withChildStack.pop();
		this.lastPoped = levelStack.pop();
		mdtoXmlWriter.writeEndElement();
		return inheritedAttributes;
	}

	private Set<String> handleEnd(EndEvent event) {
		return inheritedAttributes;
	}

	/**
	 * Opens a node element. It flushes the parent's pending attributes first, marks the parent as
	 * having a child, and pushes the new level and a fresh child flag. It writes name, id,
	 * defType, position, connection and md:ref attributes; for a sub-md reference it also writes
	 * md:refId and remembers that id for the next flush.
	 */
	private Set<String> handleNode(NodeEvent event) throws XMLStreamException {
		flushUnwritterAttributes();
		flushUnboundedAttributes();
		// curNodeId stays on this node until another node starts; ending the node does not restore
		// the parent's id.
		curNodeId = event.id;
		levelStack.push(event.lvl);
		// Empty only for the first node, which has no parent element on the stack.
		if (!withChildStack.isEmpty()) {
			withChildStack.peek().withChild = true;
		}
		withChildStack.push(new WithChildState());
		mdtoXmlWriter.writeStartElement(event.lvl.getXmlName());
		if (event.name != null) {
			mdtoXmlWriter.writeAttribute("name", event.name);
		}
		if (event.id != null) {
			mdtoXmlWriter.writeAttribute("id", event.id);
		}
		currentSubMdParent = null;
		mdtoXmlWriter.writeAttribute("defType", event.lvl.getCode());
		if (event.position != null) {
			mdtoXmlWriter.writeAttribute("position", event.position);
		}

		if (event.isConnection) {
			mdtoXmlWriter.writeAttribute("connection", "true");
		}
		if (event.ref != null) {
			URI uri = URI.createURI(event.ref);
			if (event.isSubMd) {
				String refID = CacheHelper.extractEltID(uri.fragment());
				mdtoXmlWriter.writeAttribute("md:refId", refID);
				// remember the subMd parent to resolve its attributes
				currentSubMdParent = refID;
			}
			mdtoXmlWriter.writeAttribute("md:ref", uri.toString());
		}
		return inheritedAttributes;
	}

	/**
	 * Appends the tech section, then closes the root md element and the document, so it has to be
	 * called after every node has ended. It writes one level element per Level, then the tech-wide
	 * xPathExpression list, then the metaDataLinkType entries. Last comes one synthetic
	 * metaDataLinkType per level for each action whose parameters have md-link initializers.
	 */
	public void writeTech(Tech tech) throws Exception {
		mdtoXmlWriter.writeStartElement("tech", "tech", "http://www.torrimex.com/tech");
		mdtoXmlWriter.writeNamespace("tech", "http://www.torrimex.com/tech");
		Set<String> levelCodes = new HashSet<String>();
		for (Level lvl : tech.getLevel()) {
			mdtoXmlWriter.writeStartElement("level");
			levelCodes.add(lvl.getCode());
			// Every set EMF attribute is written under its feature name with its toString value,
			// except mapping type, parent and empty strings.
			for (EAttribute a : lvl.eClass().getEAllAttributes()) {
				if (lvl.eIsSet(a) && (a != TechPackage.eINSTANCE.getLevel_MappingType())
						&& (a != TechPackage.eINSTANCE.getLevel_Parent())) {
					// mapping type and parent are not written
					Object o = lvl.eGet(a);
					if (o != null) {
						String v = o.toString();
						if (!v.isEmpty()) {
							mdtoXmlWriter.writeAttribute(a.getName(), v);
						}
					}
				}
			}
			// reversed order: the last definition of a code is the one written
			List<XpathExpression> exprs = new ArrayList<XpathExpression>(lvl.getXPathExpression());
			Collections.reverse(exprs);
			Set<String> writtenCodes = new HashSet<String>();
			for (XpathExpression xPathExpr : exprs) {
				// Each code gets its own xPathExpression element, which repeats the shared
				// description, parameters and variables. Example: expressions E1 with code A and
				// E2 with codes A and B are visited as E2 then E1, so B and A come from E2 and
				// E1's A is skipped.
				List<QName> codes = new ArrayList<QName>(xPathExpr.getCode());
				Collections.reverse(codes);
				for (QName code : codes) {
					if (!writtenCodes.add(code.toString())) {
						continue;
					}
					mdtoXmlWriter.writeStartElement("xPathExpression");
					if ((xPathExpr.getDescription() != null) && !xPathExpr.getDescription().trim().isEmpty()) {
						mdtoXmlWriter.writeAttribute("description", xPathExpr.getDescription());
					}
					if ((xPathExpr.getExpression() != null) && !xPathExpr.getExpression().isEmpty()) {
						mdtoXmlWriter.writeAttribute("expression", xPathExpr.getExpression());
					}
					if (xPathExpr.eIsSet(TechPackage.eINSTANCE.getXpathExpression_IsProvider())) {
						mdtoXmlWriter.writeAttribute("isProvider", "" + xPathExpr.isIsProvider());
					}
					for (XpathParameter p : xPathExpr.getXPathParameter()) {
						mdtoXmlWriter.writeStartElement("xPathParameter");

						// A default value that is set but null is written as an empty attribute.
						if (p.eIsSet(TechPackage.eINSTANCE.getXpathParameter_DefaultValue())) {
							if (p.getDefaultValue() != null) {
								mdtoXmlWriter.writeAttribute("defaultValue", p.getDefaultValue());
							} else {
								mdtoXmlWriter.writeAttribute("defaultValue", "");
							}
						}
						if (p.eIsSet(TechPackage.eINSTANCE.getXpathParameter_Name())) {
							mdtoXmlWriter.writeAttribute("name", p.getName().getLiteral());
						}
						if (p.eIsSet(TechPackage.eINSTANCE.getXpathParameter_Substitution())) {
							mdtoXmlWriter.writeAttribute("substitution", "" + p.isSubstitution());
						}
						mdtoXmlWriter.writeEndElement();
					}
					for (XpathVariable v : xPathExpr.getXPathVariable()) {
						mdtoXmlWriter.writeStartElement("xPathVariable");
						mdtoXmlWriter.writeAttribute("expression", v.getExpression());
						if ((v.getName() != null) && !v.getName().trim().isEmpty()) {
							mdtoXmlWriter.writeAttribute("name", v.getName());
						}
						mdtoXmlWriter.writeEndElement();
					}
					mdtoXmlWriter.writeStartElement("code");
					mdtoXmlWriter.writeCharacters(code.toString());
					mdtoXmlWriter.writeEndElement();
					mdtoXmlWriter.writeEndElement();

				}
			}

			// SafeRunner runs each property write on its own, so an exception from one is handled
			// there and the remaining properties are still written.
			lvl.getAttribute().stream()
					.filter(property -> property.isSetXdgHarvested() && !property.isUnbounded()
							&& !property.isKeyValue() && property.getType() != PropertyType.REFERENCE)
					.forEach(property -> SafeRunner.run(() -> writeXdgHarvestedProperty(property)));

			mdtoXmlWriter.writeEndElement();
		}
		// reversed order: the last definition of a code is the one written
		List<XpathExpression> exprs = new ArrayList<XpathExpression>(tech.getXPathExpression());
		Collections.reverse(exprs);
		Set<String> writtenCodes = new HashSet<String>();
		for (XpathExpression xPathExpr : exprs) {
			List<QName> codes = new ArrayList<QName>(xPathExpr.getCode());
			Collections.reverse(codes);
			for (QName code : codes) {
				if (!writtenCodes.add(code.toString())) {
					continue;
				}
				mdtoXmlWriter.writeStartElement("xPathExpression");
				// Unlike the per-level expressions, a blank description is still written here.
				if (xPathExpr.getDescription() != null) {
					mdtoXmlWriter.writeAttribute("description", xPathExpr.getDescription());
				}
				if ((xPathExpr.getExpression() != null) && !xPathExpr.getExpression().isEmpty()) {
					mdtoXmlWriter.writeAttribute("expression", xPathExpr.getExpression());
				}
				if (xPathExpr.eIsSet(TechPackage.eINSTANCE.getXpathExpression_IsProvider())) {
					mdtoXmlWriter.writeAttribute("isProvider", "" + xPathExpr.isIsProvider());
				}
				for (XpathParameter p : xPathExpr.getXPathParameter()) {
					mdtoXmlWriter.writeStartElement("xPathParameter");
					if (p.eIsSet(TechPackage.eINSTANCE.getXpathParameter_DefaultValue())) {
						if (p.getDefaultValue() != null) {
							mdtoXmlWriter.writeAttribute("defaultValue", p.getDefaultValue());
						} else {
							mdtoXmlWriter.writeAttribute("defaultValue", "");
						}
					}
					if (p.eIsSet(TechPackage.eINSTANCE.getXpathParameter_Name())) {
						mdtoXmlWriter.writeAttribute("name", p.getName().getLiteral());
					}
					if (p.eIsSet(TechPackage.eINSTANCE.getXpathParameter_Substitution())) {
						mdtoXmlWriter.writeAttribute("substitution", "" + p.isSubstitution());
					}
					mdtoXmlWriter.writeEndElement();
				}
				for (XpathVariable v : xPathExpr.getXPathVariable()) {
					mdtoXmlWriter.writeStartElement("xPathVariable");
					mdtoXmlWriter.writeAttribute("expression", v.getExpression());
					if ((v.getName() != null) && !v.getName().trim().isEmpty()) {
						mdtoXmlWriter.writeAttribute("name", v.getName());
					}
					mdtoXmlWriter.writeEndElement();
				}
				mdtoXmlWriter.writeStartElement("code");
				mdtoXmlWriter.writeCharacters(code.toString());
				mdtoXmlWriter.writeEndElement();
				mdtoXmlWriter.writeEndElement();

			}
		}

		// Each set attribute except technology is written under its feature name. Parameters and
		// action core properties become child elements carrying their set attributes, and levels
		// are written as '#' plus the level code.
		for (MetaDataLinkType l : tech.getMetaDataLinkType()) {
			mdtoXmlWriter.writeStartElement("metaDataLinkType");
			for (EAttribute a : l.eClass().getEAllAttributes()) {
				if (l.eIsSet(a) && (a != TechPackage.eINSTANCE.getMetaDataLinkType_Technology())) {
					// technology is written as child elements below
					mdtoXmlWriter.writeAttribute(a.getName(), l.eGet(a).toString());
				}
			}

			for (Parameter p : l.getParameter()) {
				mdtoXmlWriter.writeStartElement("parameter");
				for (EAttribute a : p.eClass().getEAllAttributes()) {
					if (p.eIsSet(a)) {
						mdtoXmlWriter.writeAttribute(a.getName(), p.eGet(a).toString());
					}
				}
				mdtoXmlWriter.writeEndElement();
			}

			for (Parameter p : l.getActionCoreProperty()) {
				mdtoXmlWriter.writeStartElement("actionCodeProperty");
				for (EAttribute a : p.eClass().getEAllAttributes()) {
					if (p.eIsSet(a)) {
						mdtoXmlWriter.writeAttribute(a.getName(), p.eGet(a).toString());
					}
				}
				mdtoXmlWriter.writeEndElement();
			}

			for (String s : l.getTechnology()) {
				mdtoXmlWriter.writeStartElement("technology");
				mdtoXmlWriter.writeCharacters(s);
				mdtoXmlWriter.writeEndElement();
			}
			for (Level lv : l.getLevel()) {
				mdtoXmlWriter.writeStartElement("level");
				mdtoXmlWriter.writeCharacters("#" + lv.getCode());
				mdtoXmlWriter.writeEndElement();
			}
			mdtoXmlWriter.writeEndElement();
		}

		// For each action whose parameters carry md-link initializers, one metaDataLinkType is
		// written per level key, with the action class name as its technology.
		for (ActionDefinition def : ActionDefinitionHelper.getAllAction()) {
			if (def.hasParamatersWithMdLinkInitializer()) {
				HashMap<String, List<ParameterDescriptor>> paramDesc = def.getToolDescriptor()
						.getParametersPerLevels();
				if (paramDesc != null) {
					for (String lvl : paramDesc.keySet()) {
						mdtoXmlWriter.writeStartElement("metaDataLinkType");
						mdtoXmlWriter.writeStartElement("technology");
						mdtoXmlWriter.writeCharacters(def.getClassName());
						mdtoXmlWriter.writeEndElement();

						for (ParameterDescriptor pd : paramDesc.get(lvl)) {
							// Parameters without an initializer expression for this level are left
							// out.
							String val = pd.getMdLinkInitializationXPathExpression4Lvl(lvl);
							if (val != null) {
								mdtoXmlWriter.writeStartElement("parameter");
								mdtoXmlWriter.writeAttribute("name", pd.getName());
								mdtoXmlWriter.writeAttribute("value", val);
								mdtoXmlWriter.writeEndElement();
							}
						}
						mdtoXmlWriter.writeStartElement("level");
						mdtoXmlWriter.writeCharacters("#" + lvl);
						mdtoXmlWriter.writeEndElement();
						mdtoXmlWriter.writeEndElement();
					}
				}
			}
		}

		// Closes tech, then the md root opened in the constructor.
		mdtoXmlWriter.writeEndElement();
		mdtoXmlWriter.writeEndElement();

		mdtoXmlWriter.writeEndDocument();
	}

	private void writeXdgHarvestedProperty(Property p) throws XMLStreamException {
		mdtoXmlWriter.writeStartElement("xdgHarvestedProperty");
		mdtoXmlWriter.writeAttribute("name", p.getXmlName());
		mdtoXmlWriter.writeEndElement();
	}

}
