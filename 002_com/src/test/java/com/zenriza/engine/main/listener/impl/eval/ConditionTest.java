/*
 * Unmarshals event-condition XML with JAXB into Several, then evaluates the resulting Not and
 * EqualsTest nodes against property maps. The tests check how negations nest and how the length
 * attribute cuts a value.
 */
package com.zenriza.engine.main.listener.impl.eval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.engine.main.listener.impl.Several;

import java.io.StringReader;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class ConditionTest {

	/**
	 * Evaluator backed by a map: an absent property yields null from Map.get, and adapt returns
	 * the same object, so every adapted view reads the same map.
	 */
	static Evaluator values(Map<String, String> props) {
		return new Evaluator() {
			@Override
			public String getPropertyValue(String id) {
				return props.get(id);
			}

			@Override
			public Evaluator adapt(Class clz) {
				return this;
			}
		};
	}

	@Test
	void notOfAnEventConditionNegatesItsSingleChild() throws Exception {
		String xml = "<c><not><and><equals property='status' variable='v' value='E'/>"
				+ "<not><startsWith property='name' variable='v' value='tmp' ignoreCase='true'/></not></and></not></c>";
		Several conditions = JAXBContext.newInstance(Several.class).createUnmarshaller()
				.unmarshal(new StreamSource(new StringReader(xml)), Several.class).getValue();
		assertEquals(1, conditions.nots.size());
		Not not = conditions.nots.get(0);
		// Status D fails equals, so the and is false and the outer not gives true.
		assertTrue(not.eval(values(Map.of("status", "D", "name", "load"))));
		// Status E matches and "load" does not start with tmp, so the inner not and the and are
		// true and the outer not gives false.
		assertFalse(not.eval(values(Map.of("status", "E", "name", "load"))));
		// "TMP_load" starts with tmp when case is ignored, so the inner not is false, the and is
		// false, and the outer not gives true.
		assertTrue(not.eval(values(Map.of("status", "E", "name", "TMP_load"))));
	}

	@Test
	void lengthKeepsThatManyCharactersAndAShorterValueWhole() throws Exception {
		String xml = "<c><equals property='name' variable='v' value='LOAD' length='4'/></c>";
		Several conditions = JAXBContext.newInstance(Several.class).createUnmarshaller()
				.unmarshal(new StreamSource(new StringReader(xml)), Several.class).getValue();
		EqualsTest equals = conditions.equals.get(0);
		// With length 4, LOAD_CUSTOMER is cut to LOAD, which equals the value.
		assertTrue(equals.eval(values(Map.of("name", "LOAD_CUSTOMER"))));
		assertTrue(equals.eval(values(Map.of("name", "LOAD"))));
		// LOA is shorter than 4, so it is kept whole and differs from LOAD.
		assertFalse(equals.eval(values(Map.of("name", "LOA"))));
	}
}
