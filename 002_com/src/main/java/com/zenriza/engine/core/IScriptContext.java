/*
 * Declares what the scripts of an action are given: factories for prepared-statement helpers,
 * comparators and a processor of named result sets, the source result set, JSON helpers, named
 * objects, modules and a compiler. It also carries a return value between setReturnValue and
 * getReturnValue. The JDBC factories may throw SQLException as well as EngineExceptionI.
 */
package com.zenriza.engine.core;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.common.compiler.TorrimexJavaCompiler;
import com.zenriza.engine.core.jdbc.INamedResultSetsProcessor;
import com.zenriza.engine.core.jdbc.IPreparedStatementToResultSet;
import com.zenriza.engine.core.jdbc.IResultSetPreviousRowComparator;
import com.zenriza.engine.core.jdbc.IResultSetsKeyPairComparator;
import com.zenriza.engine.core.manager.INamedObjectManager;
import com.zenriza.engine.core.naming.IInitialContextManager;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Context handed to the scripts of an action.
 */
public interface IScriptContext {

	IInitialContextManager getInitialContextManager();

	IPreparedStatementToResultSet createBindedPreparedStatement() throws EngineExceptionI, SQLException;

	/**
	 * autoClose is chosen by the caller here; the no-argument overload leaves that choice to the
	 * implementation.
	 */
	IPreparedStatementToResultSet createPreparedStatement(boolean autoClose) throws EngineExceptionI, SQLException;

	IPreparedStatementToResultSet createPreparedStatement() throws EngineExceptionI, SQLException;

	void close() throws SQLException;

	ResultSet getSourceResultSet() throws SQLException;

	IJsonUtils getJsonUtils();

	/**
	 * setReturnValue and getReturnValue work as a pair on the same return value.
	 */
	void setReturnValue(Object object);

	Object getReturnValue();

	INamedObjectManager getNamedObjectManager();

	void exposeNamedObject(String name) throws Exception;

	TorrimexJavaCompiler createJavaCompiler(String library) throws EngineExceptionI;

	IModuleAccess getModule(String name) throws Exception;

	IResultSetPreviousRowComparator createResultSetPreviousRowComparator(ResultSet resultSet) throws EngineExceptionI;

	/**
	 * Compares two result sets at once, left and right, unlike the single-set previous-row
	 * comparator above.
	 */
	IResultSetsKeyPairComparator createResultSetsKeyPairComparator(ResultSet resultSetLeft, ResultSet resultSetRight) throws EngineExceptionI;

	INamedResultSetsProcessor createNamedResultSetsProcessor() throws EngineExceptionI;
}
