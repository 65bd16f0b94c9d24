/*
 * Compiles the pushVar element in the order Saxon calls the methods: prepareAttributes reads name
 * and parses select, validate type-checks select, and compile wraps both in a runtime expression.
 * At run time the select value is fully evaluated and pushed onto the named stack of the shared
 * StackedVariableManager, which creates the stack on first use, so it pairs with popVar on the
 * same name.
 */
package com.drarara.xdi.designer.generation.xsl.gene;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * The pushVar instruction: &lt;gen:pushVar name="n" select="expr"/&gt; pushes the value of select on the stacked
 * variable n, whose top value is then $n in the expressions evaluated through Functions.
 */
public class Push extends ExtensionInstruction {

	private String name;
	private Expression select;

	public void prepareAttributes() throws XPathException {
		name = getAttributeValue("", "name");
		if (name == null) {
			// A missing name or select is reported through reportAbsence; select stays null when
			// its attribute is absent.
			reportAbsence("name");
		}
		final String selectAtt = getAttributeValue("", "select");
		if (selectAtt == null) {
			reportAbsence("select");
		} else {
			select = makeExpression(selectAtt);
		}
	}

	public void validate() throws XPathException {
		super.validate();
		// Type-checking comes after super.validate(), and the checked expression replaces the
		// parsed one.
		select = typeCheck("select", select);
	}

	public Expression compile(final Executable exec) throws XPathException {
		return new PushInstruction(name, select);
	}

	private static class PushInstruction extends SimpleExpression {

		private final String name;

		PushInstruction(final String name, final Expression select) {
			this.name = name;
			// select becomes the single argument, so Saxon treats it as a sub-expression; process
			// reads it back as arguments[0].
			setArguments(new Expression[] { select });
		}

		public int getImplementationMethod() {
			return Expression.PROCESS_METHOD;
		}

		public String getExpressionType() {
			return "gen:pushVar";
		}

		public void process(final XPathContext context) throws XPathException {
			// eagerEvaluate computes the value now, so what is pushed reflects the context at the
			// push; Example: pushing position() stores the position at that point, not at a later
			// use.
			StackedVariableManager.INSTANCE.getOrCreateVariable(name).push(ExpressionTool.eagerEvaluate(arguments[0], context));
		}
	}
}
