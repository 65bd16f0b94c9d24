/*
 * Reads an externalization configuration with SAX into a tree of node and attribute records, then
 * writes that tree back out as an ex:externalize document. During parsing, this class is itself
 * the content handler: a stack tracks the enclosing node, and currentAtt/currentAttValue route
 * element text into the right value slot. prepareExternalization must run before generateConf,
 * because writing starts from the root that parsing creates. Writing replaces externalized tokens
 * in generated code with their resolved values, and copies at most one level icon per defType into
 * the runtime metadata images folder.
 */
package com.drarara.xdi.designer.generation.xsl.gene.process.internal.configuration;

import com.drarara.xdi.designer.generation.xsl.gene.GenerationMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Used to extract all externalized expressions and map them in configurations
 */
public class ExternalisationGenerator implements ContentHandler{
	
	/**
	 * One parsed ex:node, keyed by id; children and attributes keep document order for output.
	 */
	class NodeInfo{
		String id, xmlName, defType;
		String name;
		List<NodeInfo>childrenNodes = new ArrayList<>();
		List<AttInfo>attributeInfos = new ArrayList<>();
		Map<String, AttInfo>attributesMap = new HashMap<>();
	}
	
	/**
	 * One externalized attribute; each values entry is {text} or {text, key}, where text is filled
	 * in from character events.
	 */
	class AttInfo{
		String  xmlName, displayName, type;
		List<String[]>values = new ArrayList<>();
	}
	
	private Logger logger = LogManager.getLogger(ExternalisationGenerator.class);
	/**
	 * Every node seen, by id, so a repeated ex:node id reuses its first record rather than adding
	 * a second child.
	 */
	private HashMap<String, NodeInfo>nodeInfo = new HashMap<>();
	/**
	 * Attribute whose value elements are being collected; null when value elements must be
	 * ignored.
	 */
	private AttInfo currentAtt;
	private String[]currentAttValue;
	/**
	 * Enclosing nodes during parsing; the bottom entry is the synthetic root.
	 */
	private Stack<NodeInfo>nodes = new Stack<>();
	private NodeInfo root = null;
	private GenerationMap generationMap;
	/**
	 * Keys are "nodeId.attributeXmlName", the same form as the attributesIndex keys used in
	 * generateConf.
	 */
	private HashMap<String, AttInfo>externalizedAttributesId = new HashMap<>();
	private File levelIconsFolder;
	/**
	 * defTypes whose icon copy was already attempted, so each one is tried at most once.
	 */
	private Set<String> createdIconsLevels = new HashSet<>();
	private Map<String,URI> levelsIcons;
	
	ExternalisationGenerator(GenerationMap generationMap, String torrimexRuntimePath, Map<String,URI> levelsIcons){
		
		this.generationMap = generationMap;
		// The images folder is created up front so generateLevelIcon can open files in it
		// directly.
		this.levelIconsFolder = new File(torrimexRuntimePath+"/build/tmp/wrk2/___internal___/metadata/images");
		this.levelIconsFolder.mkdirs();
		this.levelsIcons = levelsIcons;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		// No locator
	}

	@Override
	public void startDocument() throws SAXException {
		
	}

