package com.zenriza.engine.main.listener.impl.eval;

import javax.xml.bind.annotation.XmlAttribute;

// Abstract class for tests applied to a property value
public abstract class PropertyTest implements Test {

	@XmlAttribute(name = "property", required = true)
	String property;

	@XmlAttribute(name = "variable", required = true)
	String variable;

	@XmlAttribute(name = "ignoreCase", required = false)
	Boolean ignorecase = null;

	@XmlAttribute(name = "beginIndex", required = false)
	Integer startPosition = null;

	@XmlAttribute(name = "length", required = false)
	Integer length = null;

	@XmlAttribute(name = "value", required = true)
	String value;
	
	// Gets the value of the property, cuts it as configured and applies the test on it
	@Override
	public boolean eval(Evaluator context) {
		// A missing property fails the test before any subclass check runs.
		String val = context.getPropertyValue(property);
		if (val == null)
			return false;
		// A beginIndex at or past the end leaves an empty string; "abcdef" with beginIndex 2 and
		// length 3 gives "cde".
		if (startPosition != null) {
			if (startPosition < val.length()) {
				val = val.substring(startPosition);
			} else {
				val = "";
			}
		}
		// A length at least the remaining size keeps the value whole.
		if (length != null) {
			if (length < val.length()) {
				val = val.substring(0, length);
			}
		}
		return test(val);
	}

	// Test to be defined in the child classes, should apply to the (processed) property value
	abstract boolean test(String val);
}
