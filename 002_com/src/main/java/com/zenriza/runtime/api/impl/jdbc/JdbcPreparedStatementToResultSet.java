/*
 * Turns rows written through the PreparedStatement setters into rows that one ResultSet proxy per
 * consumer reads as they arrive. A producer sets parameters and calls addBatch, executeUpdate or
 * execute, or calls fill to copy an input ResultSet. Each call copies the parameters into a fresh
 * array, and dispatch either holds it in pending or puts it into every consumer's queue. Consumers
 * are registered by setConsumers and reached by id through the bind object, and start drains the
 * rows held before them. The pending lock orders setConsumers, start and every dispatch, while the
 * instance monitor guards metaData and ended, which readers wait on in waitMetaData.
 */
package com.zenriza.runtime.api.impl.jdbc;

import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;
import com.zenriza.engine.core.jdbc.IPreparedStatementToResultSet;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * A prepared statement whose rows (the parameters set, added by addBatch or executeUpdate) are
 * read by its consumers, each through its own result set, while they are added. The rows of an
 * input result set are added by fill. Each consumer has a queue: a bounded one, or an unbounded one
 * (useFileQueue) when a consumer may wait for other sources before reading. Rows added before the
 * consumers are known are held until start. The columns are named C1…Cn (or as in the input result
 * set); their types are those of the first row.
 */
public class JdbcPreparedStatementToResultSet implements IPreparedStatementToResultSet {

	/**
	 * Marker queued after the last row; next compares it by identity, so it can never be taken for
	 * a row array.
	 */
	private static final Object END = new Object();
	/**
	 * Capacity of a bounded consumer queue; once a consumer has this many unread rows, the
	 * producer blocks in put until it reads one.
	 */
	private static final int QUEUE_SIZE = 1000;

	/**
	 * Parameter values of the row being built, by 1-based index. It is sorted so lastKey gives the
	 * row width: indexes 1 and 3 set give a row of 3 with a null at 2. Values stay set across rows
	 * until clearParameters.
	 */
	private final TreeMap<Integer, Object> values = new TreeMap<>();
	/**
	 * SQL type of each set index; read only when the first row fixes the metadata.
	 */
	private final Map<Integer, Integer> types = new HashMap<>();
	/**
	 * Rows, and possibly END, dispatched while direct is false. Its monitor also serializes every
	 * dispatch with setConsumers and start, so rows reach the queues in the order added.
	 */
	private final List<Object> pending = new ArrayList<>();
	/**
	 * Consumers by id, in the order given to setConsumers; null until then, so consumer() fails
	 * for every id.
	 */
	private Map<String, Consumer> consumers;
	/**
	 * direct: rows go to the queues at once instead of pending. ended: END has been dispatched,
	 * guarded by this monitor. closed: refers to the statement itself, not to a consumer.
	 */
	private boolean direct, ended, closed;
	/**
	 * Source read by fill; closed with the statement.
	 */
	private ResultSet input;
	/**
	 * Column metadata, fixed by setInputResultSet or by the first row; null until then, and
	 * readers wait on the monitor for it.
	 */
	private ResultSetMetaData metaData;

	/**
	 * Reaches a consumer's result set by id. initResultSet and getResultSet return the same proxy,
	 * so calling either one neither creates nor restarts anything.
	 */
	private final NotFetchedResultSetBindI bind = new NotFetchedResultSetBindI() {
		@Override
		public ResultSet initResultSet(String id) throws SQLException {
			return consumer(id).resultSet;
		}

		@Override
		public ResultSet getResultSet(String id) throws SQLException {
			return consumer(id).resultSet;
		}

		@Override
		public void closeResultSet(String id) throws SQLException {
			// Marks the consumer closed and drops its unread rows; no further rows are queued for
			// it.
			consumer(id).close();
		}
	};

	/** Called before each row is added. */
	public void handleBeforeAdd() throws SQLException {
	}

	/**
	 * A repeated id keeps only the last Consumer built for it. direct is true only when nothing is
	 * pending yet, so later rows go straight to the queues. Otherwise rows keep collecting in
	 * pending until start, so they stay behind the held ones.
	 */
	public void setConsumers(boolean useFileQueue, String[] ids) {
		Map<String, Consumer> map = new LinkedHashMap<>();
		for (String id : ids)
			map.put(id, new Consumer(useFileQueue));
		synchronized (pending) {
			consumers = map;
			direct = pending.isEmpty();
		}
	}

	public NotFetchedResultSetBindI getNotFetchedResultSetBindI() {
		return bind;
	}

