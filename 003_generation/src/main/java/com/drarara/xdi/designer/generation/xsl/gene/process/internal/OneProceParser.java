/*
 * Turns a StAX event stream that describes a process model into a pull-style sequence of
 * higher-level objects. These are step, root and link descriptors, matching end markers, collected
 * code text, metadata links, variables, parameters and alternate ids. Callers alternate hasNext
 * and next. next feeds raw reader events through handleEvent, which dispatches on element local
 * names to handlers that append to one shared FIFO queue. A single start element can queue zero,
 * one or two objects. A step marked enable="false" starts a disablement stack that hides nested
 * content except its own end event and the links directly under it.
 */
package com.drarara.xdi.designer.generation.xsl.gene.process.internal;

import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.AltId;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.CodeEvent;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.GenerationMode;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.MdLink;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.ModelInfo;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Parameter;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Type;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.XslVariable;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Each instance is bound to the reader given at construction and keeps per-stream state (queue,
 * code flag, disablement stack) with no reset.
 */
public class OneProceParser {

	/**
	 * Names are built with only a local part, so they match unprefixed attributes in no namespace;
	 * ATT_EXECUTION_TRIGGER reads the attribute named mandatory.
	 */
	private static final javax.xml.namespace.QName ATT_ID = new QName("id");
	private static final javax.xml.namespace.QName ATT_GENERATION_CONDITION = new QName("generationCondition");
	private static final javax.xml.namespace.QName ATT_REPETITION_QUERY = new QName("repetitionQuery");
	private static final javax.xml.namespace.QName ATT_VALUE = new QName("value");
	private static final javax.xml.namespace.QName ATT_ORIGIN = new QName("origin");
	private static final javax.xml.namespace.QName ATT_NAME = new QName("name");
	private static final javax.xml.namespace.QName ATT_TARGET = new QName("target");
	private static final javax.xml.namespace.QName ATT_TARGET_ID = new QName("targetId");
	private static final javax.xml.namespace.QName ATT_GENERATION_TYPE = new QName("generationType");
	private static final javax.xml.namespace.QName ATT_TYPE = new QName("type");
	private static final QName ATT_CODE = new QName("code");
	private static final QName ATT_ORDER = new QName("order");
	private static final QName ATT_REPETITION_VARIABLE = new QName("repetitionVariableName");
	private static final QName ATT_IS_BEGIN =  new QName("isBeginAction");
	private static final QName ATT_DYNAMICNAME = new QName("dynamicName");
	private static final QName ATT_SEMAPHORENAME = new QName("semaphoreName");
	private static final QName ATT_ENCRYPTED = new QName("encrypted");
	private static final QName ATT_EXECUTION_CONDITION = new QName("executionCondition");
	private static final QName ATT_EXECUTION_TRIGGER = new QName("mandatory");
	private static final QName ATT_EXECUTION_TYPE = new QName("executionType");
	private static final QName ATT_META_INF = new QName("metaInf");
	private static final QName ATT_NBCYCLES = new QName("nbCycles");
	private static final QName ATT_REPETITIONPUBLISHPARAM = new QName("repetitionPublishParameters");
	private static final QName ATT_RESTARTPOINT = new QName("restartPoint");
	private static final QName ATT_STOPBINDONERROR = new QName("stopBindOnError");
	private static final QName ATT_TECHNOLOGY = new QName("technology");
	private static final QName ATT_ERRORTOLERATED = new QName("toleratedError");
	private static final QName ATT_REPETITION_TYPE = new QName("repetitionMode");
	private static final javax.xml.namespace.QName ATT_INPUT = new QName("input");
	private static final javax.xml.namespace.QName ATT_OUTPUT = new QName("output");
	private static final javax.xml.namespace.QName ATT_FAULT = new QName("fault");
	private static final javax.xml.namespace.QName ATT_PUBLISH_PARAMETER = new QName("publishParameters");
	private static final QName ATT_IS_ENABLED = new QName("enable");
	private static final QName ATT_VISIBILITY = new QName("visibility");
	private static final QName ATT_GENERATION_ORDER = new QName("generationOrder");
	private static final QName ATT_MODULE_XPATH_EXPRESSION = new QName("moduleXPathExpression");
	private static final QName ATT_MODULE_NAME = new QName("moduleName");

