/*
 * Runs named SQL queries over one JDBC connection and lets a stylesheet step through their rows as
 * forward-only cursors. The static functions take the manager wrapped in a Saxon ObjectValue; they
 * advance rows, read fields and add or remove filters. Queries mapped to the same source-set name
 * share one filter map, so a key value recorded from one cursor limits which rows the other
 * cursors accept. The manager also holds a tree of element and attribute templates, built with
 * createRoot, createElement and addAttribute, whose go methods write the rows as nested XML to the
 * transform's receiver. Each query runs only when it is first used.
 */
package com.drarara.xdi.designer.generation.xsl.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.tinytree.TinyNodeImpl;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

public class ResultSetManager {

	/**
	 * Cursors keyed by query name; the TreeMap keeps them in key order.
	 */
	Map<String, IndyResultSet> resultSets;
	/**
	 * Keyed by source-set name; every cursor mapped to one name holds the same instance.
	 */
	Map<String, IndySourceSet> sourceSets;
	private Connection connection;
	public IndyElement root;
	/**
	 * Built with the no-argument constructor, so its maps stay null; it only serves as the
	 * enclosing instance for the templates the static factories create, and those find their
	 * cursors through the root's manager.
	 */
	static ResultSetManager INSTANCE = new ResultSetManager();
	
	public ResultSetManager() {
	}

	/**
	 * querys maps query name to SQL text and sourceSets maps query name to source-set name; with A
	 * and B both mapped to "s", the two cursors share one filter map, and queries with no mapping
	 * all share the set stored under a null key.
	 */
	public ResultSetManager(Connection connection, Map<String, String> querys, Map<String, String> sourceSets) {
		this.connection = connection;
		this.resultSets = new TreeMap<String, ResultSetManager.IndyResultSet>();
		this.sourceSets = new HashMap<String, ResultSetManager.IndySourceSet>();
		
		for (Map.Entry<String, String>  entry: querys.entrySet()) {
			String sourceSetName = sourceSets.get(entry.getKey());
			IndySourceSet sourceSet = this.sourceSets.computeIfAbsent(sourceSetName, s->new IndySourceSet(s));
			this.resultSets.put(entry.getKey(), new IndyResultSet(entry.getValue(), sourceSet, connection));
		}
	}

	/**
	 * Filters shared by the cursors of one source set; each entry requires a column to equal a
	 * string value in the current row.
	 */
	class IndySourceSet {
		String name;
		
		Map<String, String> currentFilters;
		
		public IndySourceSet(String name) {
			this.currentFilters= new HashMap<String, String>();
			this.name = name;
		}

		public void addFilter(String keyName, String keyVal) {
			// A null name or value adds nothing, so a key read from a SQL NULL or from a cursor
			// with no current row sets no filter; a repeated name replaces the old value.
			if(keyName == null || keyVal == null)return;
			currentFilters.put(keyName, keyVal);
		}
		
		public void removeFilter(String keyName) {
			currentFilters.remove(keyName);
		}

	}
	
	/**
	 * Template for one XML attribute whose value is a column of a named cursor's current row.
	 */
	class IndyAttribute {
		String name;
		String id;
		String alias;
		private IndyElement parent;

		public IndyAttribute(String name, String alias, String id, IndyElement parent, String resultSet) {
			super();
			this.alias = alias;
			this.id = id;
			this.name = name;
			this.parent = parent;
			// parent must not be null, and its chain must already reach a root given a manager by
			// createRoot; otherwise resultSet stays null.
			ResultSetManager rsm = parent.getResultSetManager();
			if(rsm != null)
				this.resultSet= rsm.resultSets.get(resultSet);
		}

		private IndyResultSet resultSet;

		public void go(Receiver out, NamePool pool) throws SQLException, XPathException {
			String value = resultSet.getValue(alias);
			// A SQL NULL or no current row leaves the attribute out.
			if(value != null) {
				
				int attrCode = pool.allocate("", "", name);
				out.attribute(attrCode, 631, value, 0, 0);
			}
		}

	}

	/**
	 * Template for an XML element written once per accepted row, holding attribute templates and
	 * child templates in the order they were created.
	 */
	class IndyElement {
		String name;
		IndyResultSet resultSet;
		boolean isKey = false;
		List<IndyAttribute> attributes;
		List<IndyElement> elements;
		
		private String id;
		private IndyElement parent;
		private ResultSetManager resultSetManager;
		private String alias;

