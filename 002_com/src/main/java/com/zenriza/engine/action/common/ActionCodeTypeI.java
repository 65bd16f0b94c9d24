package com.zenriza.engine.action.common;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.Global;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.manager.IActionContext;
import com.zenriza.engine.main.EngineContextI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Base of the action-code types (the technologies): an instance runs the code of one action. Its
 * {@link ActionCodeTypeHandler} drives the life cycle: prepareExecuteCode; then, for the target of a direct bind,
 * prepareDirectBindedFetch, executeDirectBindedFetch for each row of the source and finalizeDirectBindedFetch
 * (finalizeBadDirectBindedFetch first on a failure), else prepareSimpleExecuteCode, executeSimpleCode and
 * finalizeSimpleExecuteCode; at last finalizeExecuteCode.
 */
public abstract class ActionCodeTypeI {

	/** The engine side of an action code: its connections, substitutions and variables. */
	public interface ActionCodeTypeHandler {
		Connection setConnection(String pConnName, String pTransactionName, String pTransType) throws EngineExceptionI;

		void closeConnection(String pConnectionName, String pTransName, String pTransType, boolean pCommitTrans) throws EngineExceptionI;

		String executeSubstitutionScript(IActionContext act, String sTxt, String testType) throws EngineExceptionI;

		IVariable getAbsoluteVariable(String path);

		Map<String, Object> getAllBindedParameter(ResultSet rSet, String regexp) throws EngineExceptionI, SQLException;

		Logger getActionCodeLogger();
	}

	public String sessionName;
	public String actionName;
	public int actionLevel;
	public IActionContext actionContext;
	public EngineContextI engineContext;
	public String actionTxtCode;
	public boolean bNullCodeAllowed = false;
	public Connection jdbcConnection;
	public ResultSet currentRSet;
	public String finalConnectionName;
	public String objectStartDelimiter = "\"";
	public String objectEndDelimiter = "\"";
	public boolean setDateAsTimestamp, getDateAsTimestamp, setNVarcharAsVarchar, disableImplicitConversion;
	public Integer sqlBindingFetchSize;
	public int sqlServerFetchSize = -1;
	public int sqlServerBatchSize = -1;
	/** 1: autocommit delegated to the connection, 2: performed by the runtime. */
	public int sqlReadAutocommitMode = 1;
	public int sqlTransactionIsolation = -1;

	protected ActionCodeTypeHandler actionCodeTypeHandler;
	protected boolean encrypted;
	private volatile boolean stoppingAction;

	public void setActionCodeTypeHandler(ActionCodeTypeHandler handler) {
		this.actionCodeTypeHandler = handler;
	}

	/** Binds the action code to its action; the level is the depth of the action path, as for the static action. */
	public void setContexts(String actionName, IActionContext actionContext, EngineContextI engineContext) {
		this.actionName = actionName;
		this.actionContext = actionContext;
		this.engineContext = engineContext;
		this.sessionName = engineContext.getSessionName();
		this.actionLevel = actionName.length() > 1 ? actionName.substring(1).split("/", -1).length : 1;
	}

	public void defineActionCode(String code) {
		this.actionTxtCode = code;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public IActionContext getActionContext() {
		return actionContext;
	}

	public String getName() {
		return actionName;
	}

	public boolean getStoppingAction() {
		return stoppingAction;
	}

	public void setStoppingAction(boolean stoppingAction) {
		this.stoppingAction = stoppingAction;
	}

	public void stopAction(Thread thread) {
		stoppingAction = true;
		if (thread != null)
			thread.interrupt();
	}

	/** True for the target of a bind: it runs once per row of the bind source. */
	public boolean isBindedAction() {
		return actionContext.getTrgBind(actionName) != null;
	}

	public int prepareExecuteCode() throws EngineExceptionI {
		return 0;
	}

	public void prepareSimpleExecuteCode() throws EngineExceptionI {
	}

	public abstract void executeSimpleCode() throws Exception;

	public void finalizeSimpleExecuteCode() throws EngineExceptionI {
	}

	public int prepareDirectBindedFetch(ResultSet rs) throws EngineExceptionI, SQLException {
		return 0;
	}

	/** Runs the code for the current row (number numRecord, from 1) of the bind source; 0 when done well. */
	public abstract int executeDirectBindedFetch(int numRecord, ResultSet rs, ResultSetMetaData rsmd) throws Exception;

	public void finalizeDirectBindedFetch(int numRecord) throws EngineExceptionI {
	}

	public void finalizeBadDirectBindedFetch() throws EngineExceptionI {
	}

	/** @param error true when the execution failed */
	public void finalizeExecuteCode(boolean error) throws EngineExceptionI {
	}

	/** Adds to the return message of the action the SQL state, the error code and the row of an SQL failure. */
	public void addInfoOnSqlException(EngineExceptionI e, int numRecord) {
		if (e.searchRealException() instanceof SQLException s) {
			String name = VariableType.CORE_RET_MESS.getName();
			Variable mess = actionContext.getGetter().getLocalVariable(name);
			String info = String.format(Messages.getString("ActionCodeTypeI.0"), s.getSQLState(), s.getErrorCode(), numRecord);
			publishVariable(name, mess != null && mess.getValue() != null ? mess.getValue() + " " + info : info,
					VariableType.CORE_RET_MESS.getType(), false);
		}
	}

	public Variable publishVariable(String name, String value, String type, boolean realTimeReport) {
		return actionContext.getPublisher().publishVariable(name, value, type, realTimeReport, false);
	}

	public void debugLog(String method, String message, int level, String mode) {
		Global.dLog.write(sessionName, "ActionCodeTypeI=>" + method, actionName + " : " + message, level, actionLevel, mode);
	}

	/** The value of the variable with its bind expressions replaced from the current row of rs. */
	public String getStringBindedParameter(ResultSet rs, Variable var) throws EngineExceptionI, SQLException {
		return BindExpressionReplacer.replaceBindedExpressions(rs, var.getValue(), objectStartDelimiter, objectEndDelimiter, this);
	}

	public Integer getIntegerBindedParameter(ResultSet rs, Variable var) throws EngineExceptionI, SQLException {
		String s = getStringBindedParameter(rs, var);
		return s == null ? null : Integer.valueOf(s.trim());
	}

	public Boolean getBooleanBindedParameter(ResultSet rs, Variable var) throws EngineExceptionI, SQLException {
		String s = getStringBindedParameter(rs, var);
		return s == null ? null : Boolean.valueOf(s.trim());
	}

	/** s completed on the left with pad up to size characters. */
	public static String lpad(String s, int size, String pad) {
		String str = s == null ? "" : s;
		return padding(size - str.length(), pad) + str;
	}

	/** s completed on the right with pad up to size characters. */
	public static String rpad(String s, int size, String pad) {
		String str = s == null ? "" : s;
		return str + padding(size - str.length(), pad);
	}

	private static String padding(int length, String pad) {
		if (length <= 0 || pad == null || pad.isEmpty())
			return "";
		return pad.repeat(length / pad.length() + 1).substring(0, length);
	}
}
