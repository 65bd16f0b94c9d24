package com.zenriza.engine.main.listener.impl.eval;

// Tests that the value of the given property ends with the given string
public class EndsWithTest extends PropertyTest {

	// Tests that the string passed as a parameter ends with the provided value
	@Override
	boolean test(String val) {
		// A null ignoreCase counts as false; both sides are lowercased before comparing.
		if ((ignorecase != null) && ignorecase) {
			return val.toLowerCase().endsWith(value.toLowerCase());
		}
		return val.endsWith(value);
	}
	
}
