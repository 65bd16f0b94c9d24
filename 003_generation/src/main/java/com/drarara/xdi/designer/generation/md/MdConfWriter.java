/*
 * Turns the event stream of an MdReader into an XML document that lists, for one configuration
 * name, each node that ends up with externalized attribute values, nested inside its ancestor
 * nodes. Nodes are tracked on a stack, and each node's pending attributes and externalization
 * flags are kept in maps keyed by that node. An "ex:node" element is written only once the node,
 * or one of its descendants, has an attribute left to write; any ancestors not yet written are
 * opened first. Call startRoot, then handle for each event, then closeRoot;
 * setAttributesDefaultValues must come before the node events it should affect.
 */
package com.drarara.xdi.designer.generation.md;

import com.drarara.xdi.designer.generation.md.Md2XmlConverter.AttributeDefaultValueEvaluator;
import com.drarara.xdi.designer.generation.md.MdReader.AttributeEvent;
import com.drarara.xdi.designer.generation.md.MdReader.ConfEvent;
import com.drarara.xdi.designer.generation.md.MdReader.EndConf;
import com.drarara.xdi.designer.generation.md.MdReader.EndNode;
import com.drarara.xdi.designer.generation.md.MdReader.Event;
import com.drarara.xdi.designer.generation.md.MdReader.ExternalizeEvent;
import com.drarara.xdi.designer.generation.md.MdReader.NodeEvent;
import com.torrimex.tech.Level;
import com.torrimex.tech.Property;
import com.torrimex.tech.PropertyType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamWriter;

public class MdConfWriter {

  private XMLStreamWriter mdtoXmlWriter;
  private String confName;
  /**
   * Nodes between their NodeEvent and their EndNode, with the innermost on top.
   */
  private Stack<NodeEvent> stack = new Stack<>();
  /**
   * The subset of stack whose start element has already been written, in nesting order, so each
   * end element closes the right node.
   */
  private Stack<NodeEvent> opened = new Stack<>();
  private Map<NodeEvent,Map<String, AttributeEvent>> attributes = new HashMap<>();
  /**
   * Per node, attribute code to whether it is externalized; an entry here overrides the Property's
   * own default.
   */
  private Map<NodeEvent,Map<String, Boolean>> externalization = new HashMap<>();
  /**
   * Set between a ConfEvent and its EndConf; null outside any configuration.
   */
  private ConfEvent currentConf;
  private AttributeDefaultValueEvaluator defaultAttributeEvaluator = null;


  public MdConfWriter(XMLStreamWriter writer,String confName) {
    this.mdtoXmlWriter = writer;
    this.confName=confName;
  }
  public void setAttributesDefaultValues(AttributeDefaultValueEvaluator evaluator) {
    this.defaultAttributeEvaluator = evaluator;
  }
  
  /**
   * Writes one empty element per id at the writer's current position; an empty collection writes
   * nothing.
   */
  public void writeInheritanceInfo(Collection<String> inheritedAttributes) throws Exception {
    for (String s : inheritedAttributes) {
      mdtoXmlWriter.writeStartElement("ex:inheritedAttribute");
      mdtoXmlWriter.writeAttribute("attributeId", s);
      mdtoXmlWriter.writeEndElement();
    }
  }

  /**
   * Each event type has its own branch; an event of any other type is ignored.
   */
  public void handle(Event event) throws Exception {
    if (event instanceof NodeEvent) handleNode((NodeEvent)event);
    else if (event instanceof EndNode) handleNode((EndNode)event);
    else if (event instanceof AttributeEvent) handleAttribute((AttributeEvent)event);
    else if (event instanceof ConfEvent) currentConf = ((ConfEvent)event);
    else if (event instanceof EndConf) currentConf = null;
    else if (event instanceof ExternalizeEvent) handleExternalize((ExternalizeEvent)event);

  }

  /**
   * Applies the flag to the innermost open node, so a node must be on the stack. A later event for
   * the same code replaces the earlier flag.
   */
  private void handleExternalize(ExternalizeEvent event) throws Exception {
    if (currentConf != null) // not in a configuration : we don't care
      if (!currentConf.confName.equals(confName)) // not the right configuration
        return; 
    Map<String,Boolean> m = externalization.get(stack.peek());
    if (m == null) externalization.put(stack.peek(), m = new HashMap<>());
    m.put(event.defType, event.enabled);


  }