	/**
	 * Marker queued when a process, subProcess, actionCode, link or bindLink element closes;
	 * process and subProcess both report Type.PROCESS.
	 */
	class EndEvent {
		Type type;
		EndEvent(Type type) {
			this.type = type;
		}
	}
	/**
	 * Descriptor of an opened element. Links use the first constructor and fill linkTrgId,
	 * linkType and isBind, while roots and steps use the second, so fields a constructor does not
	 * set keep their defaults (enabled stays true on links).
	 */
	class Event {
		String objectId;
		String objectName;
		String geneCondition;
		String repetitionQuery;
		String repetitionQueryVar;
		String repetitionType;
		Type type;
		String linkTrgId;
		GenerationMode linkType;
		String actionCode;
		boolean isBeginAction = false;
		boolean isBind = false;
		ModelInfo modelInfo;
		boolean enabled = true;
		Integer generationOrder;
		String moduleName;

		/**
		 * linktype must be null or the exact name of a GenerationMode constant, otherwise valueOf
		 * throws IllegalArgumentException; null leaves linkType null.
		 */
		Event(String objectId, Type type, String targetID, String geneCondition, String linktype, boolean isBind, ModelInfo modelInfo, Integer generationOrder) {
			this.isBind = isBind;
			this.objectId=objectId;
			this.type = type;
			this.linkTrgId = targetID;
			this.geneCondition = geneCondition;
			if(linktype!=null) {
				this.linkType = GenerationMode.valueOf(linktype);
			}
			this.modelInfo=modelInfo;
			this.generationOrder=generationOrder;
		}
		

		Event(String objectId, Type type, String objectName, String geneCondition, String repetitionQuery, String repetitionQueryVar, String repetitionType, boolean isBeginAction, boolean enable, ModelInfo modelInfo, Integer generationOrder, String moduleXPathExpression, String moduleName) {
			this.objectId=objectId;
			this.type = type;
			this.geneCondition = geneCondition;
			this.objectName = objectName;
			this.repetitionQuery = repetitionQuery;
			this.repetitionQueryVar = repetitionQueryVar;
			this.isBeginAction = isBeginAction;
			this.modelInfo=modelInfo;
			this.repetitionType = repetitionType;
			this.enabled = enable;
			this.generationOrder=generationOrder;
			this.moduleName=moduleName;
			// An explicit moduleName wins; otherwise the XPath is wrapped as a placeholder, e.g.
			// moduleXPathExpression a/b becomes %x{a/b}x%.
			if(this.moduleName==null && moduleXPathExpression!=null) {
				this.moduleName = "%x{"+moduleXPathExpression+"}x%";
			}
		}
		

	}
	
	
	private static Logger logger = LogManager.getLogger(OneProceParser.class);

	/**
	 * FIFO of output objects of mixed types (Event, EndEvent, CodeEvent, MdLink, XslVariable,
	 * Parameter, AltId); next empties it before reading more input.
	 */
	private Queue<Object> eventQueue = new LinkedList<Object>();

	private XMLEventReader reader;

	/**
	 * Set by a code start tag and cleared at its end tag; while set, every character event is
	 * appended to codeBuffer.
	 */
	private boolean inCode = false;
	private StringBuffer codeBuffer = new StringBuffer();
	
	/**
	 * Non-empty only inside a disabled step: the bottom entry is the disabled subProcess or
	 * actionCode, and each nested element still open sits above it, so the stack mirrors the open
	 * element path.
	 */
	private Stack<StartElement> disablementStack = new Stack<StartElement>();

	OneProceParser(XMLEventReader reader) {
		this.reader = reader;
	}

	/**
	 * True while objects are queued or the reader has events; next can still return null when the
	 * remaining events, such as the document end, queue nothing.
	 */
	public boolean hasNext() {
		if (eventQueue.isEmpty() && !reader.hasNext()) {
			return false;
		}
		return true;
	}

	public Object next() throws XMLStreamException {

		if (!eventQueue.isEmpty()) {
			return eventQueue.poll();
		}
		// Keep pulling raw events until one yields output, since whitespace, unknown and
		// suppressed elements queue nothing.
		while (eventQueue.isEmpty() && reader.hasNext()) {
			handleEvent(reader.nextEvent());
		}
		if (!eventQueue.isEmpty()) {
			return eventQueue.poll();
		}
		// Reached only when the reader runs out without producing another object.
		return null;
	}

