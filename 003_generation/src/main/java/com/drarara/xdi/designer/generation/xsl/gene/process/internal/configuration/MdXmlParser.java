/*
 * Copies an XML metadata document from a StAX event reader to a stream writer and applies one
 * named configuration while copying. Each opened element goes on a stack, and writing its
 * attributes is put off through needAttributeFlush. This lets a following "<name>Conf" child
 * supply or override attribute values and nested content before the attributes are flushed. Values
 * that match GEN_PATTERN are recorded in the result map by node id and path, and they set
 * needGeneration. Externalized attributes are written as prefix+index+suffix variable names, and
 * configurationValues properties keyed "id/attr" override any value at write time. Call parse once
 * and then read the getters.
 */
package com.drarara.xdi.designer.generation.xsl.gene.process.internal.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class MdXmlParser {

	/**
	 * Locates one value that matches the generation pattern: the owning node id, the attribute
	 * name (empty for element text), and a path built from the parser stack. Info is a non-static
	 * inner class because it reads the enclosing parser's stack. Info does not override equals, so
	 * every put into result adds a separate entry.
	 */
	public class Info {
		String nodeId;
		String attributeName;
		String nodePath;
		String xmlEntityType;
		
		Info(String nodeId, String attributeName) {
			this.nodeId = nodeId;
			// The path is taken when the Info is built, so it reflects the open elements at the
			// moment the value is found.
			this.nodePath = getCurrentPath();
			this.attributeName = attributeName;	
			if(attributeName == null || attributeName.isEmpty()) {
				xmlEntityType = "text";
			} else {
				xmlEntityType = "attribute";
			}
		}
		
		public String getNodePath() {
			return this.nodePath;
		}
		
		public String getAttributeName() {
			return this.attributeName;
		}
		
		public String getNodeId() {
			return this.nodeId;
		}
		
		public String getXMLEntityType() {
			return this.xmlEntityType;
		}
	}
	
	private final static QName ATT_NAME = new QName("name");
	private final static QName ATT_ID = new QName("id");
	/**
	 * The refId attribute in the md namespace holds the id of a parent node. The element inherits
	 * that node's stored configuration and externalization.
	 */
	private final static QName ATT_MD_REF_ID = new QName("http://www.torrimex.com/md", "refId", "md");
	private final static QName ATT_TRG = new QName("target");


	private XMLEventReader reader;
	private XMLStreamWriter writer;
	private String configuration;
	/**
	 * Holds the open elements whose start tags have been written, innermost on top. extractNodeId,
	 * hasNodeId, getCurrentPath and writeAttribute all read the top entry.
	 */
	private Stack<StartElement> stack = new Stack<StartElement>();
	/**
	 * Keyed by the owning node id, this holds the local names of elements found inside that node's
	 * applied configuration. handleStart skips later children with those names, and isExternalized
	 * also consults it.
	 */
	private HashMap<String, Collection<String>> discardedByConfigurationChildNodes = new HashMap<String, Collection<String>>();
	/**
	 * Once set by a tech:tech start tag, parse sends every later event straight to write, without
	 * configuration handling.
	 */
	private boolean inTech = false;
	private Map<Info, String> result = new HashMap<Info, String>();
	private String modelId;
	private Set<String> requestedModels = new HashSet<String>();
	/**
	 * Holds start elements whose start tag is written but whose attributes are not yet written.
	 * When an element is removed, its attributes are either already written (by handleConf or
	 * writeAttributes) or the element is closed.
	 */
	private Set<StartElement> needAttributeFlush = new HashSet<StartElement>();

	/**
	 * Matches %{...}% or %x{...}x% anywhere in a value, because find is used. For example,
	 * "a%{b}%c" matches.
	 */
	private static Pattern GEN_PATTERN = Pattern.compile("(%\\{.+\\}%)|(%x\\{.+\\}x%)");
	private XMLEvent currentEvent;

	/**
	 * Maps a node id to its applied configuration. The values are Strings for attributes and
	 * List<List<XMLEvent>> for nested element valuations. Elements whose refId names that id read
	 * the entry back.
	 */
	private HashMap<String, HashMap<QName, Object>> configurationStore = new HashMap<String, HashMap<QName, Object>>();

	/**
	 * Property keys take the form "nodeId/attributeLocalName", and a matching property replaces
	 * the written attribute value.
	 */
	private Properties configurationValues = null;

	private Set<String> externalizedAttributes;

	private String externalizationPrefix;
	private String externalisationSuffix;
	private int externalizationVarIndex;
	/**
	 * Maps "id.attr" to its variable index. The caller supplies this map, nextExternalizedValue
	 * adds to it, and getResult returns it.
	 */
	private HashMap<String, Integer> externalizedAttributesIndexes;

	private HashMap<String, Collection<String>> inheritedAttributesPerNode;

	private boolean needGeneration = false;

	public boolean needGeneration() {
		return needGeneration;
	}
	
	/**
	 * With this constructor externalizedAttributes stays null. isExternalized then always returns
	 * false, so nextExternalizedValue is never reached.
	 */
	public MdXmlParser(final XMLEventReader reader, final XMLStreamWriter writer, final String configurationToApply,
			final Properties configurationValues) {
		this.reader = reader;
		this.writer = writer;
		this.configuration = configurationToApply;
		this.configurationValues = configurationValues;
	}

	public MdXmlParser(final XMLEventReader reader, final XMLStreamWriter writer, final String configurationToApply,
			final Properties configurationValues,	final HashMap<String, Collection<String>> inheritedAttributesPerNode,
			final Set<String> externalizedAttributes, final HashMap<String, Integer> externalizedAttributesIndexes,
			final String externalizationPrefix, final String externalisationSuffix, final int externalizationVarIndex ){
		this(reader, writer, configurationToApply, configurationValues);
		this.externalizedAttributes = externalizedAttributes;
		this.externalizedAttributesIndexes = externalizedAttributesIndexes;
		this.externalizationPrefix = externalizationPrefix;
		this.externalisationSuffix = externalisationSuffix;
		this.externalizationVarIndex = externalizationVarIndex;
		this.inheritedAttributesPerNode = inheritedAttributesPerNode;
	}

	/**
	 * Returns the externalization index map, not the map returned by parse.
	 */
	public HashMap<String, Integer> getResult() {
		return this.externalizedAttributesIndexes;
	}

	public String getModelId() {
		return this.modelId;
	}

	public Collection<String> getRequiredModelId() {
		return this.requestedModels;
	}

	/**
	 * Pending attributes must be flushed first, because a stream writer accepts attributes only
	 * before the element's content.
	 */
	private void handleCharacters(final XMLEvent event) throws XMLStreamException {
		writeAttributes();
		final Characters characters = event.asCharacters();
		if (characters.isCData()) {
			writer.writeCData(characters.getData());
		} else {
			final String val = characters.getData();
			// The text is recorded only when the innermost element has an id. Either way it is
			// still written out.
			if (!val.isEmpty() && hasNodeId() && GEN_PATTERN.matcher(val).find()) {
				needGeneration = true;
				result.put(new Info(extractNodeId(), ""), val);
			}
			writer.writeCharacters(val);
		}
	}
	
	/**
	 * Handles an element start. It reads one event ahead so it can consume any "<local>Conf"
	 * children directly after the start tag before the element's attributes are written.
	 */
	private void handleStart(final XMLEvent event) throws XMLStreamException {
		final StartElement start = event.asStartElement();
		if (start.getName().getPrefix().equals("tech") && start.getName().getLocalPart().equals("tech")) {
			inTech = true;
			write(event);
			return;
		}
		if(!inTech && start.getName().getLocalPart().equals("metaDataLink")) {
			final Attribute targetAttribute = start.getAttributeByName(ATT_TRG);
			if(targetAttribute != null) {
				// The fileId runs from after "?fileId=" (8 characters) up to the first "$", or
				// else the first "?". For example, "m?fileId=abc$x" gives "abc",
				// "m?fileId=abc?k=1" gives "abc", and "m?fileId=abc" gives "abc".
				final int fileIdIndex = targetAttribute.getValue().indexOf("?fileId=");
				if(fileIdIndex > -1) {
					final String fileIdPart = targetAttribute.getValue().substring(fileIdIndex + 8);
					int end = fileIdPart.indexOf("$");
					if(end == -1) {
						end = fileIdPart.indexOf("?");
					}
					final String fileId = end == -1 ? fileIdPart : fileIdPart.substring(0, end);
					requestedModels.add(fileId);
				}
				
			}				
		}

		// The event is removed if it was discarded by a parent node's
		// configuration.
		if (!stack.isEmpty()) {
			// Joins the child names discarded by the parent's own configuration with those
			// discarded by the configuration of the node named in the parent's refId.
			Collection<String> discarded = discardedByConfigurationChildNodes.get(extractNodeId());
			final Attribute refAttribute = stack.peek().getAttributeByName(ATT_MD_REF_ID);
			if (refAttribute != null) {
				final Collection<String> parentDiscarded = discardedByConfigurationChildNodes.get(refAttribute.getValue());
				if (discarded == null){
					discarded = parentDiscarded;
				}else if(parentDiscarded != null){
					final Set<String> tmp = new HashSet<>(discarded);
					tmp.addAll(parentDiscarded);
					discarded = tmp;
				}
			}
			// A discarded child is consumed up to its matching end tag. Nothing is written and
			// nothing is pushed.
			if (discarded != null && discarded.contains(start.getName().getLocalPart())) {
				final Stack<XMLEvent> pending = new Stack<XMLEvent>();
				pending.push(start);
				while (!pending.isEmpty()) {
					final XMLEvent nestedEvent = reader.nextEvent();
					if (nestedEvent.isStartElement()) {
						pending.push(nestedEvent);
					} else if (nestedEvent.isEndElement()) {
						pending.pop();
					}
				}
				return;
			}
		}

		// The event read ahead is dispatched here, not in the parse loop, so it is handled exactly
		// once.
		XMLEvent next = reader.nextEvent();
		if (next.getEventType() == XMLEvent.CHARACTERS || next.getEventType() == XMLEvent.COMMENT
				|| next.getEventType() == XMLEvent.PROCESSING_INSTRUCTION) {
			// Flushes the parent's pending attributes before this child's start tag is written.
			writeAttributes();
			stack.push(start);
			needAttributeFlush.add(start);
			writer.writeStartElement(stack.peek().getName().getPrefix(), stack.peek().getName().getLocalPart(), stack.peek().getName().getNamespaceURI());
			currentEvent = next;
			handleEvent(currentEvent);
		} else if (next.getEventType() == XMLEvent.END_ELEMENT) {
			writeAttributes();
			stack.push(start);
			needAttributeFlush.add(start);
			writer.writeStartElement(stack.peek().getName().getPrefix(), stack.peek().getName().getLocalPart(), stack.peek().getName().getNamespaceURI());
			handleEnd(next);
		} else if (next.getEventType() == XMLEvent.START_ELEMENT) {
			writeAttributes();
			stack.push(start);
			writer.writeStartElement(stack.peek().getName().getPrefix(), stack.peek().getName().getLocalPart(), stack.peek().getName().getNamespaceURI());
			needAttributeFlush.add(start);
			// Consumes consecutive configuration siblings. For example, a "field" start followed
			// by "fieldConf" elements calls handleConf for each one; handleConf reads through the
			// conf's end tag, and then the next event is fetched.
			while (next.isStartElement() && (start.getName().getLocalPart() + "Conf").equals(next.asStartElement().getName().getLocalPart())) {
				handleConf(next.asStartElement());
				next = reader.nextEvent();
			}
			// handleEvent and handleStart call each other, so recursion depth follows element
			// nesting.
			currentEvent = next;
			handleEvent(currentEvent);
		}
	}

	/**
	 * Applies one Conf element to the element on top of the field stack. It returns the conf's
	 * last event, which callers ignore. The conf element must carry a name attribute.
	 */
	private XMLEvent handleConf(final StartElement configurationElement) throws XMLStreamException {
		final String confName = configurationElement.getAttributeByName(ATT_NAME).getValue();
		final boolean isConfiguring = configuration.equals(confName);
		// A conf for another configuration is read to its end tag and dropped without being
		// written.
		if (!isConfiguring) {
			/* Ignore this conf. */
			final Stack<XMLEvent> stack = new Stack<XMLEvent>();
			stack.push(configurationElement);
			XMLEvent lastEvent = null;
			while (!stack.isEmpty()) {
				lastEvent = reader.nextEvent();
				if (lastEvent.getEventType() == XMLEvent.START_ELEMENT) {
					stack.push(lastEvent);
				} else if (lastEvent.getEventType() == XMLEvent.END_ELEMENT) {
					stack.pop();
				}
			}
			return lastEvent;
		}

		/* Extract conf data. */
		final String nodeId = extractNodeId();
		final String subMdId = extractSubParentNodeId();
		
		final Stack<StartElement> stack = new Stack<StartElement>();
		List<XMLEvent> nested = new ArrayList<XMLEvent>();
		stack.push(configurationElement);
		XMLEvent lastEvent = null;
		while (!stack.isEmpty()) {
			lastEvent = reader.nextEvent();
			if (lastEvent.getEventType() == XMLEvent.START_ELEMENT) {
				stack.push(lastEvent.asStartElement());
				Collection<String> c = discardedByConfigurationChildNodes.get(extractNodeId());
				if (c == null) {
					discardedByConfigurationChildNodes.put(extractNodeId(), c = new HashSet<>());
				}
				c.add(stack.peek().getName().getLocalPart());
			} else if (lastEvent.getEventType() == XMLEvent.END_ELEMENT) {
				stack.pop();
			}
			// nested collects every event strictly inside the conf and leaves out the conf's own
			// end tag.
			if (!stack.isEmpty()) {
				nested.add(lastEvent);
			}
		}

		// Non-empty conf attributes other than name become the first-priority values.
		HashMap<QName, String> attValues = new LinkedHashMap<QName, String>();
		Iterator<Attribute> it = configurationElement.getAttributes();
		while (it.hasNext()) {
			final Attribute att = it.next();
			if(att.getName().getLocalPart().equals("name")) {
				continue;
			}

			final String val = att.getValue();
			if (!val.isEmpty()) {
				attValues.put(att.getName(), val);
			}
		}

		// Groups nested events into valuations, each from a start tag up to the first end tag. For
		// example, <v>a</v><v>b</v> gives v → [[start v, "a", end v], [start v, "b", end v]].
		// Events between valuations are skipped by resetting current to null.
		HashMap<QName, List<List<XMLEvent>>> multiValuatedAtts = new LinkedHashMap<QName, List<List<XMLEvent>>>();
		if (!nested.isEmpty()) {
			Iterator<XMLEvent> nestedIt = nested.iterator();
			XMLEvent current = null;
			while (nestedIt.hasNext()) {
				if (current == null) {
					current = nestedIt.next();
				}
				if (current.isStartElement()) {

					List<List<XMLEvent>> valuations = multiValuatedAtts.get(current.asStartElement().getName());
					if (valuations == null) {
						multiValuatedAtts.put(current.asStartElement().getName(), valuations = new ArrayList<List<XMLEvent>>());
					}

					final List<XMLEvent> valuation = new ArrayList<XMLEvent>();
					while (nestedIt.hasNext() && !current.isEndElement()) {
						valuation.add(current);
						current = nestedIt.next();
					}
					valuation.add(current);
					valuations.add(valuation);

					if (nestedIt.hasNext()) {
						current = nestedIt.next();
					}
				} else {
					current = null;
				}
			}
		}

		final HashMap<QName, Object> confStore = new LinkedHashMap<QName, Object>(attValues);
		confStore.putAll(multiValuatedAtts);
		// The values are stored under the owner's id so that elements whose refId names it can
		// inherit them.
		configurationStore.put(extractNodeId(), confStore);

		// The parent configuration fills only the names that this conf left unset.
		HashMap<QName, List<List<XMLEvent>>> nestedFromParentConf = new LinkedHashMap<QName, List<List<XMLEvent>>>();
		final Attribute refAttribute = this.stack.peek().getAttributeByName(ATT_MD_REF_ID);
		if (refAttribute != null) {
			HashMap<QName, Object> parentConf = configurationStore.get(refAttribute.getValue());
			if (parentConf != null) {
				for (QName parentName : parentConf.keySet()) {
					if (attValues.get(parentName) == null) {
						final Object parentValue = parentConf.get(parentName);
						if (parentValue instanceof String && !((String) parentValue).isEmpty()) {
							attValues.put(parentName, (String) parentValue);
						} else if (parentValue instanceof List && !((List<?>) parentValue).isEmpty()) {
							nestedFromParentConf.put(parentName, (List<List<XMLEvent>>) parentValue);
						}
					}
				}
			}
		}

		/* Set attributes values. */
		it = this.stack.peek().getAttributes();
		while (it.hasNext()) {
			final Attribute att = it.next();
			if (attValues.get(att.getName()) == null || attValues.get(att.getName()).isEmpty()) {
				attValues.put(att.getName(), att.getValue());
			}
		}

		for (QName attName : attValues.keySet()) {
			String val = attValues.get(attName);
			// A matching value is recorded and sets needGeneration. Calling nextExternalizedValue
			// here allocates the index even though its return value is not used.
			if (GEN_PATTERN.matcher(val).find()) {
				if (isExternalized(extractNodeId(), extractSubParentNodeId(), attName.getLocalPart())) {
					if(val != null && !val.isEmpty()) {
						nextExternalizedValue(extractNodeId(), extractSubParentNodeId(), attName.getLocalPart());
					}
				}
				result.put(new Info(extractNodeId(), attName.toString()), val);
				needGeneration = true;
			}
			// For an externalized attribute, the value written is the variable name rather than
			// the value itself.
			if(nodeId != null) {
				if (isExternalized(nodeId, subMdId, attName.getLocalPart())) {
					if(val != null && !val.isEmpty()) {
						val = nextExternalizedValue(nodeId, subMdId, attName.getLocalPart());
					}
				}			
			}
			if(attName.getPrefix() != null && !attName.getPrefix().isEmpty()) {
				writeAttribute(attName.getPrefix(), attName.getNamespaceURI(), attName.getLocalPart(), val, subMdId);
			} else {
				writeAttribute(attName.getLocalPart(), val, subMdId);
			}	
		}

		/* Set nested values. */
		Set<QName> nestedAttNames = new HashSet<QName>();
		for (XMLEvent nestedEvent : nested) {
			write(nestedEvent);
			if(nestedEvent.isStartElement()) {
				nestedAttNames.add(nestedEvent.asStartElement().getName());
			}
		}
		
		/* Set nested values from Parent configuration */
		for (QName nestedName : nestedFromParentConf.keySet()) {
			if(nestedAttNames.contains(nestedName)) {
				continue;
			}
			for (List<XMLEvent> nestedList : nestedFromParentConf.get(nestedName)) {
				for (XMLEvent nestedEvent : nestedList) {
					write(nestedEvent);
				}
			}
		}

		// The attributes are now written, so writeAttributes must not write them again for this
		// element.
		this.needAttributeFlush.remove(this.stack.peek());
		return lastEvent;
	}

	/**
	 * Writes namespaces and attributes of the top element only once, since a second call finds it
	 * no longer in needAttributeFlush. String values stored for the element's refId override or
	 * add attributes, and list values are written as nested content afterwards.
	 */
	private void writeAttributes() throws XMLStreamException {
		if(stack.isEmpty()) {
			return;
		}
		final StartElement start = stack.peek();
		if (!this.needAttributeFlush.remove(start)) {
			return;
		}
		
		HashMap<QName, Object> subMdParentConfValues = null;
		final Attribute refAttribute = start.getAttributeByName(ATT_MD_REF_ID);
		if (refAttribute != null) {
			subMdParentConfValues = configurationStore.get(refAttribute.getValue());
		}
		
		final Iterator<Namespace> ns = start.getNamespaces();
		while (ns.hasNext()) {
			final Namespace namespace = ns.next();
			writer.writeNamespace(namespace.getPrefix(), namespace.getNamespaceURI());
		}

		final HashMap<QName, String> attsValues = new HashMap<>();
		Iterator<Attribute> it = start.getAttributes();
		while (it.hasNext()) {
			final Attribute att = it.next();
			attsValues.put(att.getName(), att.getValue());
			if(subMdParentConfValues != null) {
				final Object val = subMdParentConfValues.get(att.getName());
				if (val instanceof String && !((String) val).isEmpty()) {
					attsValues.put(att.getName(), (String) val);
				}			
			}
		}

		if (subMdParentConfValues != null) {
			for (QName key : subMdParentConfValues.keySet()) {
				// A null lookup means the element does not itself carry this attribute, so the
				// parent conf adds it.
				if (attsValues.get(key) == null) {
					final Object confValue = subMdParentConfValues.get(key);
					if (confValue instanceof String) {
						attsValues.put(key, (String) confValue);
					}
				}
			}
		}

		for (QName name : attsValues.keySet()) {
			String val = attsValues.get(name);
			if (!val.isEmpty()) {
				if(hasNodeId() && GEN_PATTERN.matcher(val).find()) {
					result.put(new Info(extractNodeId(), name.getLocalPart()), val);
					needGeneration = true;
				}
			}
			
			final Attribute attId = start.getAttributeByName(ATT_ID);
			final String id = (attId == null ? null : attId.getValue());
			final Attribute subParentId = start.getAttributeByName(ATT_MD_REF_ID);
			final String subMdId = (subParentId == null ? null : subParentId.getValue());
			// Inside a tech element, attributes are never externalized.
			if (!inTech && id != null && isExternalized(id, subMdId, name.getLocalPart())) {
				if(val != null) {
					val = nextExternalizedValue(id, subMdId, name.getLocalPart());
				}
			}
			if(name.getPrefix() != null && !name.getPrefix().isEmpty()) {
				writeAttribute(name.getPrefix(), name.getNamespaceURI(), name.getLocalPart(), val, subMdId);
			} else {
				writeAttribute(name.getLocalPart(), val, subMdId);
			}
			
		}

		/* Set nested values from Parent configuration */
		if (subMdParentConfValues != null) {
			for (QName confKey : subMdParentConfValues.keySet()) {
				final Object confValue = subMdParentConfValues.get(confKey);
				if (confValue instanceof List) {
					List<List<XMLEvent>> valuations = (List<List<XMLEvent>>) confValue;
					for (List<XMLEvent> valuation : valuations) {
						for (XMLEvent nestedEvent : valuation) {
							write(nestedEvent);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Looks up the property "id/localName", then "refId/localName". For example, id "n1" and
	 * attribute "label" give "n1/label". A found property replaces the value.
	 */
	private void writeAttribute(final String localName, String value, final String subMdParentId) throws XMLStreamException{
		if (configurationValues != null) {
			final Attribute att = stack.peek().getAttributeByName(ATT_ID);
			if (att != null) {
				String propertyValue = configurationValues.getProperty(att.getValue() + "/" + localName);
				if (propertyValue == null && subMdParentId != null) {
					/* Check in parent. */
					propertyValue = configurationValues.getProperty(subMdParentId + "/" + localName);
				}
				if (propertyValue != null) {
					value = propertyValue;
				}
			}
		}	
		writer.writeAttribute(localName, value);	
	}
	
	private void writeAttribute(final String prefix, String namespaceURI, final String localName, String value, final String subMdParentId) throws XMLStreamException {
		if (configurationValues != null) {
			final Attribute att = stack.peek().getAttributeByName(ATT_ID);
			if (att != null) {
				String propertyValue = configurationValues.getProperty(att.getValue() + "/" + localName);
				if (propertyValue == null && subMdParentId != null) {
					/* Check in parent. */
					propertyValue = configurationValues.getProperty(subMdParentId + "/" + localName);
				}
				if (propertyValue != null) {
					value = propertyValue;
				}
			}
		}		
		writer.writeAttribute(prefix, namespaceURI, localName, value);	
	}

	/**
	 * Flushing first makes sure an element with no content still gets its attributes.
	 */
	private void handleEnd(final XMLEvent event) throws XMLStreamException {
		writeAttributes();
		if (!stack.isEmpty()) {
			final StartElement start = stack.pop();
			writer.writeEndElement();
			this.needAttributeFlush.remove(start);
		}
	}

	/**
	 * Switches on the currentEvent field rather than on ev, so every caller assigns currentEvent
	 * to the event it passes in.
	 */
	private void handleEvent(XMLEvent ev) throws XMLStreamException {
		switch (currentEvent.getEventType()) {
		case XMLEvent.START_ELEMENT:
			handleStart(ev);
			break;
		case XMLEvent.END_ELEMENT:
			handleEnd(ev);
			break;
		case XMLEvent.CHARACTERS:
			handleCharacters(ev);
			break;
		// When the event after the declaration is the root start tag, write copies it without
		// pushing it. The root's end tag then reaches handleEnd with an empty stack and writes
		// nothing, and END_DOCUMENT's writeEndElement closes the root.
		case XMLEvent.START_DOCUMENT:
			writer.writeStartDocument("UTF-8", "1.0");
			ev = reader.nextEvent();
			this.write(ev);
			break;
		case XMLEvent.END_DOCUMENT:
			writer.writeEndElement();
			writer.writeEndDocument();
			break;
		}
	}

	/**
	 * Consumes the whole reader, so a parser instance serves one document.
	 */
	public Map<Info, String> parse() throws XMLStreamException{
		while (reader.hasNext()) {
			currentEvent = reader.nextEvent();
			if (inTech) {
				write(currentEvent);				
				continue;
			}
			handleEvent(currentEvent);
		}
		return result;
	}

	/**
	 * Copies an event without applying configuration. Text that matches the pattern under an
	 * element with an id is recorded in result and is not written.
	 */
	private void write(final XMLEvent event) throws XMLStreamException {
		if (event.isEndElement()) {
			writer.writeEndElement();
		} else if (event.isStartElement()) {
			final StartElement start = event.asStartElement();
			if(!inTech && start.getName().getLocalPart().equals("metaDataLink")) {
				final Attribute targetAttribute = start.getAttributeByName(ATT_TRG);
				if(targetAttribute != null) {
					final int fileIdIndex = targetAttribute.getValue().indexOf("?fileId=");
					if(fileIdIndex > -1) {
						final String fileIdPart = targetAttribute.getValue().substring(fileIdIndex + 8);
						int end = fileIdPart.indexOf("$");
						if(end == -1) {
							end = fileIdPart.indexOf("?");
						}
						final String fileId = end == -1 ? fileIdPart : fileIdPart.substring(0, end);
						requestedModels.add(fileId);
					}				
				}				
			}
			writer.writeStartElement(start.getName().getPrefix(), start.getName().getLocalPart(), start.getName().getNamespaceURI());
			Iterator<Namespace> ns = start.getNamespaces();
			while (ns.hasNext()) {
				final Namespace namespace = ns.next();
				writer.writeNamespace(namespace.getPrefix(), namespace.getNamespaceURI());
			}
			Iterator<Attribute> it = start.getAttributes();
			while (it.hasNext()) {
				final Attribute att = it.next();
				if(att.getName().getPrefix() != null && !att.getName().getPrefix().isEmpty()) {
					writer.writeAttribute(att.getName().getPrefix(), att.getName().getNamespaceURI(), att.getName().getLocalPart(), att.getValue());
				} else {
					writer.writeAttribute(att.getName().getLocalPart(), att.getValue());
				}
			}
		} else if (event.isCharacters()) {
			final Characters characters = event.asCharacters();
			if (characters.isCData()) {
				writer.writeCData(characters.getData());
			} else {
				final String val = characters.getData();
				if (!val.isEmpty()) {
					if(hasNodeId() && GEN_PATTERN.matcher(val).find()) {
						result.put(new Info(extractNodeId(), ""), val);
					} else {
						writer.writeCharacters(val);
					}
				} else {
					writer.writeCharacters(val);
				}
			}
		}
	}

	private boolean hasNodeId() {
		if (!stack.isEmpty()) {
			final Attribute idAttribute = stack.peek().getAttributeByName(ATT_ID);
			if (idAttribute != null) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Without an id a fresh random UUID is returned, so repeated calls never give the same key.
	 */
	private String extractNodeId() {
		if (!stack.isEmpty()) {
			final Attribute idAttribute = stack.peek().getAttributeByName(ATT_ID);
			if (idAttribute != null) {
				return idAttribute.getValue();
			}
		}
		return UUID.randomUUID().toString();
	}

	private String extractSubParentNodeId() {
		if (!stack.isEmpty()) {
			final Attribute refAttribute = stack.peek().getAttributeByName(ATT_MD_REF_ID);
			if (refAttribute != null) {
				return refAttribute.getValue();
			}
		}
		return null;
	}

	private String getCurrentPath() {
		// XPath
		StringBuffer buf = new StringBuffer("/md[1]");
		for (int i = 0; i < stack.size(); i++) {
			buf.append("/"+stack.get(i).getName().toString() + "[@id='" + stack.get(i).getAttributeByName(ATT_ID).getValue() + "']");
		}
		return buf.toString();
	}
	
	/**
	 * Reuses the index stored under "id.attr", then the one under "refId.attr". Otherwise it
	 * increments the counter and stores the new index under the node's own key. For example, with
	 * prefix P, suffix S and counter 4, the result is "P5S" and "id.attr" maps to 5.
	 */
	private String nextExternalizedValue(final String id, final String subMdParentId, final String attName) {
		Integer index = externalizedAttributesIndexes.get(id + "." + attName);
		if (index != null) {
			return externalizationPrefix + index + externalisationSuffix;
		}
		
		/* Check in parent */
		if (subMdParentId != null) {
			index = externalizedAttributesIndexes.get(subMdParentId + "." + attName);
			if (index != null) {
				return externalizationPrefix + index + externalisationSuffix;
			}
		}
		
		final String varName = externalizationPrefix + (++externalizationVarIndex) + externalisationSuffix;
		externalizedAttributesIndexes.put(id + "." + attName, externalizationVarIndex);
		return varName;
	}

	/**
	 * An attribute is externalized if "id.attr" is listed. Failing that, it is inherited only when
	 * it appears in the node's inherited attribute names, its name is not in the node's
	 * conf-discarded names, and "refId.attr" is listed.
	 */
	private boolean isExternalized(final String id, final String subMdParentId, final String attName) {
		if (externalizedAttributes == null) {
			return false;
		}

		boolean found = externalizedAttributes.contains(id + "." + attName);
		if (!found && subMdParentId != null && inheritedAttributesPerNode != null) {
			/* Check in parent */
			Collection<String> inheritedAttsName = inheritedAttributesPerNode.get(id);
			if (inheritedAttsName != null && inheritedAttsName.contains(attName)) {
				final Collection<String> discardedByConf = this.discardedByConfigurationChildNodes.get(id);
				if (discardedByConf == null || !discardedByConf.contains(attName)) {
					found = externalizedAttributes.contains(subMdParentId + "." + attName);
				}
			}
		}
		return found;
	}
}
