package com.zenriza.engine.main.listener.impl.eval;

// Tests that the property has an exact value
public class EqualsTest extends PropertyTest {

	// Tests that the string passed as a parameter equals the provided value
	@Override
	boolean test(String val) {
		// A null ignoreCase counts as false, giving a case-sensitive comparison.
		if ((ignorecase != null) && ignorecase) {
			return val.equalsIgnoreCase(value);
		}
		return val.equals(value);
	}
	
}
