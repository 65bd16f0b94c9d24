package com.zenriza.engine.main.listener.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;

/**
 * An event trigger refers to the events that trigger it.
 *
 */
public class EventTrigger {

	/**
	 * Space-separated ids in the events attribute, each resolved by JAXB to an Event.
	 */
	@XmlAttribute(name = "events")
	@XmlIDREF
	List<Event> events = new ArrayList<>();

}