	public void handleEvent(XMLEvent ev) throws XMLStreamException {
		switch (ev.getEventType()) {
		case XMLStreamConstants.START_ELEMENT:
			handleStartElement(ev.asStartElement());
			break;
		case XMLStreamConstants.CHARACTERS:
			handleText(ev.asCharacters());
			break;
		case XMLStreamConstants.END_ELEMENT:
			handleEndElement(ev.asEndElement());
			break;
		// Comments, processing instructions, document start/end and other event kinds are ignored.
		default:
			break;

		}

	}


	private void handleEndElement(EndElement event) throws XMLStreamException {

		if(!disablementStack.isEmpty()) {
			boolean sendEvent = false;
			// When a link closes inside a disabled region, scan down to the nearest enclosing
			// step. The link itself is still on top and is skipped because it is no step. Its end
			// is forwarded only when that step is the disabled one at index 0, matching the start
			// rule.
			if(event.getName().getLocalPart().equals("link") || event.getName().getLocalPart().equals("bindLink")) {
				for(int i=disablementStack.size()-1;i>=0;i--) {
					if(disablementStack.get(i).getName().getLocalPart().equals("subProcess") || disablementStack.get(i).getName().getLocalPart().equals("actionCode")) {
						if(i==0) {
							sendEvent=true;
						}
						break;
					}
				}
			}
			// Pop this element; when the disabled step's own end tag pops the last entry the stack
			// is empty, so its EndEvent is still emitted below.
			disablementStack.pop();
			if(!sendEvent && !disablementStack.isEmpty()) {
				return;
			}
		}
		if (event.getName().getLocalPart().equals("process")) {
			eventQueue.add(new EndEvent(Type.PROCESS));
		} else if (event.getName().getLocalPart().equals("subProcess")) {
			eventQueue.add(new EndEvent(Type.PROCESS));
		} else if (event.getName().getLocalPart().equals("actionCode")) {
			eventQueue.add(new EndEvent(Type.ACTION));
		} else if (event.getName().getLocalPart().equals("code")) {
			// A code end tag without a recorded code start, for example one suppressed by
			// disablement, emits nothing.
			if (inCode) {
				eventQueue.add(new CodeEvent(codeBuffer.toString()));
				// Fresh buffer so the next code block starts empty.
				codeBuffer = new StringBuffer();
				inCode = false;

			}
		} else if (event.getName().getLocalPart().equals("link") || event.getName().getLocalPart().equals("bindLink")) {
			eventQueue.add(new EndEvent(Type.LINK));
		} 
	}

	private void handleText(Characters event) throws XMLStreamException {
		// Text outside code elements, including indentation whitespace, is dropped.
		if (inCode) {
			codeBuffer.append(event.getData());
		}

	}

	private void handleStartElement(StartElement event) throws XMLStreamException {
		if(!disablementStack.isEmpty()) {
			boolean sendEvent = false;
			// The current element is not pushed yet, so the scan sees only its ancestors. With
			// stack [disabled actionCode] a direct link is forwarded (i==0). With [disabled
			// subProcess, inner actionCode] the scan stops at index 1 and the link is suppressed.
			if(event.getName().getLocalPart().equals("link") || event.getName().getLocalPart().equals("bindLink")) {
				for(int i=disablementStack.size()-1;i>=0;i--) {
					if(disablementStack.get(i).getName().getLocalPart().equals("subProcess") || disablementStack.get(i).getName().getLocalPart().equals("actionCode")) {
						if(i==0) {
							sendEvent=true;
						}
						break;
					}
				}
			}
			
			// Every element is pushed, forwarded or not, so each end tag has a matching entry to
			// pop.
			disablementStack.push(event);
			if(!sendEvent) {
				return;
			}
		}
		if (event.getName().getLocalPart().equals("process")) {
			handleRoot(event);
		} else if (event.getName().getLocalPart().equals("metaDataLink")) {
			handleMdLink(event);
		}else if (event.getName().getLocalPart().equals("subProcess")
				|| event.getName().getLocalPart().equals("actionCode")) {
			handleStep(event);
		} else if (event.getName().getLocalPart().equals("code")) {
			handleCode(event);
		} else if (event.getName().getLocalPart().equals("link") || event.getName().getLocalPart().equals("bindLink")) {
			handleLink(event);
		} else if (event.getName().getLocalPart().equals("xslVariable")) {
			handleVariable(event);
		} else if (event.getName().getLocalPart().equals("parameter")) {
			handleParameter(event);
		}  else if (event.getName().getLocalPart().equals("altId")) {
			handleAltId(event);
		}
	}

