package com.drarara.xdi.designer.generation.xsl.gene;

/**
 * Handed to the evaluation stylesheet as the parameter __jStack: its java calls push and pop the values of the
 * stacked variables of StackedVariableManager, as the pushVar/popVar instructions do.
 */
public class StackWrapper {

	public void push(final String name, final Object value) {
		StackedVariableManager.INSTANCE.getOrCreateVariable(name).push(value);
	}

	/**
	 * @return the value taken off the stack, or null when it is empty
	 */
	public Object pop(final String name) {
		final StackedVariableManager.StackedVariable v = StackedVariableManager.INSTANCE.getVariable(name);
		return v == null ? null : v.peekValue(true);
	}

	/**
	 * @return the top value of the stack, or null when it is empty
	 */
	public Object peek(final String name) {
		final StackedVariableManager.StackedVariable v = StackedVariableManager.INSTANCE.getVariable(name);
		return v == null ? null : v.peekValue(false);
	}
}