	/** Hands the rows held so far to the consumers, and the next ones as they come. */
	public void start() throws SQLException {
		// Draining and switching to direct under one lock means no row dispatched meanwhile can
		// jump ahead of the held ones. With bounded queues, a send here can block until a consumer
		// whose queue is full reads.
		synchronized (pending) {
			for (Object row : pending)
				send(row);
			pending.clear();
			direct = true;
		}
	}

	/**
	 * Takes labels and types from the input's metadata, so readers' getMetaData returns at once
	 * instead of waiting for a first row. Must come before fill, which reads input and metaData.
	 */
	public void setInputResultSet(ResultSet resultSet) throws SQLException {
		input = resultSet;
		ResultSetMetaData md = resultSet.getMetaData();
		String[] labels = new String[md.getColumnCount()];
		int[] colTypes = new int[labels.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = md.getColumnLabel(i + 1);
			colTypes[i] = md.getColumnType(i + 1);
		}
		setMetaData(labels, colTypes);
	}

	/** Adds every row of the input result set, then ends. */
	public void fill() throws SQLException {
		// Each row is copied into a fresh array because the input's cursor moves on. getObject
		// keeps the driver's own value classes, which convert later adapts to the getter used.
		int n = metaData.getColumnCount();
		while (input.next()) {
			Object[] row = new Object[n];
			for (int i = 0; i < n; i++)
				row[i] = input.getObject(i + 1);
			dispatch(row);
		}
		end();
	}

	/** No more rows: the consumers' result sets end after the rows added. */
	public void end() throws SQLException {
		// The ended flag makes end idempotent, so close after fill queues END only once. notifyAll
		// releases readers blocked in waitMetaData when no row ever came.
		synchronized (this) {
			if (ended)
				return;
			ended = true;
			notifyAll();
		}
		// Dispatched outside this monitor. Otherwise a put blocked on a full queue would hold the
		// monitor a consumer needs for getMetaData, and neither side could move.
		dispatch(END);
	}

	private Consumer consumer(String id) throws SQLException {
		Consumer c = consumers == null ? null : consumers.get(id);
		if (c == null)
			throw new SQLException("No result set for the consumer " + id);
		return c;
	}

	/**
	 * handleBeforeAdd runs before the parameters are read, so an override can still change them
	 * for this row. The row width is the highest index set; with none set the row is empty.
	 */
	private void addRow() throws SQLException {
		handleBeforeAdd();
		Object[] row = new Object[values.isEmpty() ? 0 : values.lastKey()];
		values.forEach((i, v) -> row[i - 1] = v);
		// Only the first row fixes the metadata: labels C1, C2, … and the types set for it, with
		// JAVA_OBJECT for a gap. A later, wider row leaves getMetaData at the first row's column
		// count, though its extra cells can still be read by index.
		synchronized (this) {
			if (metaData == null) {
				String[] labels = new String[row.length];
				int[] colTypes = new int[row.length];
				for (int i = 0; i < row.length; i++) {
					labels[i] = "C" + (i + 1);
					colTypes[i] = types.getOrDefault(i + 1, Types.JAVA_OBJECT);
				}
				setMetaData(labels, colTypes);
			}
		}
		// The array is fresh for each row, so later setter calls do not alter rows already queued.
		dispatch(row);
	}

	/**
	 * RowSetMetaDataImpl gets both name and label; a zero-column row leaves the count unset.
	 * notifyAll wakes readers waiting for metadata.
	 */
	private synchronized void setMetaData(String[] labels, int[] colTypes) throws SQLException {
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		if (labels.length > 0)
			md.setColumnCount(labels.length);
		for (int i = 1; i <= labels.length; i++) {
			md.setColumnName(i, labels[i - 1]);
			md.setColumnLabel(i, labels[i - 1]);
			JDBCType type = jdbcType(colTypes[i - 1]);
			md.setColumnType(i, type.getVendorTypeNumber());
			md.setColumnTypeName(i, type.getName());
		}
		metaData = md;
		notifyAll();
	}

	/**
	 * Codes with no JDBCType constant become OTHER, so the metadata then reports OTHER's number
	 * rather than the code given.
	 */
	private static JDBCType jdbcType(int type) {
		try {
			return JDBCType.valueOf(type);
		} catch (IllegalArgumentException e) {
			return JDBCType.OTHER;
		}
	}

