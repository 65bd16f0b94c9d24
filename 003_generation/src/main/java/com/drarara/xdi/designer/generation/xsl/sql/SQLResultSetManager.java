/*
 * Compiles sql:resultSetManager and its sql:query children into an expression that, when run,
 * builds a ResultSetManager from a JDBC connection and one SELECT statement per query name.
 * prepareAttributes reads the connection expression, validate type-checks it and accepts only
 * sql:query elements and whitespace text as children, and compile gathers each query's name,
 * source set and its column, table and where expressions into one argument array.
 * ManagerInstruction reads that array back in the same order at run time.
 */
package com.drarara.xdi.designer.generation.xsl.sql;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.ObjectValue;

/**
 * The sql:resultSetManager instruction: returns a ResultSetManager over the named sql:query children, to be kept
 * in a variable and used by sql:resultSet, sql:resultSet2 and the ResultSetManager functions:
 * 
 * <pre>
 * &lt;xsl:variable name="rsm" as="item()"&gt;
 *   &lt;sql:resultSetManager connection="$connection"&gt;
 *     &lt;sql:query name="orders" table="ORDERS" column="CUSTOMER, ITEM" where="1=1 ORDER BY CUSTOMER"/&gt;
 *   &lt;/sql:resultSetManager&gt;
 * &lt;/xsl:variable&gt;
 * </pre>
 */
public class SQLResultSetManager extends ExtensionInstruction {

	/**
	 * The compiled connection expression; it stays null when the attribute is missing, after
	 * reportAbsence has reported it.
	 */
	Expression connection;

	public void prepareAttributes() throws XPathException {
		final String connectAtt = getAttributeValue("", "connection");
		if (connectAtt == null) {
			reportAbsence("connection");
		} else {
			connection = makeExpression(connectAtt);
		}
	}

	/**
	 * Whitespace text between the queries is allowed; any other child, element or text, is a
	 * compile error.
	 */
	public void validate() throws XPathException {
		super.validate();
		connection = typeCheck("connection", connection);
		final AxisIterator kids = iterateAxis(Axis.CHILD);
		NodeInfo child;
		while ((child = (NodeInfo) kids.next()) != null) {
			if (child instanceof SQLQuery) {
				continue;
			}
			if (child.getNodeKind() == Type.TEXT && Whitespace.isWhite(child.getStringValueCS())) {
				continue;
			}
			compileError("Only sql:query elements are allowed in sql:resultSetManager");
		}
	}

	public Expression compile(final Executable exec) throws XPathException {
		// Argument layout: index 0 is the connection, then three per query, column, table and
		// where; the query at i = 1 uses indexes 4, 5 and 6, and names and sourceSets keep the
		// same query order.
		final List<String> names = new ArrayList<String>();
		final List<String> sourceSets = new ArrayList<String>();
		final List<Expression> arguments = new ArrayList<Expression>();
		arguments.add(connection);
		final AxisIterator kids = iterateAxis(Axis.CHILD);
		NodeInfo child;
		while ((child = (NodeInfo) kids.next()) != null) {
			if (child instanceof SQLQuery) {
				final SQLQuery query = (SQLQuery) child;
				names.add(query.name);
				sourceSets.add(query.sourceSet);
				arguments.add(query.column);
				arguments.add(query.table);
				arguments.add(query.where);
			}
		}
		return new ManagerInstruction(arguments.toArray(new Expression[arguments.size()]), names, sourceSets);
	}

	/**
	 * Builds the ResultSetManager when the instruction runs.
	 */
	private static class ManagerInstruction extends SimpleExpression {

		private final List<String> names;
		private final List<String> sourceSets;

		/**
		 * The argument array is handed to SimpleExpression, which evaluateItem then reads through
		 * arguments.
		 */
		ManagerInstruction(final Expression[] arguments, final List<String> names, final List<String> sourceSets) {
			setArguments(arguments);
			this.names = names;
			this.sourceSets = sourceSets;
		}

		public int getImplementationMethod() {
			return Expression.EVALUATE_METHOD;
		}

		public String getExpressionType() {
			return "sql:resultSetManager";
		}

		public Item evaluateItem(final XPathContext context) throws XPathException {
			final Item conn = arguments[0].evaluateItem(context);
			// The connection must evaluate to an ObjectValue wrapping a java.sql.Connection;
			// anything else, an empty result included, raises an XPathException tied to the
			// context.
			if (!(conn instanceof ObjectValue && ((ObjectValue) conn).getObject() instanceof Connection)) {
				final XPathException de = new XPathException("Value of connection expression is not a JDBC Connection");
				de.setXPathContext(context);
				throw de;
			}
			final Map<String, String> queries = new HashMap<String, String>();
			final Map<String, String> sets = new HashMap<String, String>();
			for (int i = 0; i < names.size(); i++) {
				final String column = arguments[1 + 3 * i].evaluateAsString(context).toString();
				final String table = arguments[2 + 3 * i].evaluateAsString(context).toString();
				final String where = arguments[3 + 3 * i].evaluateAsString(context).toString();
				// With column CUSTOMER, ITEM, table ORDERS and where 1=1 ORDER BY CUSTOMER this
				// yields SELECT CUSTOMER, ITEM FROM ORDERS WHERE 1=1 ORDER BY CUSTOMER; an empty
				// where leaves out the WHERE clause.
				String statement = "SELECT " + column + " FROM " + table;
				if (!where.isEmpty()) {
					statement += " WHERE " + where;
				}
				// Both maps are keyed by query name, so a duplicated name keeps only the last
				// query and its source set.
				queries.put(names.get(i), statement);
				sets.put(names.get(i), sourceSets.get(i));
			}
			// Wrapped in an ObjectValue so the stylesheet can keep the manager in a variable.
			return new ObjectValue(new ResultSetManager((Connection) ((ObjectValue) conn).getObject(), queries, sets));
		}
	}
}