  /**
   * Prunes before popping, because the pruning reads the top of the stack. c is read before the
   * pop, so if pruning removed the map, c is now empty and nothing is written.
   */
  private void handleNode(EndNode event) throws Exception {
    computeExternalizedAttributes(stack.peek());
    Map<String,AttributeEvent> c = attributes.get(stack.peek());
    NodeEvent ev = stack.pop();
    if (!opened.isEmpty() && opened.peek() == ev) {
      opened.pop();
      mdtoXmlWriter.writeEndElement();
    }
    else if (c != null) {
      if (!c.isEmpty()) {
        serialize(ev);
        opened.pop();
        mdtoXmlWriter.writeEndElement();
      }
    }
  }

  /**
   * Only codes the node's Level knows are kept. A value-less event stores nothing but still sets
   * the flag.
   */
  private void handleAttribute(AttributeEvent event) {

    if (currentConf != null) // not in a configuration : we don't care
      if (!currentConf.confName.equals(confName)) 
        return; 
    Level curLvl = stack.peek().lvl;
    Property prop = curLvl.getAttributeByCode(event.defType);
    if (prop != null) {
      Map<String, AttributeEvent> c = attributes.get(stack.peek());
      if (c == null) attributes.put(stack.peek(), c = new HashMap<>());
      if (event.value != null || event.values != null || event.map != null)
        c.put(event.defType, event);
      // Inside the matching configuration, any attribute set there is forced to externalized;
      // outside a configuration only properties that externalize by default are flagged.
      if (currentConf != null) {
        Map<String,Boolean> map = externalization.get(stack.peek());
        if (map == null) externalization.put(stack.peek(), map = new HashMap<String,Boolean>());
        map.put(event.defType, true);
      }
      else {

        if (prop.isExternalize()) {
          Map<String,Boolean> map = externalization.get(stack.peek());
          if (map == null) externalization.put(stack.peek(), map = new HashMap<String,Boolean>());
          map.put(event.defType, true);
        }
      }
    }
  }

  /**
   * Before pushing the child, the parent is written if it still has attributes, so the parent's
   * start element and attributes come before anything the child writes.
   */
  private void handleNode(NodeEvent event) throws Exception {
    if (!stack.isEmpty()) {
      computeExternalizedAttributes(stack.peek());
      Map<String,AttributeEvent> c = attributes.get(stack.peek());
      if (c != null && !c.isEmpty())  serialize(stack.peek());
    }
    stack.push(event);
    if (defaultAttributeEvaluator != null) {
      // Default values seed the new node's attributes under each property's full code; a later
      // AttributeEvent with the same code replaces the default.
      List<AttributeEvent> atts = defaultAttributeEvaluator.getDefaultValues(event.id).stream().map(v-> AttributeEvent.of(v.prop.getFullCode(), v.prop.getXmlName(), v.value, null, null, null, null)).collect(Collectors.toList());
      if (!atts.isEmpty()) {
        Map<String, AttributeEvent> ev = new HashMap<>();
        atts.forEach(v->ev.put(v.defType, v));
        attributes.put(event, ev);
      }
    }
  }

  /**
   * Both callers pass the top of the stack, so ev and stack.peek() are the same node.
   */
  private void computeExternalizedAttributes(NodeEvent ev) {
    
    Map<String,AttributeEvent> atts = attributes.get(stack.peek());
    Map<String,Boolean> externalizRules = externalization.get(ev);
    // With no rules, only attributes whose Property externalizes by default survive. With rules,
    // only codes whose rule is false are dropped; codes without a rule stay.
    if (externalizRules == null) {
      if (atts != null) {
        for (String s : new ArrayList<>(atts.keySet())) {
          Property p = ev.lvl.getAttributeByCode(s);
          if (p != null && p.isExternalize()) continue;
          atts.remove(s);
        }
        // An emptied map is removed so that callers see no pending attributes for the node.
        if (atts.isEmpty()) attributes.remove(stack.peek());
      }
    }
    else {
      if (atts != null) {
        for (String s : externalizRules.keySet()) {
          Boolean b = externalizRules.get(s);
          if (!b) atts.remove(s);
        }
        if (atts.isEmpty()) attributes.remove(stack.peek());
      }
    }
    
  }

