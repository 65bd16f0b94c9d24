/*
 * Serializes a process instance graph to XML through a StAX writer. generate opens the document,
 * hands the root NodeInfo to a GraphVisitor that recursively writes each process, sub-process and
 * action element with its attributes, outgoing links, parameters, alt ids and action code, then
 * closes the writer. Many values come from generated code looked up by node-id keys, with model
 * values as fallback. For the root, XML fragments held in the helper's stream are re-parsed with
 * SAX and copied in by InjectionContentHandler. The writer, the escaping stream and the captured
 * compilation alt id are outer fields shared by both nested classes.
 */
package com.drarara.xdi.designer.generation.xsl.gene.process.internal;

import static com.drarara.xdi.designer.generation.xsl.gene.process.Graph.MD5;

import com.zenriza.a.PasswordManagerI;
import com.drarara.xdi.designer.generation.xsl.gene.process.GenerationEventHandler;
import com.drarara.xdi.designer.generation.xsl.gene.process.GenerationEventHandler.NodeInfo;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Action;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.AltId;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.ModelInfo;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Node;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Parameter;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Type;
import com.drarara.xdi.engine.common.DeliveryChecksumCertifier;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

public class XSLProcGenerator {

  /**
   * Chooses which element InjectionContentHandler copies from the fragment stream: connection or
   * metaDataLink.
   */
  private enum InjectionMode {
    CONNECTION, METADATALINK
  };

  /**
   * SAX handler that echoes a parsed fragment into the outer writer, but only inside subtrees
   * rooted at the element chosen by mode; everything outside them is dropped. Text is written only
   * when it arrives inside a CDATA section, since characters buffers only while cDataBuffer is
   * set.
   */
  class InjectionContentHandler implements ContentHandler, LexicalHandler
  {

    /**
     * Set on the matching start tag and cleared on its matching end tag; while true, every nested
     * element is copied regardless of its name.
     */
    boolean shouldWrite     = false;

    InjectionMode mode;
    /**
     * Non-null only between startCDATA and endCDATA inside a copied subtree.
     */
    StringBuffer  cDataBuffer=null;

    public InjectionContentHandler(InjectionMode mode) {
      this.mode = mode;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // Only the entry element's name is checked; once copying, children such as those under
      // connection are written without any name test.
      if (!shouldWrite) {
        if (mode.equals(InjectionMode.CONNECTION) && localName.equals("connection")) {
          shouldWrite = true;
        } else if (mode.equals(InjectionMode.METADATALINK) && localName.equals("metaDataLink")) {
          shouldWrite = true;
        }
      }
      if (shouldWrite) {
        try {
          // The element is written by qualified name, but attributes below are written by local
          // name only.
          writer.writeStartElement(qName);
          for (int i = 0; i < atts.getLength(); i++) {
            // Attribute mode is switched on just for each attribute write so the escaping stream
            // treats those bytes as attribute content, as in GraphVisitor.writeAttribute.
            escapedBufferOutputStream.setAttribute(true);
            writer.writeAttribute(atts.getLocalName(i), atts.getValue(i));
            escapedBufferOutputStream.setAttribute(false);
          }
        } catch (Exception ex) {
          throw new SAXException(ex);
        }
      }
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // The end tag is written before the name check, so the matching element itself is closed
      // before copying stops.
      if (shouldWrite) {
        try {
          writer.writeEndElement();
        } catch (Exception ex) {
          throw new SAXException(ex);
        }
        if (mode.equals(InjectionMode.CONNECTION) && localName.equals("connection")) {
          shouldWrite = false;
        } else if (mode.equals(InjectionMode.METADATALINK) && localName.equals("metaDataLink")) {
          shouldWrite = false;
        }
      }
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Only text inside a CDATA section is collected
      if (shouldWrite && cDataBuffer != null) {
        // Chunks are appended because SAX may deliver one CDATA section through several characters
        // calls.
        cDataBuffer.append(ch,start,length);
      }
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
    }

    @Override
    public void endDTD() throws SAXException {
    }

    @Override
    public void startEntity(String name) throws SAXException {
    }

    @Override
    public void endEntity(String name) throws SAXException {
    }

    @Override
    public void startCDATA() throws SAXException {
      if (shouldWrite) {
        // A fresh buffer per section keeps text from an earlier section out of the next one.
        cDataBuffer = new StringBuffer();
      }
    }

