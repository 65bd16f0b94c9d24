package com.zenriza.engine.main.listener.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;

/**
 * A listener has several event refs. When this ref are triggered, This listener should be executed.
 *
 */
public class Listener {

	/**
	 * Space-separated event ids resolved by JAXB; ActionEventProvider inherits this list.
	 */
	@XmlAttribute(name = "events")
	@XmlIDREF
	List<Event> events = new ArrayList<>();

	public List<Event> getEvents() {
		return events;
	}

}
