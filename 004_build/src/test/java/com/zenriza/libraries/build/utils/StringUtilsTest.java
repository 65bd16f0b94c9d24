/*
 * Checks StringUtils.prepareToParse1, which wraps text in an indyParse:root element and turns
 * %name{...}name% blocks into indyParse elements with xsl: renamed xslo:, its XSLParseException
 * for unmatched end tags, and replaceAll.
 */
package com.zenriza.libraries.build.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.zenriza.libraries.build.parser.xsl.XslParser;

class StringUtilsTest {

	private static final String ROOT = "<indyParse:root xmlns:indyParse=\"http://www.vendor.example/indyParse\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xslo=\"http://www.example.org/xslo\" xmlns:saxono=\"http://www.example.org/saxono\">";

	@Test
	void prepareToParse1WrapsTextAndBlocksInTheRoot() throws Exception {
		assertEquals(ROOT + "<indyParse:text>a ¤¤£¤¤ b </indyParse:text><indyParse:x><xslo:value-of select='.'/></indyParse:x>"
				+ "<indyParse:text> c §§¤§§ d</indyParse:text></indyParse:root>",
				StringUtils.prepareToParse1("a < b %x{<xsl:value-of select='.'/>}x% c & d"));
		// Empty input still gives the root element, empty.
		assertEquals(ROOT + "</indyParse:root>", StringUtils.prepareToParse1(""));
	}

	@Test
	void blocksKeepLanguageAndAttributesAndCloseByEveryEndForm() throws Exception {
		// text under an xsl block stays XML (a var block inside it too); text elsewhere is escaped
		assertEquals(ROOT + "<indyParse:xsl k=\"1\"><xslo:if test='a §§¤§§ b'><indyParse:var>v</indyParse:var></xslo:if></indyParse:xsl>"
				+ "<indyParse:x language=\"java\">t</indyParse:x><indyParse:n><indyParse:text>a¤¤£¤¤b</indyParse:text></indyParse:n></indyParse:root>",
				StringUtils.prepareToParse1("%xsl k=\"1\"{<xsl:if test='a &amp; b'>%{v}%</xsl:if>}%%x(java){t}x(java)%%n{a<b}n%"));
	}

	@Test
	void wrongOrStrayEndTagIsReported() {
		final XslParser.XSLParseException wrong = assertThrows(XslParser.XSLParseException.class,
				() -> StringUtils.prepareToParse1("%a{x}b%"));
		// Position 4 is the index of the } in %a{x}b%, where }a% was expected.
		assertEquals("At position 4 the block a is not closed: }a% expected", wrong.getMessage());
		assertEquals(4, wrong.getPosition());
		assertEquals("The end tag }a% closes no open block",
				assertThrows(XslParser.XSLParseException.class, () -> StringUtils.prepareToParse1("x}a%")).getMessage());
	}

	@Test
	void replaceAllCutsEachPartWhereTheWholeMatchPutIt() {
		assertEquals("Zb Zb", StringUtils.replaceAll("ab ab", "a(?=b)", "Z"));
		assertEquals("Xb", StringUtils.replaceAll("aab", "(a)\\1", "X"));
		// The parts match in sequence, so a* gives up one a to the last part; a null replacement
		// keeps that part's text, so only one a becomes Y.
		assertEquals("xYa-", StringUtils.replaceAll("xaa-", new String[] { "x", "a*", "a" }, new String[] { null, "Y", null }));
	}
}