    @Override
    public void endCDATA() throws SAXException {
      if (shouldWrite) {
        try {
          // The whole collected section is emitted as a single CDATA block once it has ended.
          writer.writeCData(cDataBuffer.toString());
        } catch (XMLStreamException ex) {
          throw new SAXException(ex);
        }
        cDataBuffer = null;
      }
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
    }



  }

  /**
   * Depth-first walker that writes one element per node, nesting children inside their parent's
   * element.
   */
  class GraphVisitor {

    OneProcCompilation.GenerationHelper mapCode;

    /**
     * Keyed by normalized id over the whole traversal, so a clash between any two nodes in the
     * tree is caught, not just between siblings.
     */
    HashMap<String, GenerationEventHandler.NodeInfo> writtenNodeInfoMap = new HashMap<>();

    GraphVisitor(OneProcCompilation.GenerationHelper mapCode) {
      this.mapCode = mapCode;
    }

    public void accept(GenerationEventHandler.NodeInfo root) throws XMLStreamException {
      visit(root);
    }

    /**
     * Used for values that may need the escaping stream's attribute handling, such as conditions,
     * parameter values and dynamic names.
     */
    void writeAttribute(String name, String value) throws XMLStreamException {
      escapedBufferOutputStream.setAttribute(true);
      writer.writeAttribute(name, value);
      escapedBufferOutputStream.setAttribute(false);
    }