		/**
		 * Walks up to the root, because only the root's field is set, by createRoot.
		 */
		public ResultSetManager getResultSetManager() {
			if(parent != null)
				return this.parent.getResultSetManager();
			return resultSetManager;
		}
		
		public IndyElement(boolean isKey, String name, String alias, String id, String resultSet, IndyElement parent) {
			attributes = new ArrayList<ResultSetManager.IndyAttribute>();
			elements = new ArrayList<ResultSetManager.IndyElement>();
			this.isKey = isKey;
			this.name = name;
			this.id = id;
			this.alias = alias;
			setParent(parent);
			ResultSetManager rsm = getResultSetManager();
			if(rsm != null)
				this.resultSet = rsm.resultSets.get(resultSet);
		}
		public IndyElement() {
			attributes = new ArrayList<ResultSetManager.IndyAttribute>();
			elements = new ArrayList<ResultSetManager.IndyElement>();
		}

		public void go(XPathContext context) throws SQLException, XPathException {
			if(parent == null) {
				// the root has no result set of its own: only its children produce output
				for(IndyElement elt : elements) {
					elt.go(context);
				}
				return;
			}
			Controller controller = context.getController();
			NamePool pool = controller.getNamePool();
			
				SequenceReceiver receiver = context.getReceiver();

				int eltCode = pool.allocate("", "", name);

				// Rows (1,a),(1,b),(2,c) with a key element on id and a leaf child on the same
				// cursor: id=1 opens the parent, the child writes a and b, then row 2 fails the
				// filter id=1, so the parent closes, drops the filter and opens again for id=2.
				while (resultSet.filtersOk()) {
					// The key filter goes into the shared source set, so nested templates on any
					// cursor of that set accept only rows with this key, and this loop stops when
					// the key changes.
					if (isKey) {
						String keyVal = resultSet.getValue(alias);
						resultSet.sourceSet.addFilter(alias,keyVal);
					}

					receiver.startElement(eltCode, 630, 0, 0);
					for (IndyAttribute attribute : attributes) {
						attribute.go(receiver, pool);
					}
					// A non-leaf element never moves its own cursor; its descendants must advance
					// the cursors. A leaf advances by exactly one row per element written.
					if (!elements.isEmpty()) {
						for (IndyElement elt : elements) {
							elt.go(context);
						}
					} else {
						resultSet.next();
					}
					receiver.endElement();
					// Removed after the element closes, so the next pass records the key of the
					// new row.
					if (isKey) {
						resultSet.sourceSet.removeFilter(alias);
					}
				}
		}
		
		/**
		 * Appending to the parent's list makes creation order the output order; a null parent
		 * leaves the element unattached.
		 */
		public void setParent(IndyElement parent) {
			if(parent != null) {
				this.parent =parent;
				parent.elements.add(this);
			}
		}

		public void setResulSetManager(ResultSetManager rsm) {
			this.resultSetManager= rsm;
		}

		public void addAttribute(IndyAttribute attr) {
			attributes.add(attr);
		}

	}

	/**
	 * Forward-only cursor over one query; started and ended mark its three phases: before the
	 * first row, on a row, and exhausted.
	 */
	class IndyResultSet  {
		
		ResultSet rs;
		int position = 0;
		boolean ended = false;
		boolean started = false;
		boolean neverExecuted = true;
		String query;
		private Map<String, String> filtersMap;
		private Connection connection;
		private IndySourceSet sourceSet;

		public IndyResultSet(String query,IndySourceSet sourceSet, Connection connection) {
			super();
			this.query = query;
			this.sourceSet = sourceSet;
			this.connection = connection;
		}
		void initResultSet() throws SQLException {
			// the statement stays open: closing it would also close the result set
			PreparedStatement st = connection.prepareStatement(query);
			rs = st.executeQuery();
			rs.setFetchSize(1000);
			neverExecuted  = false;
		}

		/**
		 * Runs the query if needed; started turns true on the first row and ended turns true once
		 * the rows run out, after which getValue returns null.
		 */
		private boolean next() throws SQLException {
			if(neverExecuted)initResultSet();
			boolean result = rs.next();
			position++;
			if (result) {
				position++;
				started = true;
			} else {
				ended = true;	
			}
			return result;
		}

		boolean keyOk(String keyName, String keyValye) throws SQLException {
			if (keyName != null) {
				Object valueToCompare = rs.getObject(keyName);
				boolean compare = ResultSetManager.equals(valueToCompare, keyValye);
				
				return !compare;
			} else {
				return true;
			}
		}
		