	@Override
	public void endDocument() throws SAXException {		
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		//No prefix mapping
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		//No prefix mapping
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException {
		// The document element, whatever its name, becomes the root; only later elements are
		// interpreted.
		if(nodes.isEmpty()) {
			nodes.push(root = new NodeInfo());
		}
		else if(qName.equals("ex:node")) {
			createNodeInfo(atts);
		}else if(qName.equals("ex:attribute")) {
			AttInfo att = createAttInfo(atts);
			this.currentAtt = att;
		}else if(localName.equals("value")) {
			if(this.currentAtt != null) {
				String k = atts.getValue("key");
				// A keyed value starts with null text so the first character chunk replaces it; an
				// unkeyed value starts with "" and only ever appends.
				if(k != null) {
					this.currentAttValue = new String[] {null, k};
				}else {
					this.currentAttValue = new String[] {""};
				}
				this.currentAtt.values.add(this.currentAttValue);
			}
		}else if(qName.equals("ex:inheritedAttribute")) {
			String s = atts.getValue("attributeId");
			if(s != null) {
				String[] p = s.split("\\.");
				String nodeId = p[0];
				String attribute = p[1];
				Collection<String>c = this.inheritedAttributes.get(nodeId);
				if(c == null) {
					this.inheritedAttributes.put(nodeId, c = new HashSet<>());
				}
				c.add(attribute);
			}
		}
	}
	
	/**
	 * Returns the existing record for a repeated id without re-adding it as a child, but pushes it
	 * either way so the matching endElement pop stays balanced.
	 */
	private NodeInfo createNodeInfo(Attributes atts) {
		NodeInfo res = this.nodeInfo.get(atts.getValue("id"));
		if(res == null) {
			res = new NodeInfo();
			res.defType = atts.getValue("defType");
			res.id =  atts.getValue("id");
			res.name = atts.getValue("name");
			res.xmlName = atts.getValue("xmlName");
			this.nodeInfo.put(res.id, res);
			this.nodes.peek().childrenNodes.add(res);
		}
		this.nodes.push(res);
		return res;
	}
	
	public Set<String> getExternalizedAttributesId(){
		return this.externalizedAttributesId.keySet();
	}
	
	/**
	 * Returning null here makes startElement drop the following value elements. That happens for
	 * "reference" attributes and for an xmlName already seen on the same node.
	 */
	private AttInfo createAttInfo(Attributes atts) {
		AttInfo res = this.nodes.peek().attributesMap.get(atts.getValue("xmlName"));
		if(res == null) {
			res = new AttInfo();
			res.displayName = atts.getValue("displayName");
			res.type = atts.getValue("type");
			res.xmlName = atts.getValue("xmlName");
			if("reference".equals(res.type)) {
				return null;
			}
			this.externalizedAttributesId.put(this.nodes.peek().id+"."+res.xmlName, res);
			this.nodes.peek().attributeInfos.add(res);
			this.nodes.peek().attributesMap.put(res.xmlName, res);
			return res;
		}
		return null;
	}

	/**
	 * Only ex:node is popped; the root element never is, so root stays at the bottom of the stack.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(qName.equals("ex:node")) {
			this.nodes.pop();
		}else if(localName.equals("value")) {
			this.currentAttValue = null;
		}else if(qName.equals("ex:attribute")) {
			this.currentAtt = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split text into several calls, so chunks are concatenated into the open value.
		if(this.currentAttValue != null) {
			if(this.currentAttValue[0] == null) {
				this.currentAttValue[0] = new String(ch, start, length);
			}else {
				this.currentAttValue[0]+= new String(ch, start, length);
			}
		}
	}
	
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		
	}
	
	/**
	 * Maps a token such as prefix+3+suffix to the generation-map key of the attribute that holds
	 * index 3.
	 */
	HashMap<String, String>externalizedValuesKeyGen = new HashMap<>();
	
	HashMap<String, Integer>attributesIndex;
	private Pattern externalizationRegexPattern;
	
	/**
	 * Requires prepareExternalization to have run first, because root is read here.
	 */
	public void generateConf(XMLStreamWriter writer, HashMap<String, Integer>attributesIndex,  String prefix, String suffix) throws SAXException, IOException, XMLStreamException{
		this.attributesIndex = attributesIndex;
		// prefix and suffix are inserted into the regex as written; group 1 is the whole token and
		// group 2 is its index digits.
		this.externalizationRegexPattern = Pattern.compile("("+prefix+"([0-9]+)"+suffix+")");
		for(String s : attributesIndex.keySet()) {
			Integer index = attributesIndex.get(s);
			int i = s.indexOf(".");
			// For example, key "n1.title" with index 3 maps token prefix+"3"+suffix to
			// "ext.n1.attribute.title". Only the first dot splits the key.
			String externalizedKey = "ext." +s.substring(0, i)+".attribute." + s.substring(i+1);
			this.externalizedValuesKeyGen.put(prefix+index+suffix, externalizedKey);
		}
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("ex:externalize");
		writer.writeNamespace("ex", "http://www.torrimex.com/externalize");
		for(NodeInfo i : this.root.childrenNodes) {
			write(i, writer);
		}
		writer.writeEndElement();
		writer.writeEndDocument();
	}
	
	/**
	 * Fills root, nodeInfo, externalizedAttributesId and inheritedAttributes from the stream,
	 * which is read as UTF-8.
	 */
	public void prepareExternalization(InputStream wrk1ConfStream) throws Exception{		
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// External entities and external DTD loading are disabled, and validation is off.
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parserFactory.setFeature("http://xml.org/sax/features/validation", false);
		// Namespace awareness is what lets "value" be matched by localName in the handlers.
		parserFactory.setNamespaceAware(true);
		SAXParser parser = parserFactory.newSAXParser();
		XMLReader saxReader =  parser.getXMLReader();
		saxReader.setContentHandler(this);
		Reader reader = new BufferedReader(new InputStreamReader(wrk1ConfStream, "UTF-8"));
		InputSource source = new InputSource(reader);
		try{
			saxReader.parse(source);
		}finally {
			reader.close();
		}
	}
	private HashMap<String, Collection<String>>inheritedAttributes = new HashMap<>();
	
	public HashMap<String, Collection<String>> getInheritedAttributes(){
		return this.inheritedAttributes;
	}
	
	/**
	 * Writes the node, then its attributes, then recurses into its children, so the output nests
	 * as the input did.
	 */
	private void write(NodeInfo node, XMLStreamWriter writer) throws XMLStreamException{
			writer.writeStartElement("ex:node");
			writer.writeAttribute("xmlName", node.xmlName);
			if(node.name != null) {
				writer.writeAttribute("name", node.name);
			}
			writer.writeAttribute("id", node.id);
			writer.writeAttribute("defType", node.defType);
			// Set.add returns false for a defType already seen, so each icon is copied at most
			// once per generator.
			if(this.createdIconsLevels.add(node.defType)){
				generateLevelIcon(node.defType);
			}
			for(AttInfo i : node.attributeInfos) {
				Integer attributeIndex = this.attributesIndex.get(node.id +"."+i.xmlName);
				writer.writeStartElement("ex:attribute");
				writer.writeAttribute("xmlName", i.xmlName);
				writer.writeAttribute("displayName", i.displayName);
				writer.writeAttribute("type", i.type);
				if(attributeIndex != null) {
					writer.writeAttribute("index", ""+attributeIndex);
				}
				for(String[] s : i.values) {
					
					writer.writeStartElement("value");
					// Only {text, key} entries carry a key; {text} entries do not.
					if(s.length > 1)
						writer.writeAttribute("key", s[1]);
					if(s[0] != null ) {
						// Generated code is looked up first as an attribute, then as text. If
						// neither exists, the parsed value text is written unchanged.
						String genValue = this.generationMap.getCode(node.id + ".attribute."+i.xmlName);
						if(genValue == null) {
							genValue = this.generationMap.getCode(node.id + ".text."+i.xmlName);
						}
						if(genValue != null) {
							Matcher m = this.externalizationRegexPattern.matcher(genValue);
							StringBuffer b = new StringBuffer();
							int cur = 0;
							// Text between tokens is copied as is. Each token is replaced by the
							// resolved value, or failing that by the first value text of the
							// attribute with the same index, or else kept as written.
							while(m.find()) {
								b.append(genValue.substring(cur, m.start(1)));
								String ext = m.group(1);
								String extK = this.externalizedValuesKeyGen.get(ext);
								String extV = null;
								if(extK != null) {
									extV = this.generationMap.getCode(extK);
								}
								if(extV == null) {
									// Fall back to the raw value of the attribute having this index
									for(String att : this.attributesIndex.keySet()) {
										Integer index = this.attributesIndex.get(att);
										// Index comparison is numeric, so digits "03" still match
										// index 3.
										if(index.intValue() == Integer.valueOf(m.group(2)).intValue()) {
											extV = this.externalizedAttributesId.get(att).values.get(0)[0];
											break;
										}
									}
								}
								if(extV != null) {
									b.append(extV);
								}else {
									b.append(ext);
								}
								cur = m.end(1);
							}
							// Appends whatever follows the last token, or the whole string when no
							// token matched.
							if(cur < genValue.length()) {
								b.append(genValue.substring(cur));
							}
							genValue = b.toString();
							writer.writeCData(genValue);
						}else {
							writer.writeCData(s[0]);
						}
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			for(NodeInfo i : node.childrenNodes) {
				write(i, writer);
			}
			writer.writeEndElement();
	}

	/**
	 * Copies the icon resource mapped to defType into defType.png. Without a map or an entry for
	 * defType, nothing is copied.
	 */
	private void generateLevelIcon(String defType){
		if(this.levelsIcons == null){
			return;
		}
		URI uri = this.levelsIcons.get(defType);
		
		if(uri != null){
			OutputStream os = null;
			InputStream is = null;
			try{
				is = new BufferedInputStream(uri.toURL().openStream());
				// An existing file of the same name is overwritten.
				os = new BufferedOutputStream(new FileOutputStream(this.levelIconsFolder.getPath()+"/"+defType+".png"));
				byte[] buffer = new byte[2048];
				int i = -1;
				while((i = is.read(buffer)) != -1){
					os.write(buffer, 0, i);
				}
			}catch(Exception ex){
				//No icon correctly copied
			}finally {
				// Streams are closed even after a failed copy; close errors are only logged.
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						this.logger.error("unexpected", e);
					}
				}
				if(os != null){
					try {
						os.close();
					} catch (IOException e) {
						this.logger.error("unexpected", e);
					}
				}
			}
		}
		
	}
	
}