    /**
     * Order within an element: start tag, root namespace, id, name, begin flag, module, model
     * attributes, injected metaDataLink, links, parameters, alt ids, result code, children,
     * injected connection, end tag.
     */
    public void visit(NodeInfo n) throws XMLStreamException {
      String tagName = getTagName(n.getNode());
      // Link nodes have no tag name and are skipped entirely, along with anything beneath them.
      if (tagName == null && n.getNode().getType() == Type.LINK) {
        return;
      }
      writer.writeStartElement(tagName);
      boolean isRoot = false;
      // Only the parentless node declares the proc namespace, matching the proc:process tag
      // getTagName gives it.
      if (n.getNode().getParent() == null) {
        writer.writeNamespace("proc", "http://www.example.org/proc");
        isRoot = true;
      }

      writer.writeAttribute("id", n.getNormalizedId());
      // put returns the node previously stored under this id; non-null means two nodes normalized
      // to the same id, and generation aborts listing the diagnostic path, plus the other node's
      // path when it is a different node object.
      NodeInfo existingNode = writtenNodeInfoMap.put(n.getNormalizedId(), n);
      if (existingNode != null) {

        StringBuffer buf = new StringBuffer(n.getNode().getDiagnosticPath());
        if (n.getNode() != existingNode.getNode()) {
          buf.append("\n" + existingNode.getNode().getDiagnosticPath());
        }
        throw new XMLStreamException(String.format(Messages.XSLProcGenerator_0, existingNode.getName(), buf.toString()));
      }

      writer.writeAttribute("name", n.getName());
      writer.writeAttribute("isBeginAction", n.isBegin());

      if (n.getNode().getType() == Type.ACTION) {
        // Generated code under the key id.module takes priority; a null or blank value falls back
        // to the action's own module name, and with neither no module attribute is written.
        String module = mapCode.generatedCode.getCode(n.getId()+ ".module");
        if (module != null && !module.trim().isEmpty()) {
          writer.writeAttribute("module", module);
        }
        else if (((Action) n.getNode()).getModuleName()!=null) {
          writer.writeAttribute("module", ((Action) n.getNode()).getModuleName());
        }
      }

      writeAttributes(n, n.getNode().getModelInfo());

      if (isRoot) {
        // metaDataLink fragments are injected right after the root's attributes, ahead of its
        // links and children.
        writeXmlStuff(InjectionMode.METADATALINK);
      }

      // One link element is written per target and model info pair; a target with no model info
      // still gets a single plain link.
      for (NodeInfo o : n.getOutputSteps()) {
        Collection<ModelInfo> infos = n.getOutputInfo(o);
        if (infos != null && !infos.isEmpty()) {
          for (ModelInfo i : infos) {
            boolean isBind=false;

            if (n.isOutputBind(o, i)) {
              writer.writeStartElement("bindLink");
              writer.writeAttribute("bindType", "DirectBind");
              isBind=true;
            } else {
              writer.writeStartElement("link");
            }

            String cond = null;
            writer.writeAttribute("targetId", o.getNormalizedId());
            if (i != null) {
              if (i.executionCondition != null) {
                // The condition is looked up as generated code under
                // linkNodeId|--firstInputId.executionCondition; without such code the raw
                // condition from the model info is used.
                String linkNodeId = n.getLinkNodeIdFromOutputId(o.getId(), i.srcId);
                NodeInfo linkNode = Graph.getNodeInfo(linkNodeId);
                String linkNodeInput = (linkNode != null && !linkNode.getInputs().isEmpty() ? linkNode.getInputs().iterator().next().getId() : null);
                String s = mapCode.generatedCode.getCode(linkNodeId + "|--" + linkNodeInput + ".executionCondition");

                if (s == null)
                  s = i.executionCondition;

                  // Only non-bind links are wrapped, and only when the text does not already start
                  // with %e(...){; with default engine E, the condition x > 1 becomes %e(E){x >
                  // 1}e(E)%.
                  if (!isBind)
                    if (!s.trim().matches("(?s)%e\\([^\\)]+\\)\\{.*")) // If raw groovy script add engine
                      s = "%e("+defaultScriptingEngine+"){"+s+"}e("+defaultScriptingEngine+")%";

                // write attr
                cond = s;
                writeAttribute("executionCondition", s);
              }
              // mandatory defaults to 1 when no trigger is set, and executionType is written only
              // when it differs from OK.
              if (i.executionTrigger != null) {
                writer.writeAttribute("mandatory", i.executionTrigger);
              } else {
                writer.writeAttribute("mandatory", "1");
              }
              if (i.executionType != null && !i.executionType.equals("OK")) {
                writer.writeAttribute("executionType", i.executionType);
              }
            }



            // The id is computed after the condition is final, so the wrapped form of the
            // condition feeds the hash.
            writer.writeAttribute("id", generateLinkNormalizedId(n, o, i, cond));
            writer.writeEndElement();
          }
        } else {

          // Without model info the bind check is made with null, and the link id is built from the
          // two node ids and bind flag alone.
          if (n.isOutputBind(o, null)) {
            writer.writeStartElement("bindLink");
            writer.writeAttribute("bindType", "DirectBind");
          } else {
            writer.writeStartElement("link");
          }
          writer.writeAttribute("id", generateLinkNormalizedId(n, o, null, null));
          writer.writeAttribute("targetId", o.getNormalizedId());

          writer.writeEndElement();
        }
      }

      // Keys of parameters taken from generated code are recorded here so the stored-parameter
      // pass below skips them; for parameters with literal values key stays null.
      HashSet<String> handledParamKeys = new HashSet<>();
      String baseKey = n.getId()  + ".parameter.";
      for (Parameter p : n.getNode().getContext().getParameters()) {
        String key=null;
        // key is assigned inside the expression only when the parameter needs generation, giving
        // id.parameter.name.
        String val = p.needGeneration() ? mapCode.generatedCode.getCode(key=baseKey+p.name) : p.value;

        if (val != null) {
          handledParamKeys.add(key);
          writer.writeStartElement("parameter");
          writer.writeAttribute("name", p.name);
          writer.writeAttribute("type", p.type);

          // For an action, the CERTIFICATION_CHECKSUM value is replaced by a checksum of the
          // action code with CR and LF removed, taken from the same source as resultCode below.
          if (p.name.equals("CERTIFICATION_CHECKSUM") && n.getNode().getType() == Type.ACTION) {
            String code = ((Action) n.getNode()).needParse() ? mapCode.generatedCode.getCode(n.getId() + ".code")
                : ((Action) n.getNode()).getActionCode();
            code = code.replace("\r", "").replace("\n", "");
            val = DeliveryChecksumCertifier.getChecksumHelper(PasswordManagerI.b).generateCertifiedCheckSum(code, true);
          }
          writeAttribute("value", val);

          if (p.input != null) {
            writer.writeAttribute("input", p.input);
          }
          if (p.output != null) {
            writer.writeAttribute("output", p.output);
          }
          if (p.fault != null) {
            writer.writeAttribute("fault", p.fault);
          }

          writer.writeEndElement();
        }
      }

      if (n.getNode().getType() == Type.ACTION) {
        // Remaining stored parameters for the action are written as STRING; the name is the text
        // after the last dot, so A1.parameter.TIMEOUT gives TIMEOUT.
        for (String k : mapCode.generatedCode.getStoredParameterKeys(n.getId(), handledParamKeys)) {
          String val = mapCode.generatedCode.getCode(k);

          String name = k.substring(k.lastIndexOf(".") + 1);
          String type = "STRING";

          if (val != null) {
            writer.writeStartElement("parameter");
            writer.writeAttribute("name", name);
            writer.writeAttribute("type", type);
            writeAttribute("value", val);
            writer.writeEndElement();
          }
        }
      }



      for (AltId a : n.getNode().getAltId()) {
        // The first compilation-origin alt id met anywhere in the traversal becomes generate's
        // return value; later ones are still written but do not replace it.
        if (processCompilationAltId == null && a.origin.equals("compilation"))
          processCompilationAltId = a.value;
        writer.writeStartElement("altId");
        writer.writeAttribute("value", a.value);
        writer.writeAttribute("origin", a.origin);
        writer.writeEndElement();
      }

      // Iterated nodes get an iterationGroup alt id plus an iterationMode: Sequential when the
      // repetition type is null or Sequential, Parallelize for any other value.
      if (n.isInIteration()) {
        writer.writeStartElement("altId");
        writer.writeAttribute("value", n.getIterationGroup());
        writer.writeAttribute("origin", "iterationGroup");
        writer.writeEndElement();
        if (n.getNode().getRepetitionType() != null && !n.getNode().getRepetitionType().equals("Sequential")) {
          writer.writeStartElement("altId");
          writer.writeAttribute("value", "Parallelize");
          writer.writeAttribute("origin", "iterationMode");
          writer.writeEndElement();
        } else {
          writer.writeStartElement("altId");
          writer.writeAttribute("value", "Sequential");
          writer.writeAttribute("origin", "iterationMode");
          writer.writeEndElement();
        }
      }

      // Action code comes from generated code under id.code when the action needs parsing, else
      // from the action itself; blank code produces no resultCode element.
      if (n.getNode().getType() == Type.ACTION) {
        String code = ((Action) n.getNode()).needParse() ? mapCode.generatedCode.getCode(n.getId() + ".code")
            : ((Action) n.getNode()).getActionCode();
        if (code != null && !code.trim().isEmpty()) {
          writer.writeStartElement("resultCode");
          writer.writeCData(code);
          writer.writeEndElement();
        }
      }

      // Children are visited only after this node's own content, so they nest inside its element
      // after its links and parameters.
      for (NodeInfo c : n.getChildren()) {
        visit(c);
      }

      if (isRoot) {
        // connection fragments are appended last in the root, after every child element.
        writeXmlStuff(InjectionMode.CONNECTION);
      }

      writer.writeEndElement();
    }

