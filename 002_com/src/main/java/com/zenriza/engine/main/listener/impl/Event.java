/*
 * Holds the id that XmlIDREF references in listeners and triggers resolve to.
 */
package com.zenriza.engine.main.listener.impl;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;

public class Event {

  @XmlID
  @XmlAttribute(name = "id")
  String id;
  
}
