package com.zenriza.engine.main.listener.impl.eval;

// Tests that the value of the property starts with the given value
public class StartsWithTest extends PropertyTest {

	// Tests that the string passed as a parameter starts with the provided value
	@Override
	boolean test(String val) {
		// A null ignoreCase counts as false; both sides are lowercased before comparing.
		if (ignorecase != null && ignorecase) {
			return val.toLowerCase().startsWith(value.toLowerCase());
		}
		return val.startsWith(value);
	}
	
}