    /**
     * Hashes src|trg| followed by optional bind|, trigger|, type| and the condition; for example
     * source a, target b, no bind, trigger 1, type OK and no condition hash the text a|b|1|OK|.
     */
    private String generateLinkNormalizedId(NodeInfo src, NodeInfo trg, ModelInfo i, String cond) {
      StringBuffer b = new StringBuffer();
      b.append(src.getNormalizedId());
      b.append("|");
      b.append(trg.getNormalizedId());
      b.append("|");
      if (src.isOutputBind(trg, i)) {
        b.append("bind");
        b.append("|");
      }
      if (i != null) {
        if (i.executionTrigger != null) {
          b.append(i.executionTrigger);
          b.append("|");
        }
        if (i.executionType != null) {
          b.append(i.executionType);
          b.append("|");
        }
      }
      if (cond!=null) {
        b.append(cond);
      }
      String normalizedId = MD5(b.toString());
      return normalizedId;
    }

    /**
     * Parses the helper's fragment stream as UTF-8 and lets InjectionContentHandler copy the
     * elements for the given mode into the writer.
     */
    private void writeXmlStuff(InjectionMode mode) throws XMLStreamException {
      try {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parserFactory.setFeature("http://xml.org/sax/features/validation", false);
        // Namespace awareness makes the parser report local names, which the handler's connection
        // and metaDataLink checks compare against.
        parserFactory.setNamespaceAware(true);

        SAXParser parser = parserFactory.newSAXParser();
        XMLReader saxReader = parser.getXMLReader();

        InjectionContentHandler handler = new InjectionContentHandler(mode);

        // Registering the lexical handler is what delivers startCDATA and endCDATA; without it no
        // fragment text would be copied.
        saxReader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        saxReader.setContentHandler(handler);

        // The stream is reset before parsing because the root reads it once for metaDataLink and
        // once for connection.
        mapCode.mdStuffToInject.reset();

        Reader reader = new BufferedReader(new InputStreamReader(mapCode.mdStuffToInject, "UTF-8"));
        InputSource source = new InputSource(reader);

        try {
          saxReader.parse(source);
        } finally {
          reader.close();
          mapCode.mdStuffToInject.close();
        }
      } catch (Throwable t) {
        // Any failure, including parse errors, is rethrown as an XMLStreamException with the cause
        // attached.
        throw new XMLStreamException(Messages.XSLProcGenerator_1, t);
      }

    }

