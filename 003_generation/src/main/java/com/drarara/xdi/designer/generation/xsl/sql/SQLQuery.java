package com.drarara.xdi.designer.generation.xsl.sql;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.trans.XPathException;

/**
 * The sql:query element. On its own it is Saxon's query instruction (connection, table, column, where, row-tag,
 * col-tag). As a child of sql:resultSetManager it names a query of the manager instead:
 * &lt;sql:query name="rs" sourceSet="s" table="..." column="..." where="..."/&gt; (sourceSet defaults to the name;
 * the statement is SELECT column FROM table WHERE where, read when the manager runs).
 */
public class SQLQuery extends net.sf.saxon.sql.SQLQuery {

	String name;
	String sourceSet;
	Expression table;
	Expression column;
	Expression where;

	boolean isManagedQuery() {
		return getParent() instanceof SQLResultSetManager;
	}

	public void prepareAttributes() throws XPathException {
		if (!isManagedQuery()) {
			super.prepareAttributes();
			return;
		}
		name = getAttributeValue("", "name");
		if (name == null) {
			compileError(Messages.SQLQuery_0);
		}
		sourceSet = getAttributeValue("", "sourceSet");
		if (sourceSet == null) {
			sourceSet = name;
		}
		final String tableAtt = getAttributeValue("", "table");
		if (tableAtt == null) {
			reportAbsence("table");
		} else {
			table = makeAttributeValueTemplate(tableAtt);
		}
		final String columnAtt = getAttributeValue("", "column");
		column = makeAttributeValueTemplate(columnAtt == null ? "*" : columnAtt);
		final String whereAtt = getAttributeValue("", "where");
		where = makeAttributeValueTemplate(whereAtt == null ? "" : whereAtt);
	}

	public void validate() throws XPathException {
		if (!isManagedQuery()) {
			super.validate();
			return;
		}
		table = typeCheck("table", table);
		column = typeCheck("column", column);
		where = typeCheck("where", where);
	}

	public Expression compile(final Executable exec) throws XPathException {
		// a query of a manager is compiled by the manager
		return isManagedQuery() ? null : super.compile(exec);
	}
}
