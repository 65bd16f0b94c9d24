package com.drarara.xdi.designer.generation.xsl.gene;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the stacked variables of a generation: each name has a stack of values, pushed and popped by the
 * pushVar/popVar instructions (or the StackWrapper). The top value of a stack is the value of the variable
 * when an expression evaluated through Functions reads $name.
 */
public class StackedVariableManager {

	public static final StackedVariableManager INSTANCE = new StackedVariableManager();

	private final Map<String, StackedVariable> variables = new HashMap<String, StackedVariable>();

	/**
	 * A named stack of values.
	 */
	public static class StackedVariable {

		private final String name;

		private final Deque<Object> values = new ArrayDeque<Object>();

		StackedVariable(final String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public synchronized void push(final Object value) {
			values.push(value);
		}

		/**
		 * Returns the top value, or null when the stack is empty.
		 * 
		 * @param remove
		 *            true to take the value off the stack
		 */
		public synchronized Object peekValue(final boolean remove) {
			if (values.isEmpty()) {
				return null;
			}
			return remove ? values.pop() : values.peek();
		}

		public synchronized boolean isEmpty() {
			return values.isEmpty();
		}
	}

	/**
	 * @return the variable of this name, or null when nothing was ever pushed under it
	 */
	public synchronized StackedVariable getVariable(final String name) {
		return variables.get(name);
	}

	/**
	 * @return the variable of this name, created when missing
	 */
	public synchronized StackedVariable getOrCreateVariable(final String name) {
		StackedVariable v = variables.get(name);
		if (v == null) {
			variables.put(name, v = new StackedVariable(name));
		}
		return v;
	}

	/**
	 * Forgets every variable.
	 */
	public synchronized void clear() {
		variables.clear();
	}
}
