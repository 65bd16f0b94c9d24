/*
 * Checks VariableContainer, the tree of variable holders keyed by action path such as Main/Load,
 * reached from an EngineContextI session and from a container built directly. The tests cover
 * where variables are stored and found and how addLocalVariable treats a name already present.
 * They also cover numeric aggregation over a subtree and evaluation of static variables.
 */
package com.zenriza.engine.core.main.action.variable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zenriza.engine.core.common.VariablePublicationMode;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.main.action.variable.VariableContainer.AggregateNumeric;
import com.zenriza.engine.main.EngineContextI;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class VariableContainerTest {

	@Test
	void sessionVariablesAreKeptByActionPathAndFoundByAbsoluteName() {
		EngineContextI session = new EngineContextI(null);
		// The variable goes to the container of its action path, and the session finds the same
		// object by absolute name.
		session.addVariable("CORE_RET_MESS", "Main/Load", "failed", "String", false, false);
		VariableContainer load = session.getActionVariableContainer("Main/Load");
		assertEquals("failed", load.getLocalVariable("CORE_RET_MESS").getValue());
		assertSame(load.getLocalVariable("CORE_RET_MESS"), session.getVariable("Main/Load/CORE_RET_MESS"));

		// With a null type, the Integer value gives the type Integer, and the name is prefixed
		// with the container's path.
		Variable rows = load.addLocalVariable("NB_ROWS", 3, null, false, false, true);
		assertEquals("Main/Load/NB_ROWS", rows.getName());
		assertEquals("Integer", rows.getType());
		// A parent container finds a child's variable by absolute name, but the session's local
		// lookup does not.
		assertSame(rows, session.getActionVariableContainer("Main").getAbsolutVariable("Main/Load/NB_ROWS"));
		assertNull(session.getLocalVariable("NB_ROWS"));
		// With the last argument false an existing variable keeps its value, 3; with true it is
		// replaced, giving 5.
		assertEquals("3", load.addLocalVariable("NB_ROWS", 5, null, false, false, false).getValue());
		assertEquals("5", load.addLocalVariable("NB_ROWS", 5, null, false, false, true).getValue());

		// Results are keyed by what the function returns, and variables for which it returns null
		// are left out, so only Main/Load remains.
		assertEquals(Set.of("Main/Load"), session.findAllVariable(
				v -> v.getShortName().equals("CORE_RET_MESS") ? v.getActionName() : null).keySet());
		Map<String, Variable> copies = session.getAllCopiedVariables(null);
		assertEquals(Set.of("Main/Load/CORE_RET_MESS", "Main/Load/NB_ROWS"), copies.keySet());
		// Copies are keyed by absolute name and are other objects than the session's own.
		assertNotSame(rows, copies.get("Main/Load/NB_ROWS"));

		// Removing by absolute name also removes it from its action container; an unknown path
		// gives null.
		session.removeAbsolutVariable("Main/Load/NB_ROWS");
		assertNull(load.getLocalVariable("NB_ROWS"));
		assertNull(session.getAbsolutVariable("Other/NB_ROWS"));
	}

	@Test
	void aggregatesIntegerAndLongVariablesByShortNameOverTheSubtree() {
		// The root has an empty path, and containers for deeper paths are created on request.
		VariableContainer root = new VariableContainer("", null);
		VariableContainer main = root.getActionVariableContainer("Main");
		main.addLocalVariable("NB_ROWS", 10, "Integer", false, false, true);
		root.getActionVariableContainer("Main/Load").addLocalVariable("NB_ROWS", "4", "Integer", false, false, true);
		VariableContainer copy = root.getActionVariableContainer("Main/Copy");
		copy.addLocalVariable("NB_ROWS", "-2", "Long", false, false, true);
		copy.addLocalVariable("LABEL", "7", "String", false, false, true);
		copy.addLocalVariable("NB_ERRORS", "n/a", "Integer", false, false, true);

		// Only Integer and Long values that parse count: LABEL is a String and n/a is skipped, so
		// NB_ROWS aggregates 10, 4 and -2 into sum 12, count 3, min -2, max 10, average 4.0.
		Map<String, AggregateNumeric> aggregates = main.aggregateNumeric(null);
		assertEquals(Set.of("NB_ROWS"), aggregates.keySet());
		AggregateNumeric rows = aggregates.get("NB_ROWS");
		assertEquals(12, rows.getSum());
		assertEquals(3, rows.getCount());
		assertEquals(-2, rows.getMin());
		assertEquals(10, rows.getMax());
		assertEquals(4.0, rows.getAvg());
		// getCurrent covers only Main's own variable, 10.
		assertEquals(10, rows.getCurrent().getSum());
		assertEquals(1, rows.getCurrent().getCount());
	}

	@Test
	void staticVariablesAreEvaluatedFromTheirSourceUnlessSetFromOutside() throws Exception {
		VariableContainer main = new VariableContainer("", null).getActionVariableContainer("Main");
		Variable name = main.addLocalVariable("CORE_DYNAMIC_NAME", "Load_${i}", "String", false, false, true);
		Variable dir = main.addLocalVariable("DIR", "${dir}", "String", false, false, true);
		Variable code = main.addLocalVariable("CORE_ACTION_TXT", "select ${x}", "String", false, false, true);
		for (Variable v : new Variable[] { name, dir, code })
			v.setMode(VariablePublicationMode.STATIC);
		// Set from outside and flagged as modified, so evaluation keeps /tmp.
		dir.setValue("/tmp");
		dir.setOriginalSourceModified(true);
		// OUT keeps its default mode and is left unevaluated.
		Variable out = main.addLocalVariable("OUT", "${out}", "String", false, false, true);

		// The brackets show what was evaluated: after two runs there is still one pair, so each
		// run starts from the source, not from the previous value.
		VariableContainer.Evaluator evaluator = expression -> "[" + expression + "]";
		main.evaluateAllVariable(evaluator);
		main.evaluateAllVariable(evaluator);
		assertEquals("[Load_${i}]", name.getValue());
		assertEquals("/tmp", dir.getValue());
		// The CORE_ACTION_TXT variable keeps its text as written even in static mode.
		assertEquals("select ${x}", code.getValue());
		assertEquals("${out}", out.getValue());
	}
}