    /**
     * dynamicName and semaphoreName come from generated code when the model says they need
     * parsing; the other fields are copied as-is when non-empty, with toleratedErrors written as
     * toleratedError and technologie as technology.
     */
    private void writeAttributes(NodeInfo n, ModelInfo modelInfo) throws XMLStreamException {

      String dynName = modelInfo.needParse4DynamicName()?mapCode.generatedCode.getCode(n.getId()+".dynamicName"):modelInfo.dynamicName;
      if (dynName!=null && !dynName.isEmpty()) {
        writeAttribute("dynamicName", dynName);
      }
      String semaphoreName = modelInfo.needParse4SemaphoreName()?mapCode.generatedCode.getCode(n.getId()+".semaphoreName"):modelInfo.semaphoreName;
      if (semaphoreName!=null && !semaphoreName.trim().isEmpty()) {
        writeAttribute("semaphoreName", semaphoreName);
      }
      if (modelInfo.encrypted != null && !modelInfo.encrypted.isEmpty()) {
        writer.writeAttribute("encrypted", modelInfo.encrypted);
      }
      if (modelInfo.metaInf != null && !modelInfo.metaInf.isEmpty()) {
        writeAttribute("metaInf", modelInfo.metaInf);
      }
      if (modelInfo.nbCycles != null && !modelInfo.nbCycles.isEmpty()) {
        writer.writeAttribute("nbCycles", modelInfo.nbCycles);
      }
      if (modelInfo.restartPoint != null && !modelInfo.restartPoint.isEmpty()) {
        writer.writeAttribute("restartPoint", modelInfo.restartPoint);
      }
      if (modelInfo.stopBindOnError != null && !modelInfo.stopBindOnError.isEmpty()) {
        writer.writeAttribute("stopBindOnError", modelInfo.stopBindOnError);
      }
      if (modelInfo.toleratedErrors != null && !modelInfo.toleratedErrors.isEmpty()) {
        writer.writeAttribute("toleratedError", modelInfo.toleratedErrors);
      }
      if (modelInfo.technologie != null && !modelInfo.technologie.isEmpty()) {
        writer.writeAttribute("technology", modelInfo.technologie);
      }
      if (modelInfo.repetitionPublishParameters != null && !modelInfo.repetitionPublishParameters.isEmpty()) {
        writer.writeAttribute("repetitionPublishParameters", modelInfo.repetitionPublishParameters);
      }
    }

    /**
     * Root processes map to proc:process, nested ones to subProcess, actions to actionCode; any
     * other type yields null.
     */
    private String getTagName(Node node) {
      switch (node.getType()) {
        case PROCESS:
          if (node.getParent() == null)
            return "proc:process";
          else
            return "subProcess";
        case ACTION:
          return "actionCode";
        default:
          return null;
      }

    }

  }

  private XMLStreamWriter                             writer;
  /**
   * Filled during traversal from the first compilation-origin alt id and returned by generate.
   */
  private String                                      processCompilationAltId;

  /**
   * Assigned by generate before traversal and toggled into attribute mode around attribute writes.
   */
  private OneProcCompilation.EscapingAttributeBufferedOutputStream    escapedBufferOutputStream;

  private String defaultScriptingEngine;

  public XSLProcGenerator(XMLStreamWriter writer, String defaultScriptingEngine) {
    this.writer = writer;
    this.defaultScriptingEngine=defaultScriptingEngine;
  }

  /**
   * Writes the XML 1.0 declaration, visits the whole tree, then ends the document and closes the
   * writer; returns the captured compilation alt id, or null when none was found.
   */
  public String generate(Graph graph, NodeInfo instanceGraph, OneProcCompilation.GenerationHelper mapCode, OneProcCompilation.EscapingAttributeBufferedOutputStream escapedOutputStream) throws XMLStreamException {
    this.escapedBufferOutputStream = escapedOutputStream;
    writer.writeStartDocument("1.0");

    GraphVisitor visitor = new GraphVisitor(mapCode);
    visitor.accept(instanceGraph);

    writer.writeEndDocument();
    writer.close();
    return processCompilationAltId;
  }


}
