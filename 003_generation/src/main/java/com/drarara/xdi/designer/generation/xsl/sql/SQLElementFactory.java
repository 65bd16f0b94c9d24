/*
 * Maps the local name of each SQL extension element in a stylesheet to the class that implements
 * it. Saxon's stock SQL classes handle connect, insert, update, delete, column and close. This
 * package's classes handle query, resultSetManager, resultSet and resultSet2. Names are matched
 * case-sensitively.
 */
package com.drarara.xdi.designer.generation.xsl.sql;

import net.sf.saxon.sql.SQLClose;
import net.sf.saxon.sql.SQLColumn;
import net.sf.saxon.sql.SQLConnect;
import net.sf.saxon.sql.SQLDelete;
import net.sf.saxon.sql.SQLInsert;
import net.sf.saxon.sql.SQLUpdate;
import net.sf.saxon.style.ExtensionElementFactory;

public class SQLElementFactory implements ExtensionElementFactory{

	public SQLElementFactory() {
		super();
	}

	/* (non-Javadoc)
	 * @see net.sf.saxon.style.ExtensionElementFactory#getExtensionClass(java.lang.String)
	 */
	public Class getExtensionClass (String localname) {

	     if (localname.equals("connect")) {
	         return SQLConnect.class;
	     } else if (localname.equals("insert")) {
	         return SQLInsert.class;
	     }else if (localname.equals("update")) {
	         return SQLUpdate.class;
	     }else if (localname.equals("delete")) {
	         return SQLDelete.class;
	     }else if (localname.equals("column")) {
	         return SQLColumn.class;
	     }else if (localname.equals("close")) {
	         return SQLClose.class;
	     }else if (localname.equals("query")) {
	         return SQLQuery.class;
	     }else if (localname.equals("resultSetManager")) {
	         return SQLResultSetManager.class;
	     }else if (localname.equals("resultSet")) {
	         return SQLResultSet.class;
	     }else if (localname.equals("resultSet2")) {
	         return SQLResultSet2.class;
	     }else {
	        // Returning null leaves Saxon to treat the name as an unknown extension element.
	        return null; // for unrecognized elements
	     }
	}

}
