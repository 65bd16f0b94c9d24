/*
 * Writes a tree of StAX events to an XMLEventWriter depth-first. events holds the top-level
 * events, and contentMap maps an event to the child events written right after it. Children of a
 * start element named "node" are first reordered so that attribute elements come before nested
 * node elements, followed by metaDataLink elements. An event already written is skipped, and the
 * writer is flushed after each event.
 */
package com.drarara.xdi.designer.generation.md;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

class MdXMLReorderer {

  List<XMLEvent> events;
  Map<XMLEvent,List<XMLEvent>> contentMap;
  XMLEventWriter writer;
  /**
   * Events already added, so an event reachable from several lists is written once.
   */
  Set<XMLEvent> writen = new HashSet<>();
  Stack<Iterator<XMLEvent>> stack = new Stack<>();
  
  protected MdXMLReorderer(List<XMLEvent> events, Map<XMLEvent,List<XMLEvent>> contentMap,XMLEventWriter writer) {
    this.contentMap = contentMap;
    this.events=events;
    this.writer = writer;
  }
  public void write() throws XMLStreamException {
    for (XMLEvent ev : events) {
      write(ev);
    
    }
    writer.flush();
  }
  private void write(XMLEvent event) throws XMLStreamException {
    if (writen.contains(event)) return;
    writer.add(event);
    writen.add(event); 
    // Children are written recursively right after their parent, before the parent's next sibling.
    List<XMLEvent> children = contentMap.get(event);
    if (children != null && !children.isEmpty()) {
      if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals("node")) {
        reorder(children);       
      }
      Iterator<XMLEvent> it = children.iterator();
      stack.push(it);
      while (it.hasNext()) {
        write(it.next());
      }
      stack.pop();
    }
    writer.flush();
  }
  /**
   * Rebuilds the list in place as attribute pairs, node pairs and metaDataLink pairs, each group
   * keeping its original order. Example: [start node A, end node A, start attribute x, end
   * attribute x] becomes [start attribute x, end attribute x, start node A, end node A]. Events
   * that are neither such a start nor its matching end are not carried over.
   */
  private void reorder(List<XMLEvent> children) {
      // The sizes are capacity hints only.
      List<XMLEvent> attributesStart = new ArrayList<>(children.size()/2); 
      List<XMLEvent> nodesStart = new ArrayList<>(children.size()/2); 
      List<XMLEvent> mdLinkStart = new ArrayList<>();
      loop : for(int i=0; i<children.size(); i++) {
        XMLEvent ev = children.get(i);
        if (ev.isStartElement()) {
          StartElement s = ev.asStartElement();
          if (s.getName().getLocalPart().equals("attribute")) attributesStart.add(s);
          else if (s.getName().getLocalPart().equals("node")) nodesStart.add(s);
          else if (s.getName().getLocalPart().equals("metaDataLink")) mdLinkStart.add(s);
          EndElement e = null;
          // Moves i forward to the first later end element with the same local name as s, so
          // events between them are skipped.
          while(true) {
            if (e!=null) continue loop;
            if (i >= children.size()) continue loop;
            i++;
            if (children.get(i).isEndElement() && children.get(i).asEndElement().getName().getLocalPart().equals(s.getName().getLocalPart())) break;
          } 
          {
            e = children.get(i).asEndElement();
            if (e.getName().getLocalPart().equals("attribute")) attributesStart.add(e);
            else if (e.getName().getLocalPart().equals("node")) nodesStart.add(e);
            else if (e.getName().getLocalPart().equals("metaDataLink")) mdLinkStart.add(e);
          }
        }
      }
      children.clear();
      children.addAll(attributesStart);
      children.addAll(nodesStart);
      children.addAll(mdLinkStart);
  }
}
