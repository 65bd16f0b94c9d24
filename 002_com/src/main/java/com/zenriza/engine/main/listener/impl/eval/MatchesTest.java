package com.zenriza.engine.main.listener.impl.eval;

// Tests that the property value matches the given regular expression
public class MatchesTest extends PropertyTest {

	// Tests that the string passed as a parameter matches the provided value (should contain a regular expression)
	@Override
	boolean test(String val) {
		// The pattern must match the whole value, not a part of it; with ignoreCase the pattern
		// text is lowercased too.
		if ((ignorecase != null) && ignorecase) {
			return val.toLowerCase().matches(value.toLowerCase());
		}
		return val.matches(value);
	}
	
}