		/**
		 * On first use it runs the query and moves to the first row. With no current row it
		 * returns false; otherwise every shared filter and then every local filter must match by
		 * string form, so an Integer 5 matches "5". Empty maps pass.
		 */
		boolean filtersOk() throws SQLException {
			if(neverExecuted)next();
			Map<String, String> localFiltersMap = sourceSet.currentFilters;
			if (started && !ended) {
				if 	(localFiltersMap != null) {
					for (Map.Entry<String, String> entry : localFiltersMap.entrySet()) {
						Object str = rs.getObject(entry.getKey());
						boolean compare = ResultSetManager.equals(str,entry.getValue());
						if(!compare)return false;
					}
				}
				if (filtersMap != null) {
					for (Map.Entry<String, String> entry : filtersMap.entrySet()) {
						Object str = rs.getObject(entry.getKey());
						if(!ResultSetManager.equals(str,entry.getValue()))return false;
					}
				}
			}else {
				return false;
			}
			return true;
		}

		/**
		 * Each call replaces the local filters, so a value that is not a node leaves them empty;
		 * each child's alias and value attributes become one entry, and a later duplicate alias
		 * overwrites an earlier one.
		 */
		public void applyFilter(XPathContext context, ValueRepresentation filters) {
			filtersMap = new HashMap<String, String>();
			if (filters instanceof TinyNodeImpl) {
				AxisIterator ai = ((TinyNodeImpl) filters).iterateAxis(Axis.CHILD);
				while (ai.next() != null) {
					Item item = ai.current();
					String alias = Navigator.getAttributeValue(((NodeInfo) item), null, "alias");
					String value = Navigator.getAttributeValue(((NodeInfo) item), null, "value");
					filtersMap.put(alias, value);
				}
			} else {
				return;
			}
		}

		/**
		 * Returns whether the cursor rests on a row that passes the filters. With first=true an
		 * already started cursor keeps its row; otherwise it advances one row, then skips failing
		 * rows. Example: rows k=1,2,3 with filter k=3 land on row 3 and return true.
		 */
		public boolean next(XPathContext context, boolean first) throws SQLException, XPathException {
			XPathException de = null;
			if(neverExecuted)initResultSet();
			
			try {
				// Once exhausted it returns false without touching the JDBC result set.
				if (ended) {
					return false;
				}else {
					boolean next = false;
					boolean filtersOk;

					if (!started && !ended) {
						next = next();
					} else {
						if (started && !ended) {
							if(first)
								next = true;
							else
								next = next();
						}
					}
					filtersOk = filtersOk();
					while (next && !filtersOk) {
						next = next();
						if (next)
							filtersOk = filtersOk();
					}
					if (!filtersOk)
						return false;
					else
						return true;
				}
			} catch (SQLException ex) {
				de = new XPathException("(SQL) " + ex.getMessage());
				de.setXPathContext(context);
				throw de;
			}
		}
		
		public boolean hasCurrent() {
			if(started && !ended)
				return true;
			else
				return false;

		}

		/**
		 * Reads the column as a string, or returns null when there is no current row.
		 */
		public String getValue(String name) throws SQLException {
			if(started && !ended) {
				return rs.getString(name);
				
			}else 
				return null;
		}
	}
	/**
	 * Returns false when source is not an ObjectValue. A cursor that has not yet reached a row has
	 * its query executed and moved to the first row before the check.
	 */
	public static boolean testFilter(XPathContext context, ValueRepresentation source, String resultSetName) throws SQLException {
		ResultSetManager rsm = null;
		boolean result = false;
		if (source instanceof ObjectValue) {
			rsm = (ResultSetManager) ((ObjectValue) source).getObject();
		}
		if(rsm != null) {
		IndyResultSet irs = rsm.resultSets.get(resultSetName);
		if(!irs.started) {
			irs.initResultSet();
			irs.next();
		}
		result = irs.filtersOk();
		}
		return result;
	}
	/**
	 * The filters set here stay in force for later next calls and for template output on this
	 * cursor.
	 */
	public static boolean testFilter(XPathContext context, ValueRepresentation source, String resultSetName, ValueRepresentation filters) throws SQLException {

		ResultSetManager rsm = null;
		boolean result = false;
		if (source instanceof ObjectValue) {
			rsm = (ResultSetManager) ((ObjectValue) source).getObject();
		}
		if(rsm != null) {
		IndyResultSet irs = rsm.resultSets.get(resultSetName);
		if(!irs.started) {
			irs.initResultSet();
			irs.next();
		}
		irs.applyFilter(context, filters);
		result = irs.filtersOk();
		}
		return result;
	}