	/**
	 * Returns null for a missing attribute, unlike direct getAttributeByName(...).getValue()
	 * calls, which throw NullPointerException when a required attribute is absent.
	 */
	private String readAttribute(StartElement event, QName name) {
		Attribute att = event.getAttributeByName(name);
		if(att!=null) {
			return att.getValue();
		}
		return null;
	}
	
	private void handleVariable(StartElement event) {
		String id = event.getAttributeByName(ATT_ID).getValue();
		String varType = event.getAttributeByName(ATT_TYPE).getValue();
		String code = event.getAttributeByName(ATT_CODE).getValue();
		String order = readAttribute(event, ATT_ORDER);
		String name = event.getAttributeByName(ATT_NAME).getValue();
		
		String visibility = readAttribute(event, ATT_VISIBILITY);
		// Only the exact value parent sets visibleInParent; any other value or none gives false.
		boolean visibleInParent = visibility==null?false:visibility.equals("parent");
		// Any type other than xsl or xpath, e.g. text, is coerced to xpath.
		if (!"xsl".equals(varType) && !"xpath".equals(varType)) {
			varType = "xpath";
		}
		// The sixth argument is false here and true for variables derived from a parameter's
		// metaInf in handleParameter.
		eventQueue.add(new XslVariable(id, varType, code, order, name, false, visibleInParent));
	}

	private void handleLink(StartElement event) throws XMLStreamException {
		// Only id is required; condition, target and generation type may be absent and stay null,
		// and bindLink differs from link only by the isBind flag.
		String id = event.getAttributeByName(ATT_ID).getValue();
		String generationCondition =readAttribute(event, ATT_GENERATION_CONDITION);
		String target = readAttribute(event, ATT_TARGET_ID);
		String linkType =readAttribute(event, ATT_GENERATION_TYPE);
		boolean isBind = event.getName().getLocalPart().equals("bindLink");
		// generationOrder is not read for links, so it is always null here.
		eventQueue.add(new Event(id, Type.LINK, target, generationCondition, linkType, isBind, createModelInfo(event), null));
	}

	/**
	 * Only sets the flag; handleText collects the text and handleEndElement emits it.
	 */
	private void handleCode(StartElement event) throws XMLStreamException {
		inCode = true;
	}
	private void handleMdLink(StartElement event) {
		// id, name and target are required; the remaining attributes are optional.
		String id = event.getAttributeByName(ATT_ID).getValue();
		String name = event.getAttributeByName(ATT_NAME).getValue();
		String target = event.getAttributeByName(ATT_TARGET).getValue();
		String input = readAttribute(event, ATT_INPUT);
		String output =readAttribute(event, ATT_OUTPUT);
		String fault =readAttribute(event, ATT_FAULT);
		String publishParameter =readAttribute(event, ATT_PUBLISH_PARAMETER);
		
		String visibility = readAttribute(event, ATT_VISIBILITY);
		boolean visibleInParent = visibility==null?false:visibility.equals("parent");
		
		eventQueue.add(new MdLink(target, id, name, input, output, fault, publishParameter, visibleInParent));
		
	}