  /**
   * Walks the stack from the bottom up to ev and opens each unopened ancestor first. The opened
   * check stops a node from being written twice. The element is left open; handleNode(EndNode)
   * closes it.
   */
  private void serialize(NodeEvent ev) throws Exception {
    for (NodeEvent e : stack) {
      if (e==ev) break;
      if (!opened.contains(e)) serialize(e);
    }
    if (opened.contains(ev)) return;    
    opened.push(ev);
    mdtoXmlWriter.writeStartElement("ex:node");
    mdtoXmlWriter.writeAttribute("xmlName",ev.lvl.getXmlName());
    mdtoXmlWriter.writeAttribute("name", ev.name == null?"":ev.name);
    mdtoXmlWriter.writeAttribute("id", ev.id);
    mdtoXmlWriter.writeAttribute("defType", ev.defType);
    // Removing both maps means the node's attributes are written only once.
    Map<String, AttributeEvent> atts = attributes.remove(ev);
    Map<String,Boolean> externalizRules = externalization.remove(ev);
    if (atts != null) {
      for (AttributeEvent a : atts.values()) {
        Property p = ev.lvl.getAttributeByCode(a.defType);
        // REFERENCE properties are never written.
        if (p != null && p.getType() != PropertyType.REFERENCE) {
          Boolean externalized = null;
          if (externalizRules != null) {
            Boolean  b = externalizRules.get(p.getFullCode());
            if (b != null) externalized = b;
          } 
          // Example: a rule of false skips the attribute. With no rule, an attribute whose
          // Property has isExternalize true and no externalizable setting is written.
          if (externalized == null ) externalized = p.isExternalize();
          boolean externalizationAllowed = p.isSetExternalizable()?p.isExternalizable():true;
          if (externalized && externalizationAllowed && (a.value != null || a.values != null || a.map != null)) {
            mdtoXmlWriter.writeStartElement("ex:attribute");
            mdtoXmlWriter.writeAttribute("xmlName",p.getXmlName());
            mdtoXmlWriter.writeAttribute("displayName",p.getDisplayName());
            mdtoXmlWriter.writeAttribute("already","false");
            mdtoXmlWriter.writeAttribute("type", p.getType().getLiteral());
            // Only the first non-null form is written: a single value, then each list entry, then
            // each map entry with its key. List and map values each get a fresh random UUID as
            // their id.
            if (a.value != null) {
              mdtoXmlWriter.writeStartElement("value");
              mdtoXmlWriter.writeCharacters(a.value);
              mdtoXmlWriter.writeEndElement();
            }
            else if (a.values != null) {
              for (String s : a.values) {
                mdtoXmlWriter.writeStartElement("value");
                mdtoXmlWriter.writeAttribute("id",UUID.randomUUID().toString());
                mdtoXmlWriter.writeCharacters(s);
                mdtoXmlWriter.writeEndElement();
              }
            }
            else if (a.map != null) {
              for (String k : a.map.keySet()) {
                mdtoXmlWriter.writeStartElement("value");
                mdtoXmlWriter.writeAttribute("id",UUID.randomUUID().toString());
                mdtoXmlWriter.writeAttribute("key",k);
                mdtoXmlWriter.writeCharacters(a.map.get(k));
                mdtoXmlWriter.writeEndElement();
              }
            }
            
            mdtoXmlWriter.writeEndElement();

          }
        } 
      }
    }

  }

  public void startRoot() throws Exception {
    // The root declares the ex prefix that every later element uses.
    mdtoXmlWriter.writeStartDocument("UTF-8", "1.0");
    mdtoXmlWriter.writeStartElement("ex:externalize");
    mdtoXmlWriter.writeNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
    mdtoXmlWriter.writeNamespace("md", "http://www.torrimex.com/md");
    mdtoXmlWriter.writeNamespace("ex", "http://www.torrimex.com/externalize");
  }

  /**
   * Closes the root, so every node element must already be closed.
   */
  public void closeRoot() throws Exception {
    mdtoXmlWriter.writeEndElement();
    mdtoXmlWriter.writeEndDocument();
  }

}
