/*
 * Defines the sql:resultSet extension element. At compile time it reads the resultSetManager
 * expression, which is required, an optional filters expression, the name, which is also required,
 * and the disable-output-escaping flag. It then builds an instruction with one argument, or two
 * when filters is present. At run time the instruction evaluates the manager expression and raises
 * an error unless the result wraps a ResultSetManager. It then reads the children of the filters
 * node into an alias-to-value map.
 */
package com.drarara.xdi.designer.generation.xsl.sql;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tinytree.TinyNodeImpl;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

public class SQLResultSet extends net.sf.saxon.sql.SQLQuery {
	Expression resultSetManager;
	boolean disable = false;
	private String name;
	private Expression filters;

	public void prepareAttributes() throws XPathException {
		String resultSetAtt = getAttributeValue("", "resultSetManager");
		if (resultSetAtt == null) {
			// reportAbsence raises the compile error for the required attribute.
			reportAbsence("resultSetManager");
		} else {
			resultSetManager = makeExpression(resultSetAtt);
		}
		String filtersAtt = getAttributeValue("", "filters");
		if (filtersAtt != null) {
			filters = makeExpression(filtersAtt);
		}

		name = getAttributeValue("", "name");
		if (name == null) {
			compileError(Messages.SQLResultSet_0);
		}

		// Get the disable-output-escaping option
		String disableAtt = getAttributeValue("", "disable-output-escaping");
		// Only "yes" or "no" is accepted; any other value is a compile error.
		if (disableAtt != null) {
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
		// typeCheck returns the checked expression, and that replaces the stored one.
		resultSetManager = typeCheck("resultSetManager", resultSetManager);

	}

	/**
	 * Compile the sql:resultSet instruction
	 */
	public Expression compile(Executable exec) throws XPathException {
		// Which constructor runs sets the argument count, and process relies on that count to know
		// whether filters were given.
		if (filters != null)
			return new QueryInstruction(resultSetManager, name, filters, disable);
		else
			return new QueryInstruction(resultSetManager, name, disable);
	}

	/**
	 * This class implements the instruction sql:resultSet
	 */

	private static class QueryInstruction extends SimpleExpression {

		/**
		 * Index of the manager expression in arguments.
		 */
		public static final int RESULTSETS = 0;
		
		/**
		 * Index of the filters expression, present only when the attribute was given.
		 */
		public static final int FILTERS = 1;

		int options;
		private String name;
		public QueryInstruction(Expression resultSets, String name, Expression filters, boolean disable ) {
			Expression[] sub = {resultSets,filters};
			setArguments(sub);
			this.name = name;
			// 1 means output escaping is disabled.
			options = (disable ? 1 : 0);
		}
		public QueryInstruction(Expression resultSets, String name, boolean disable) {
			Expression[] sub = {resultSets};
			setArguments(sub);
			this.name = name;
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
			return "sql:resultSet";
		}
		
		public void process(XPathContext context) throws XPathException {
			Controller controller = context.getController();
			String text = "";
			
			Item resultSetItem = arguments[RESULTSETS].evaluateItem(context);
			
			Object value = ((ObjectValue) resultSetItem).getObject();

			if (!(resultSetItem instanceof ObjectValue
					&& ((ObjectValue) resultSetItem).getObject() instanceof ResultSetManager)) {
				XPathException de = new XPathException(Messages.SQLResultSet_1);
				de.setXPathContext(context);
				throw de;
			}
			ResultSetManager resultSetManager = (ResultSetManager) ((ObjectValue) resultSetItem).getObject();
			Map<String,String> filtersMap = new HashMap<String, String>();
			// Runs only when the filters expression was compiled in as the second argument.
			if(arguments.length > 1) {
				Item filtersItem = arguments[FILTERS].evaluateItem(context);
					// A filters value that is not a tiny-tree node ends processing.
					if(filtersItem instanceof TinyNodeImpl) {
						AxisIterator ai = ((TinyNodeImpl)filtersItem).iterateAxis(Axis.CHILD);
						while(ai.next() != null) {
							Item item = ai.current();
							String alias = Navigator.getAttributeValue(((NodeInfo)item), null, "alias");
							String value2 = Navigator.getAttributeValue(((NodeInfo)item), null, "value");
							filtersMap.put(alias, value2);
						}
					}else {
						return;
					}
			}
		}
	}

	}