	private void handleParameter(StartElement event) throws XMLStreamException {
		String id = event.getAttributeByName(ATT_ID).getValue();
		String value = event.getAttributeByName(ATT_VALUE).getValue();
		String name = event.getAttributeByName(ATT_NAME).getValue();
		String type = event.getAttributeByName(ATT_TYPE).getValue();
		String input = readAttribute(event, ATT_INPUT);
		String output =readAttribute(event, ATT_OUTPUT);
		String fault =readAttribute(event, ATT_FAULT);
		String metaInf = readAttribute(event, ATT_META_INF);
		
		// The Parameter is queued before any derived variable, so consumers see the parameter
		// first.
		eventQueue.add(new Parameter(id, value, name, type, input, output, fault));
		if(metaInf != null && !metaInf.trim().isEmpty()) {
			NodeList nodeList = parseMetaInf(metaInf, "xslVariableName");
			if(nodeList == null) {
				// A non-blank metaInf that fails to parse ends the stream with an
				// XMLStreamException built from Messages.OneProceParser_0, the parameter name and
				// the raw text.
				throw new XMLStreamException(String.format(Messages.OneProceParser_0, name, metaInf));
			}
			// Only the first xslVariableName element is used: its text becomes the variable name
			// and the parameter value becomes the variable code.
			if(nodeList.getLength() > 0) {
				String variableName = nodeList.item(0).getTextContent();
				// Defaults for attributes missing on that element: order -1, type xsl, not visible
				// in parent.
				Integer order = -1;
				String varType = "xsl";
				boolean visibleInParent = false;
				try {
					for(int i=0;i<nodeList.item(0).getAttributes().getLength();i++) {
						Node n = nodeList.item(0).getAttributes().item(i);
						if("order".equals(n.getNodeName())) {
							try {
								// A non-numeric order is ignored and -1 is kept.
								order = Integer.parseInt(n.getNodeValue());
							}catch(Exception e) {}
						} else if("type".equals(n.getNodeName())) {
							varType = n.getNodeValue();
						}
						else if("visibility".equals(n.getNodeName())) {
							String vis = n.getNodeValue();
							if("parent".equals(vis)) {
								visibleInParent=true;
							}
						}
					}
				}catch(Exception e) {
					
				}
				// Example: parameter p1 with value $x and metaInf <xslVariableName
				// order="2">v</xslVariableName> yields id p1_xslvar, type xsl, code $x, order
				// string 2, name v.
				eventQueue.add(new XslVariable(id+"_xslvar", varType, value, ""+order, variableName, true, visibleInParent));
			}
		}
			
	}
	
	/*
	 * <xslVariableName order="1">vmt</xslVariableName><xslVariableName order="2">vct</xslVariableName><xslVariableName order="0">vctt</xslVariableName>
	 */
	public static NodeList parseMetaInf(String xml, String tagName) {
		
		// Null or empty input returns null without parsing, the same result as a parse failure.
		if(xml!=null && !xml.isEmpty()) {
			// Wrapping adds a single root, so a fragment of several sibling elements parses as one
			// document.
			xml="<root>"+xml+"</root>";
			DocumentBuilderFactory parserFactory;
			try {
				parserFactory = DocumentBuilderFactory.newInstance();
				// Disable external entities to secure parsing of potentially untrusted XML data
		        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            DocumentBuilder parser = parserFactory.newDocumentBuilder();
	            Document document = parser.parse(new InputSource(new StringReader(xml)));
	            // Matches at any depth in document order and gives an empty list, not null, when
	            // none match.
	            NodeList nl = document.getElementsByTagName(tagName);
	            return nl;
			} catch (ParserConfigurationException | SAXException | IOException e) {
				logger.error("Metainf Parsing failed", e);
				return null;
			}
		}	
		return null;	
	}
	
	private void handleAltId(StartElement event) throws XMLStreamException {
		// Both value and origin are required; a missing one throws NullPointerException.
		String value = event.getAttributeByName(ATT_VALUE).getValue();
		String origin = event.getAttributeByName(ATT_ORIGIN).getValue();

		eventQueue.add(new AltId(origin, value));
	}

