/*
 * Abstract base for XML conditions that wrap exactly one child test. JAXB picks the concrete Test
 * type for the field from the child element's name, such as and, not or sessionFilter.
 */
package com.zenriza.engine.main.listener.impl.eval;

import com.zenriza.engine.main.listener.impl.SessionFilter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

// Condition holding a single child test
public abstract class One {

	/**
	 * An element name not listed here is not read into first, so each new test type needs its name
	 * and class added to this list.
	 */
	@XmlElements({
		@XmlElement(name = "and", type = And.class),
		@XmlElement(name = "or", type = Or.class),
		@XmlElement(name = "not", type = Not.class),
		@XmlElement(name = "equals", type = EqualsTest.class),
		@XmlElement(name = "matches", type = MatchesTest.class),
		@XmlElement(name = "startsWith", type = StartsWithTest.class),
		@XmlElement(name = "endsWith", type = EndsWithTest.class),
		@XmlElement(name = "sessionFilter", type = SessionFilter.class)
	})
	Test first;

}
