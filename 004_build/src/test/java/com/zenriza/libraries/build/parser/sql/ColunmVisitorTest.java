/*
 * Checks that ColunmVisitor.markColumn, in SELECT_PART mode, wraps each column of a select list
 * and of its nested subquery in ${...}$ exactly once, keywords upper-cased.
 */
package com.zenriza.libraries.build.parser.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ColunmVisitorTest {

	@Test
	void whereColumnsOfASelectOfSeveralItemsAreMarkedOnce() throws Exception {
		assertEquals("${t.a}$, (SELECT ${u.b}$, ${u.c}$ FROM u WHERE ${u.d}$ = ${t.e}$)",
				ColunmVisitor.markColumn("t.a, (select u.b, u.c from u where u.d = t.e)", ColunmVisitor.SELECT_PART));
	}
}