	private void handleStep(StartElement event) throws XMLStreamException {
		String id = event.getAttributeByName(ATT_ID).getValue();
		String name = event.getAttributeByName(ATT_NAME).getValue();
		Type type = null;
		// Only actionCode and subProcess are accepted; any other element name throws with
		// Messages.OneProceParser_1.
		if (event.getName().getLocalPart().equals("actionCode")) {
			type = Type.ACTION;
		} else if (event.getName().getLocalPart().equals("subProcess")) {
			type = Type.PROCESS;
		} else {
			throw new RuntimeException(Messages.OneProceParser_1);
		}
		String generationCondition = null;
		Attribute conditionAtt = event.getAttributeByName(ATT_GENERATION_CONDITION);
		// Blank conditions, e.g. whitespace only, are treated as absent.
		if(conditionAtt!=null && !conditionAtt.getValue().trim().isEmpty()) {
			generationCondition = conditionAtt.getValue();
		}
		
		String repetitionQuery = null;
		String repetitionQueryVar = null;
		Attribute repetitionQueryAtt = event.getAttributeByName(ATT_REPETITION_QUERY);
		// The repetition variable is read only when a non-blank repetition query exists; otherwise
		// both stay null.
		if(repetitionQueryAtt != null && !repetitionQueryAtt.getValue().trim().isEmpty()) {
			repetitionQuery = repetitionQueryAtt.getValue();
			
			repetitionQueryAtt = event.getAttributeByName(ATT_REPETITION_VARIABLE);
			if(repetitionQueryAtt != null && !repetitionQueryAtt.getValue().trim().isEmpty()) {
				repetitionQueryVar = repetitionQueryAtt.getValue();
			}
		}

		boolean isBeginAction = false;
		Attribute beginActionAtt = event.getAttributeByName(ATT_IS_BEGIN);
		if(beginActionAtt!=null) {
			// Boolean.valueOf gives true only for true in any letter case; other values give
			// false.
			isBeginAction = Boolean.valueOf(beginActionAtt.getValue());
		}
		
		boolean isEnabled = true;
		String enabledValue = readAttribute(event, ATT_IS_ENABLED);
		// Only the exact string false disables the step; FALSE or other values leave it enabled.
		if(enabledValue!=null && enabledValue.equals("false")) {
			isEnabled=false;
		}
		
		// A disabled step opens the disablement stack, and its Event is still queued with enabled
		// false. Nested content after it is filtered by handleStartElement and handleEndElement.
		// Finding the stack already non-empty throws Messages.OneProceParser_2.
		if(!isEnabled) {
			if(!disablementStack.isEmpty()) {
				throw new RuntimeException(Messages.OneProceParser_2);
			}
			disablementStack.push(event);
		}
		
		Integer generationOrder = null;
		try {
			// A missing attribute makes Integer.valueOf(null) throw NumberFormatException, as does
			// non-numeric text; both leave generationOrder null.
			generationOrder=Integer.valueOf(readAttribute(event, ATT_GENERATION_ORDER));
		} catch(Exception e) {}
		
		String moduleXpathExpression = null;
		try {
			moduleXpathExpression=readAttribute(event, ATT_MODULE_XPATH_EXPRESSION);
		} catch(Exception e) {}
		
		String moduleName = null;
		try {
			moduleName=readAttribute(event, ATT_MODULE_NAME);
		} catch(Exception e) {}
		
		// Both module values are passed so the Event constructor can prefer moduleName and fall
		// back to the wrapped XPath.
		eventQueue.add(new Event(id, type, name, generationCondition, repetitionQuery, repetitionQueryVar, readAttribute(event, ATT_REPETITION_TYPE), isBeginAction, isEnabled, createModelInfo(event), generationOrder, moduleXpathExpression, moduleName));
	}

	private void handleRoot(StartElement ev) throws XMLStreamException {
		// The root process is always a begin action and enabled, with no condition, repetition or
		// generation order.
		String id = ev.getAttributeByName(ATT_ID).getValue();
		String name = ev.getAttributeByName(ATT_NAME).getValue();

		eventQueue.add(new Event(id, Type.PROCESS, name, null, null, null, null, true, true, createModelInfo(ev), null, null, null));
	}
	/**
	 * Collects optional execution settings from the element; every missing attribute stays null.
	 */
	private ModelInfo createModelInfo(StartElement ev) {
		ModelInfo i = new ModelInfo();
		i.dynamicName = readAttribute(ev, ATT_DYNAMICNAME);
		i.encrypted = readAttribute(ev, ATT_ENCRYPTED);
		i.semaphoreName = readAttribute(ev, ATT_SEMAPHORENAME);
		
		i.executionCondition = readAttribute(ev, ATT_EXECUTION_CONDITION);
		// A blank executionCondition becomes null, like generation conditions in handleStep.
		if(i.executionCondition !=null && i.executionCondition.trim().isEmpty()) {
			i.executionCondition=null;
		}
		// executionTrigger is filled from the attribute named mandatory.
		i.executionTrigger =readAttribute(ev, ATT_EXECUTION_TRIGGER);
		
		i.srcId = readAttribute(ev, ATT_ID);
		i.executionType = readAttribute(ev, ATT_EXECUTION_TYPE);
		i.metaInf = readAttribute(ev, ATT_META_INF);
		
		i.nbCycles = readAttribute(ev, ATT_NBCYCLES);
		i.repetitionPublishParameters =readAttribute(ev, ATT_REPETITIONPUBLISHPARAM);
		i.restartPoint = readAttribute(ev, ATT_RESTARTPOINT);
		i.stopBindOnError = readAttribute(ev, ATT_STOPBINDONERROR);
		i.technologie = readAttribute(ev, ATT_TECHNOLOGY);
		i.toleratedErrors = readAttribute(ev, ATT_ERRORTOLERATED);
		return i;
	}


}