	/**
	 * Blocks until metadata exists or the stream has ended. A stream that ended with no row and no
	 * input yields empty metadata, so findColumn then fails for any label.
	 */
	private synchronized ResultSetMetaData waitMetaData() throws InterruptedException {
		while (metaData == null && !ended)
			wait();
		return metaData != null ? metaData : new RowSetMetaDataImpl();
	}

	/**
	 * Every row and END pass through here under the pending lock, which keeps one order for all
	 * consumers.
	 */
	private void dispatch(Object row) throws SQLException {
		synchronized (pending) {
			if (direct)
				send(row);
			else
				pending.add(row);
		}
	}

	/**
	 * Puts into each consumer in turn. A full bounded queue stalls the producer, and with it all
	 * later consumers, until that consumer reads or closes. Interruption restores the thread's
	 * flag before being reported as an SQLException.
	 */
	private void send(Object row) throws SQLException {
		try {
			for (Consumer c : consumers.values())
				c.put(row);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SQLException(e);
		}
	}

	/**
	 * Rejects index 0 and negatives. Setting an index again replaces its value and type for this
	 * row and later ones.
	 */
	private void set(int index, Object value, int sqlType) throws SQLException {
		if (index < 1)
			throw new SQLException("Invalid parameter index " + index);
		values.put(index, value);
		types.put(index, sqlType);
	}

	/**
	 * Infers the type for setObject when none is given; null maps to NULL and unlisted classes to
	 * JAVA_OBJECT.
	 */
	private static int sqlType(Object v) {
		return v instanceof String ? Types.VARCHAR : v instanceof Integer ? Types.INTEGER : v instanceof Long ? Types.BIGINT
				: v instanceof BigDecimal ? Types.DECIMAL : v instanceof Double ? Types.DOUBLE : v instanceof Float ? Types.REAL
				: v instanceof Short ? Types.SMALLINT : v instanceof Byte ? Types.TINYINT : v instanceof Boolean ? Types.BOOLEAN
				: v instanceof Timestamp ? Types.TIMESTAMP : v instanceof Date ? Types.DATE : v instanceof Time ? Types.TIME
				: v instanceof byte[] ? Types.VARBINARY : v == null ? Types.NULL : Types.JAVA_OBJECT;
	}

	/**
	 * Adapts a stored cell to the class a getter asks for. Null to int gives 0, and null to
	 * boolean gives false. Integer 5 to long gives 5L, and " 42 " to int parses through BigDecimal
	 * to 42. "3.9" to int truncates to 3, Boolean true to int gives 1, and Long 300 to byte wraps
	 * to 44.
	 */
	static Object convert(Object v, Class<?> t) throws SQLException {
		if (v == null)
			return !t.isPrimitive() ? null : t == boolean.class ? Boolean.FALSE : convert(0, t);
		// Primitive targets skip this, since no boxed value is an instance of a primitive class.
		// getObject asks for Object and so gets the value unchanged.
		if (!t.isPrimitive() && t.isInstance(v))
			return v;
		if (t == String.class)
			return v.toString();
		// A number is true when non-zero. Any other value is true only for the text true in any
		// case, or 1, so "yes" gives false.
		if (t == boolean.class || t == Boolean.class)
			return v instanceof Number ? ((Number) v).doubleValue() != 0 : "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
		// Any java.util.Date, including the java.sql subclasses, is re-wrapped by its millisecond
		// time.
		if (v instanceof java.util.Date) {
			long time = ((java.util.Date) v).getTime();
			if (t == Timestamp.class) return new Timestamp(time);
			if (t == Date.class) return new Date(time);
			if (t == Time.class) return new Time(time);
		}
		// Text is parsed in the JDBC escape formats that valueOf expects.
		if (v instanceof String) {
			if (t == Timestamp.class) return Timestamp.valueOf((String) v);
			if (t == Date.class) return Date.valueOf((String) v);
			if (t == Time.class) return Time.valueOf((String) v);
		}
		try {
			// Booleans count as 1 or 0. Any other non-number is read from its trimmed text, and
			// text that is not a number is reported as an SQLException.
			Number n = v instanceof Number ? (Number) v : v instanceof Boolean ? (Number) ((Boolean) v ? 1 : 0) : new BigDecimal(v.toString().trim());
			if (t == BigDecimal.class) return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
			if (t == int.class || t == Integer.class) return n.intValue();
			if (t == long.class || t == Long.class) return n.longValue();
			if (t == double.class || t == Double.class) return n.doubleValue();
			if (t == float.class || t == Float.class) return n.floatValue();
			if (t == short.class || t == Short.class) return n.shortValue();
			if (t == byte.class || t == Byte.class) return n.byteValue();
		} catch (NumberFormatException e) {
			throw new SQLException("Cannot convert '" + v + "' to " + t.getSimpleName(), e);
		}
		// Reached when no branch matches the target, e.g. a Long asked for as a Timestamp.
		throw new SQLException("Cannot convert a " + v.getClass().getName() + " to " + t.getName());
	}

