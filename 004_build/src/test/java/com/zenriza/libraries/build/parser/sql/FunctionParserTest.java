/*
 * Checks FunctionParser.INSTANCE.parse, which turns text holding prefix::name(...) calls into an
 * XPath expression: each call gets ./ref:container() as its first argument, plain text becomes
 * quoted string literals, and text around a call is joined with concat.
 */
package com.zenriza.libraries.build.parser.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class FunctionParserTest {

	@Test
	void udfCallBecomesXPathCallOnTheContainerWithQuotedArguments() {
		// Traced: the map sends prefix udf to udf:lib_, so udf::f becomes udf:lib_f; A becomes
		// 'A', and 'x' keeps its quotes doubled inside a new literal.
		assertEquals("udf:lib_f(./ref:container(),'A','''x''')",
				FunctionParser.INSTANCE.parse("udf::f(A, 'x')", Map.of("udf", "udf:lib_")));
		assertEquals("other:f(./ref:container(),'A')", FunctionParser.INSTANCE.parse("other::f(A)", Map.of("udf", "udf:lib_")));
	}

	@Test
	void nestedUdfsAreConvertedAndOtherParenthesesStayText() {
		assertEquals("lib:f(./ref:container(),lib:g(./ref:container(),'B'),'concat(''a'', (b))')",
				FunctionParser.INSTANCE.parse("lib::f(lib::g(B), concat('a', (b)),)"));
	}

	@Test
	void textIsQuotedExceptInsideXpathMarks() {
		assertEquals("'a) it''s $v'", FunctionParser.INSTANCE.parse("a) it's " + LightParser.dollarReplace + "v"));
		assertEquals("lib:f(./ref:container(),'%x{'a'}x% it''s')", FunctionParser.INSTANCE.parse("lib::f( %x{'a'}x% it's )"));
	}

	@Test
	void textAroundACallIsConcatenatedAndInternalConcatArgumentsStayUnquoted() {
		assertEquals("concat('T.C = ',concat(../mdj:pattern($p2),$L/mdj:pattern($p4)))", FunctionParser.INSTANCE
				.parse("T.C = " + FunctionParser.INTERNAL_CONCAT_FOR_EVAL_V3 + "../mdj:pattern($p2),$L/mdj:pattern($p4))"));
	}
}
