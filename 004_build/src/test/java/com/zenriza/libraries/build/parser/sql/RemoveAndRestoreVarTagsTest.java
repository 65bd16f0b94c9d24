/*
 * Checks that remove swaps each ${...}$ or %{...}% variable for a numbered column of
 * TABLE_POUR_LES_VARIABLES and :: for _zZz_, and that restore brings back the text.
 */
package com.zenriza.libraries.build.parser.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RemoveAndRestoreVarTagsTest {

	@Test
	void variablesBecomeColumnsAndComeBack() {
		final RemoveAndRestoreVarTags tags = new RemoveAndRestoreVarTags("${a}$ + %{b}% :: x");
		final String removed = tags.remove();
		assertEquals("TABLE_POUR_LES_VARIABLES.VAR0 + TABLE_POUR_LES_VARIABLES.VAR1 _zZz_ x", removed);
		assertEquals("${a}$ + %{b}% :: x", tags.restore(removed));
	}

	@Test
	void tenthVariableIsNotTakenForTheFirst() {
		final StringBuilder sb = new StringBuilder();
		// Eleven variables reach VAR10, whose text begins with VAR1, so the round trip checks the
		// two are told apart.
		for (int i = 0; i < 11; i++) {
			sb.append("${v").append(i).append("}$ ");
		}
		final RemoveAndRestoreVarTags tags = new RemoveAndRestoreVarTags(sb.toString());
		assertEquals(sb.toString(), tags.restore(tags.remove()));
	}
}