	/** The result set of one consumer, read from its queue. */
	private class Consumer implements InvocationHandler {
		/**
		 * Unbounded when built for a file queue, otherwise capped at QUEUE_SIZE; holds row arrays
		 * and END.
		 */
		final BlockingQueue<Object> queue;
		/**
		 * Routes every ResultSet call on the proxy to invoke. No call can reach invoke before the
		 * constructor has assigned queue.
		 */
		final ResultSet resultSet = (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, this);
		/**
		 * Written by the reader's close and read by the producer's put, hence volatile.
		 */
		volatile boolean closed;
		/**
		 * row is the current row, null before the first next and after the end; after records that
		 * END was taken.
		 */
		Object[] row;
		boolean after, wasNull;

		Consumer(boolean unbounded) {
			queue = unbounded ? new LinkedBlockingQueue<>() : new LinkedBlockingQueue<>(QUEUE_SIZE);
		}

		/**
		 * Rows for a closed consumer are dropped, so a reader that closed early never stalls the
		 * producer.
		 */
		void put(Object r) throws InterruptedException {
			if (!closed)
				queue.put(r);
		}

		/**
		 * Clearing frees room for a put already blocked on this queue.
		 */
		void close() {
			closed = true;
			queue.clear();
		}

		/**
		 * Matches labels ignoring case, so "c2" finds C2; waits for metadata first.
		 */
		int findColumn(String label) throws SQLException, InterruptedException {
			ResultSetMetaData md = waitMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				if (md.getColumnLabel(i).equalsIgnoreCase(label))
					return i;
			throw new SQLException("No column " + label);
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			switch (m.getName()) {
			case "next":
				// END is queued only once, so after it is taken next must answer false without
				// calling take, which would otherwise block for good.
				if (after || closed)
					return false;
				// Blocks until the producer adds a row or ends.
				Object r = queue.take();
				if (r == END) {
					after = true;
					row = null;
					return false;
				}
				row = (Object[]) r;
				return true;
			case "close": close(); return null;
			case "isClosed": return closed;
			case "getMetaData": return waitMetaData();
			case "wasNull": return wasNull;
			case "findColumn": return findColumn((String) args[0]);
			// Object methods also come through the proxy, so identity-based answers keep the proxy
			// usable in hash collections.
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			case "toString": return "ResultSet of " + JdbcPreparedStatementToResultSet.this;
			default:
			}
			// Serves any getter whose first argument is a column index or label: getString(1),
			// getInt("C2"), getObject(1, Long.class). Getters with no arguments, such as getRow,
			// and all other methods fall through to the unsupported exception.
			if (m.getName().startsWith("get") && args != null && (args[0] instanceof Integer || args[0] instanceof String)) {
				int col = args[0] instanceof String ? findColumn((String) args[0]) : (Integer) args[0];
				if (row == null)
					throw new SQLException("No current row");
				if (col < 1 || col > row.length)
					throw new SQLException("Invalid column index " + col);
				// wasNull records the raw cell, before convert turns a null into 0 or false for
				// primitive getters.
				Object v = row[col - 1];
				wasNull = v == null;
				// The target is the Class argument of getObject(int, Class); otherwise it is the
				// method's return type, e.g. int for getInt and Object for getObject.
				return convert(v, args.length == 2 && args[1] instanceof Class ? (Class<?>) args[1] : m.getReturnType());
			}
			throw new SQLFeatureNotSupportedException(m.getName());
		}
	}

	// rows
	@Override public void addBatch() throws SQLException { addRow(); }
	/**
	 * Each call adds the current parameters as one row at once. executeUpdate reports one row, and
	 * execute reports that there is no result set.
	 */
	@Override public int executeUpdate() throws SQLException { addRow(); return 1; }
	@Override public boolean execute() throws SQLException { addRow(); return false; }
	/**
	 * Rows were already sent by addBatch, so nothing is left to run and no counts are returned.
	 */
	@Override public int[] executeBatch() throws SQLException { return new int[0]; }
	/**
	 * Starts the next row empty; without this, values carry over.
	 */
	@Override public void clearParameters() throws SQLException { values.clear(); types.clear(); }
	/**
	 * Idempotent. Ends the stream so readers finish after the rows added, then closes the input of
	 * fill, if any.
	 */
	@Override public void close() throws SQLException { if (closed) return; closed = true; end(); if (input != null) input.close(); }
	@Override public boolean isClosed() throws SQLException { return closed; }

