/*
 * Compiles the popVar element into an expression that, when run, acts on the named stack held by
 * the shared StackedVariableManager singleton. The name is read while the stylesheet is being
 * prepared.
 */
package com.drarara.xdi.designer.generation.xsl.gene;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * The popVar instruction: &lt;gen:popVar name="n"/&gt; takes the top value off the stacked variable n.
 */
public class Pop extends ExtensionInstruction {

	private String name;

	public void prepareAttributes() throws XPathException {
		name = getAttributeValue("", "name");
		// A missing name attribute is a compile error, so the stylesheet fails before anything
		// runs.
		if (name == null) {
			compileError(Messages.Pop_0);
		}
	}

	public Expression compile(final Executable exec) throws XPathException {
		return new PopInstruction(name);
	}

	private static class PopInstruction extends SimpleExpression {

		private final String name;

		PopInstruction(final String name) {
			this.name = name;
			// The instruction has no sub-expressions; it evaluates nothing.
			setArguments(NO_ARGUMENTS);
		}

		public int getImplementationMethod() {
			return Expression.PROCESS_METHOD;
		}

		public String getExpressionType() {
			return "gen:popVar";
		}

		public void process(final XPathContext context) throws XPathException {
			final StackedVariableManager.StackedVariable v = StackedVariableManager.INSTANCE.getVariable(name);
			// An unknown variable and an empty stack are reported alike, as an XPathException tied
			// to the current context.
			if (v == null || v.isEmpty()) {
				final XPathException de = new XPathException(String.format(Messages.Pop_1, name));
				de.setXPathContext(context);
				throw de;
			}
			// The value returned is ignored, and the instruction produces no result items.
			v.peekValue(true);
		}
	}
}