	/**
	 * The element's cursor is looked up by name through the root's manager, so createRoot must run
	 * before any element is created under that root.
	 */
	public static IndyElement createElement( XPathContext context, String name,String alias, String id, boolean isKey, String resultSet, IndyElement parent) throws SQLException {
		IndyElement ie = INSTANCE.new IndyElement(isKey, name, alias, id, resultSet, parent);
		return ie;
	}

	public static void addAttribute(XPathContext context, String name, String alias, String id, String resultSet, IndyElement parent) throws SQLException {
		parent.addAttribute(INSTANCE.new IndyAttribute(name, alias, id, parent, resultSet));
	}

	/**
	 * Links root and manager both ways; the root writes nothing itself and only runs its children.
	 */
	public static IndyElement createRoot(XPathContext context, ResultSetManager rsm) throws SQLException {
		IndyElement ie = INSTANCE.new IndyElement();
		rsm.setRoot(ie);
		ie.setResulSetManager(rsm);
		return ie;
	}

	private void setRoot(IndyElement ie) {
		this.root = ie;
	}

	/**
	 * Advances exactly one row with no filter check; returns false at the end or when source is
	 * not a manager.
	 */
	public static boolean next(XPathContext context, ValueRepresentation source, String resultSetName) throws XPathException, SQLException {
		boolean result = false;
		ResultSetManager rsm = null;
		if (source instanceof ObjectValue) {
			rsm = (ResultSetManager) ((ObjectValue) source).getObject();
		}
		if(rsm != null) {
			IndyResultSet irs = rsm.resultSets.get(resultSetName);
			result = irs.next();
		}
		return result;
	}

	public static boolean hasCurrent(XPathContext context, ValueRepresentation source, String resultSetName) {
		ResultSetManager rsm = null;
		if (source instanceof ObjectValue) {
			rsm = (ResultSetManager) ((ObjectValue) source).getObject();
		}
		if(rsm != null) {
			
			IndyResultSet irs = rsm.resultSets.get(resultSetName);
			return irs.hasCurrent();
			
		}
		return false;
	}

	/**
	 * Copies the named column of the current row into the cursor's source set, where it restricts
	 * every cursor of that set; with no current row, nothing is added.
	 */
	public static void addFilter(XPathContext context, ValueRepresentation source, String resultSetName, String filterName) throws SQLException {
		ResultSetManager rsm = null;
		if (source instanceof ObjectValue) {
			rsm = (ResultSetManager) ((ObjectValue) source).getObject();
		}
		if(rsm != null) {
			IndyResultSet irs = rsm.resultSets.get(resultSetName);
			String value = irs.getValue(filterName);
			irs.sourceSet.addFilter(filterName, value);
		}
		
	}

	public static void removeFilter(XPathContext context, ValueRepresentation source, String resultSetName, String filterName) {
		ResultSetManager rsm = null;
		if (source instanceof ObjectValue) {
			rsm = (ResultSetManager) ((ObjectValue) source).getObject();
		}
		if(rsm != null) {
			IndyResultSet irs = rsm.resultSets.get(resultSetName);
			irs.sourceSet.removeFilter(filterName);
		}
		
	}

	/**
	 * Returns the column as a string, or null with no current row or no manager.
	 */
	public static Object getField(XPathContext context, ValueRepresentation source, String resultSetName, String name) throws SQLException {
		Object result = null;
		ResultSetManager rsm = null;
		if (source instanceof ObjectValue) {
			rsm = (ResultSetManager) ((ObjectValue) source).getObject();
		}
		if(rsm != null) {
			IndyResultSet irs = rsm.resultSets.get(resultSetName);
			result = irs.getValue(name);
		}
		return result;
	}

	/**
	 * Two nulls are equal and one null is unequal; otherwise the toString forms are compared, so
	 * values of different types with the same text match.
	 */
	static boolean equals(Object value1, Object value2) {
		if(value1 == null) {
			if (value2 == null) {
				return true;
			}
			return false;
		}else if(value2 == null) {
			if(value1 == null) {
				return true;
			}
			return false;
		}
		String str1 = value1.toString();
		String str2 = value2.toString();

		return str1.equals(str2);
	}

}