	// parameters
	@Override public void setNull(int i, int sqlType) throws SQLException { set(i, null, sqlType); }
	/**
	 * These overloads ignore their type name, Calendar and scale arguments. Only the value and the
	 * SQL type are kept, and the type counts only if given for the first row.
	 */
	@Override public void setNull(int i, int sqlType, String typeName) throws SQLException { set(i, null, sqlType); }
	@Override public void setBoolean(int i, boolean x) throws SQLException { set(i, x, Types.BOOLEAN); }
	@Override public void setByte(int i, byte x) throws SQLException { set(i, x, Types.TINYINT); }
	@Override public void setShort(int i, short x) throws SQLException { set(i, x, Types.SMALLINT); }
	@Override public void setInt(int i, int x) throws SQLException { set(i, x, Types.INTEGER); }
	@Override public void setLong(int i, long x) throws SQLException { set(i, x, Types.BIGINT); }
	@Override public void setFloat(int i, float x) throws SQLException { set(i, x, Types.REAL); }
	@Override public void setDouble(int i, double x) throws SQLException { set(i, x, Types.DOUBLE); }
	@Override public void setBigDecimal(int i, BigDecimal x) throws SQLException { set(i, x, Types.DECIMAL); }
	@Override public void setString(int i, String x) throws SQLException { set(i, x, Types.VARCHAR); }
	@Override public void setNString(int i, String x) throws SQLException { set(i, x, Types.NVARCHAR); }
	@Override public void setBytes(int i, byte[] x) throws SQLException { set(i, x, Types.VARBINARY); }
	@Override public void setDate(int i, Date x) throws SQLException { set(i, x, Types.DATE); }
	@Override public void setDate(int i, Date x, Calendar cal) throws SQLException { set(i, x, Types.DATE); }
	@Override public void setTime(int i, Time x) throws SQLException { set(i, x, Types.TIME); }
	@Override public void setTime(int i, Time x, Calendar cal) throws SQLException { set(i, x, Types.TIME); }
	@Override public void setTimestamp(int i, Timestamp x) throws SQLException { set(i, x, Types.TIMESTAMP); }
	@Override public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException { set(i, x, Types.TIMESTAMP); }
	@Override public void setObject(int i, Object x) throws SQLException { set(i, x, sqlType(x)); }
	@Override public void setObject(int i, Object x, int sqlType) throws SQLException { set(i, x, sqlType); }
	@Override public void setObject(int i, Object x, int sqlType, int scale) throws SQLException { set(i, x, sqlType); }

	// not supported
	@Override public ResultSet executeQuery() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Everything from here on throws SQLFeatureNotSupportedException, including getMetaData;
	 * readers get metadata from their consumer's result set instead.
	 */
	@Override public ResultSet executeQuery(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public int executeUpdate(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public boolean execute(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public boolean execute(String sql, String[] columnNames) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void addBatch(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void clearBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setAsciiStream(int i, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setAsciiStream(int i, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setAsciiStream(int i, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setBinaryStream(int i, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setBinaryStream(int i, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setBinaryStream(int i, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setUnicodeStream(int i, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setCharacterStream(int i, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setCharacterStream(int i, Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setCharacterStream(int i, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setNCharacterStream(int i, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setNCharacterStream(int i, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setArray(int i, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setBlob(int i, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setBlob(int i, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setBlob(int i, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setClob(int i, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setClob(int i, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setClob(int i, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setNClob(int i, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setNClob(int i, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setNClob(int i, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setRef(int i, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setRowId(int i, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setSQLXML(int i, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setURL(int i, URL x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public ResultSetMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public ParameterMetaData getParameterMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public Connection getConnection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public ResultSet getResultSet() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public ResultSet getGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public int getUpdateCount() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public boolean getMoreResults() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public boolean getMoreResults(int current) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public int getMaxFieldSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setMaxFieldSize(int max) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public int getMaxRows() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setMaxRows(int max) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setEscapeProcessing(boolean enable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public int getQueryTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setQueryTimeout(int seconds) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void cancel() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setCursorName(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setFetchDirection(int direction) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setFetchSize(int rows) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public int getFetchSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public int getResultSetConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public int getResultSetType() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public int getResultSetHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void setPoolable(boolean poolable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public boolean isPoolable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public void closeOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public boolean isCloseOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
