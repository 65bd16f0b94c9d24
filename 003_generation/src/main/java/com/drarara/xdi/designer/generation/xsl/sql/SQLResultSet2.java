/*
 * Defines the sql:resultSet2 extension element, which writes the whole template tree of a
 * ResultSetManager. It reads only the resultSetManager expression, which is required, and the
 * disable-output-escaping flag. At run time it checks that the expression yields a wrapped
 * ResultSetManager. It then calls go on that manager's root, which streams every row as nested
 * elements to the current receiver. createRoot must already have given the manager its root.
 */
package com.drarara.xdi.designer.generation.xsl.sql;

import java.sql.SQLException;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

public class SQLResultSet2 extends net.sf.saxon.sql.SQLQuery {
	Expression resultSetManager;
	boolean disable = false;
	private String name;
	private Expression filters;

	public void prepareAttributes() throws XPathException {
		String resultSetAtt = getAttributeValue("", "resultSetManager");
		if (resultSetAtt == null) {
			reportAbsence("resultSetManager");
		} else {
			resultSetManager = makeExpression(resultSetAtt);
		}
		
		String disableAtt = getAttributeValue("", "disable-output-escaping");
		if (disableAtt != null) {
			// Only "yes" or "no" is accepted; any other value is a compile error.
			if (disableAtt.equals("yes")) {
				disable = true;
			} else if (disableAtt.equals("no")) {
				disable = false;
			} else {
				compileError("disable-output-escaping attribute must be either yes or no");
			}
		}

	}

	public void validate() throws XPathException {
		super.validate();
		resultSetManager = typeCheck("resultSetManager", resultSetManager);

	}

	/**
	 * Compile the sql:resultSet2 instruction
	 */
	public Expression compile(Executable exec) throws XPathException {
		return new QueryInstruction(resultSetManager, disable);
	}

	/**
	 * This class implements the instruction sql:resultSet2
	 */

	private static class QueryInstruction extends SimpleExpression {

		/**
		 * Index of the manager expression, the only argument.
		 */
		public static final int RESULTSETS = 0;
		

		int options;
		public QueryInstruction(Expression resultSets, boolean disable ) {
			Expression[] sub = {resultSets};
			setArguments(sub);
			// 1 means output escaping is disabled.
			options = (disable ? 1 : 0);
		}

		public int getImplementationMethod() {
			return 4;
		}

		/**
		 * return a name identifying the kind of expression, in terms meaningful to a
		 * user. The name will always be in the form of a lexical QName, as used in XPath
		 * name expressions or instructions.
		 *
		 * @return a token identifying the kind of instruction
		 */

		public String getExpressionType() {
			return "sql:resultSet2";
		}
		
		public void process(XPathContext context) throws XPathException {
			Controller controller = context.getController();
			String text = "";
			
			Item resultSetItem = arguments[RESULTSETS].evaluateItem(context);
			
			Object value = ((ObjectValue) resultSetItem).getObject();

			if (!(resultSetItem instanceof ObjectValue
					&& ((ObjectValue) resultSetItem).getObject() instanceof ResultSetManager)) {
				XPathException de = new XPathException("Value of resultSetManager expression is not a ResultSetManager");
				de.setXPathContext(context);
				throw de;
			}
			ResultSetManager resultSetManager = (ResultSetManager) ((ObjectValue) resultSetItem).getObject();
			try {
				// SQL errors from any cursor in the tree surface here and are rethrown as
				// XPathException, so the transform reports them.
				resultSetManager.root.go(context);
			} catch (SQLException e) {
				throw new XPathException(e);
			}
		}
	}

	}
