/*
 * Checks OuterModificator, which marks outer-join columns in a WHERE text, with the (+) or * mark:
 * addJoinOuterWord for join conditions and addFilterOuterWord for filters; keywords come back
 * upper-cased and ${...}$ variables untouched.
 */
package com.zenriza.libraries.build.parser.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class OuterModificatorTest {

	@Test
	void oracleJoinMarksEveryColumnOfTheOuterAliasAndKeepsVariables() throws Exception {
		assertEquals("A.X = B.Y(+) AND B.Z(+) = ${V}$ AND B.T(+) IS NULL",
				OuterModificator.addJoinOuterWord("A.X = B.Y and B.Z = ${V}$ and B.T is null", "(+)", "A", "B"));
	}

	@Test
	void sqlServerJoinMarksTheInnerSideNextToTheOperator() throws Exception {
		assertEquals("A.X* = B.Y AND B.Z = ${V}$", OuterModificator.addJoinOuterWord("A.X = B.Y and B.Z = ${V}$", "*", "A", "B"));
		// With * the mark sits beside the operator on the side of alias A: after A.X when it is on
		// the left, before it when on the right.
		assertEquals("B.Y = *A.X", OuterModificator.addJoinOuterWord("B.Y = A.X", "*", "A", "B"));
		// a column without table (no alias) is left as it is
		assertEquals("A.X* = B.Y AND Z = 1", OuterModificator.addJoinOuterWord("A.X = B.Y and Z = 1", "*", "A", "B"));
	}

	@Test
	void sqlServerJoinOnFunctionsAndNonComparisons() throws Exception {
		// inner function on the left: the mark becomes its last argument; on the right: it prefixes the name
		assertEquals("upper(A.X, ' * ') = B.Y", OuterModificator.addJoinOuterWord("upper(A.X) = B.Y", "*", "A", "B"));
		assertEquals("B.Y = *upper(A.X)", OuterModificator.addJoinOuterWord("B.Y = upper(A.X)", "*", "A", "B"));
		// only comparisons joining both aliases are marked
		assertEquals("A.X* = B.Y AND A.Z LIKE B.W AND A.Z IS NULL",
				OuterModificator.addJoinOuterWord("A.X = B.Y and A.Z like B.W and A.Z is null", "*", "A", "B"));
	}

	@Test
	void unparsableOrEmptyWhereIsReturnedUnchanged() throws Exception {
		// A text that does not parse, such as a doubled operator, comes back as given, and so do
		// an empty filter and one ending in AND.
		assertEquals("A.X = = B.Y", OuterModificator.addJoinOuterWord("A.X = = B.Y", "(+)", "A", "B"));
		assertEquals("", OuterModificator.addFilterOuterWord("", "(+)", List.of("B")));
		assertEquals("B.Y = 1 AND ", OuterModificator.addFilterOuterWord("B.Y = 1 AND ", "(+)", List.of("B")));
	}

	@Test
	void filterMarksTheAliasAfterTheCommaDownIntoSubSelects() throws Exception {
		// The alias entry "A,B" marks only B, the alias after the comma, so A.X stays unmarked.
		assertEquals("B.Y(+) = 'x' AND A.X = 1", OuterModificator.addFilterOuterWord("B.Y = 'x' and A.X = 1", "(+)", List.of("A,B")));
		assertEquals("B.Y(+) IN (SELECT C.Z FROM C WHERE C.Z = B.Y(+))",
				OuterModificator.addFilterOuterWord("B.Y in (select C.Z from C where C.Z = B.Y)", "(+)", List.of("B")));
	}

	@Test
	void filterWithAnotherMarkThanOracleGivesNull() throws Exception {
		// Filters take only the (+) mark; with * the result is null.
		assertNull(OuterModificator.addFilterOuterWord("B.Y = 'x'", "*", List.of("B")));
	}
}
