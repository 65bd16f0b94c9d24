package com.zenriza.engine.userLog;

import com.zenriza.engine.userLog.SessionRecorder.ActionRecord;
import com.zenriza.engine.userLog.SessionRecorder.ChildSessionRecord;
import com.zenriza.engine.userLog.SessionRecorder.Record;
import com.zenriza.engine.userLog.SessionRecorder.SessionEndRecord;
import com.zenriza.engine.userLog.SessionRecorder.SessionRecord;
import com.zenriza.engine.userLog.SessionRecorder.SessionStartRecord;
import com.zenriza.engine.userLog.SessionRecorder.VariableRecord;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

/**
 * Abstract object implementing basic capabilities for a {@link IRecordWriter}.
 *
 * This class :
 *
 * - Holds the JAXB objects used to serialize session model objects
 * - Provides a {@link VariableRecordManager} for consolidating session variable
 * records.
 *
 */
public abstract class AbstractSessionLogWriter implements IRecordWriter {

	public static class NotSupportedException extends EngineExceptionI {

		public NotSupportedException() {
			super(String.format(Messages.getString("AbstractSessionLogWriter.0"), AbstractSessionLogWriter.class.getName())); //$NON-NLS-1$
		}
	}

	/**
	 * Provides basic consolidation on {@link VariableRecord}.
	 *
	 * Given a series of variable records, this <code>VariableRecordManager</code>
	 * will only retain the most recent version of each.
	 *
	 * The <code>VariableRecordManager</code> maintains an in-memory buffer of the
	 * variable records.
	 *
	 */
	public class VariableRecordManager {

		/**
		 * The buffer key is the session id for variables without an action or on a process action.
		 * Otherwise it is the action id followed by the iteration: id "A1" with iteration 3 gives
		 * "A13".
		 */
		Map<String, List<VariableRecord>> variablesRecordPerActionId;

		/**
		 * Keyed by buffer key + "/" + short name, holding the highest num seen. It survives
		 * consume() calls, so a version arriving later with a lower num is dropped.
		 */
		Map<String, Long> maxVariableNum;

		public VariableRecordManager() {
			variablesRecordPerActionId = new HashMap<String, List<VariableRecord>>();
			maxVariableNum = new HashMap<String, Long>();
		}

		/**
		 * Store a variable record in the in-memory buffer.
		 *
		 * @param variableRecordKey
		 *            The action key of the buffer.
		 * @param record
		 *            The variable record to store.
		 */
		synchronized void store(String variableRecordKey, VariableRecord record) {

			List<VariableRecord> records = null;
			records = variablesRecordPerActionId.get(variableRecordKey);

			if (records == null) {
				// The list is synchronized because consume() locks it while reading and clearing.
				variablesRecordPerActionId.put(variableRecordKey, records = Collections.synchronizedList(new ArrayList<>()));
			}
			records.add(record);
		}

		/**
		 * Extract the most up to date version of the variables in the buffer.
		 *
		 * @param sessionRecord
		 *            the incoming <code>SessionRecord</code> giving the buffer key.
		 * @return the list of {@link VariableRecord} corresponding to the key, or null if none is buffered.
		 */
		public synchronized List<VariableRecord> consume(SessionRecord sessionRecord) {

			String variableRecordKey = null;

			// Key derivation must match registerVariableRecord(). Other record types leave the key
			// null.
			if (sessionRecord instanceof SessionStartRecord) {
				variableRecordKey = ((SessionStartRecord) sessionRecord).getSessionID();
			} else if (sessionRecord instanceof SessionEndRecord) {
				variableRecordKey = ((SessionEndRecord) sessionRecord).getSessionID();
			} else if (sessionRecord instanceof ChildSessionRecord) {
				variableRecordKey = ((ChildSessionRecord) sessionRecord).getChildSessionId();
			} else if (sessionRecord instanceof ActionRecord) {
				variableRecordKey = ((ActionRecord) sessionRecord).getAction().getActionId() + ((ActionRecord) sessionRecord).getAction().getActionIteration();
			}

			List<VariableRecord> variables = new ArrayList<VariableRecord>();
			List<VariableRecord> cur = variablesRecordPerActionId.get(variableRecordKey);

			// Returns null when nothing was ever stored under the key. Once the key exists, an
			// empty buffer or only stale entries yield an empty list.
			if (cur == null) {
				return null;
			}

			// Avoid putting multiple versions of the same variable.
			// If multiple versions of the same are detected, we only take the most
			// recent one thanks to the num number attribute.

			synchronized (cur) {
				HashMap<String, VariableRecord> vars = new HashMap<String, VariableRecord>();

				for (VariableRecord r : cur) {

					String recordId = variableRecordKey + "/" + r.getShortName(); //$NON-NLS-1$
					Long numSequence = maxVariableNum.get(recordId);

					// Only a strictly higher num replaces the kept record. Example: nums 2, 5, 4
					// for "x" keep only 5, and a later consume() seeing num 3 returns nothing for
					// "x".
					if (numSequence == null || numSequence < r.getNum()) {
						maxVariableNum.put(recordId, r.getNum());
						vars.put(recordId, r);
					}
				}

				variables.addAll(vars.values());
				// The buffer is emptied but its key stays, so the next consume() returns an empty
				// list rather than null.
				cur.clear();
			}
			return variables;
		}
	}

	boolean uniqueJSONObject = false;

	/**
	 * The JAXB context.
	 */
	JAXBContext context;

	/**
	 * The JAXB marshaller (used to serialize session model objects).
	 */
	Marshaller marshaller;

	/**
	 * Output stream.
	 */
	BufferedWriter writer = null;

	/**
	 * Variable manager.
	 */
	VariableRecordManager variableManager = new VariableRecordManager();

	/**
	 * 
	 * @return the variable manager
	 * @see com.zenriza.engine.userLog.AbstractSessionLogWriter.VariableRecordManager
	 */
	public VariableRecordManager getVariableManager() {
		return variableManager;
	}

	/**
	 * Register variables in the manager instance.
	 * 
	 * @param var
	 *            - the {@link VariableRecord} to register
	 * 
	 */
	private void registerVariableRecord(VariableRecord var) {

		String actionId = null;

		// Variables with no action or on a process action are filed under the session id, which is
		// the key start and end records use.
		if (var.getAction() == null || (var.getAction() != null && var.getAction().isProcess())) {
			actionId = var.getSessionID(); 
		} else {
			actionId = var.getAction().getActionId() + var.getAction().getActionIteration();
		}

		variableManager.store(actionId, var);
	}

	/**
	 * Write method - must be implemented by subclasses.
	 * 
	 * @param record
	 *            - the session record to write.
	 * @throws EngineExceptionI
	 */
	protected abstract void write(SessionRecord record) throws EngineExceptionI;

	/**
	 * @see com.zenriza.engine.userLog.IRecordWriter#writeRecord(com.zenriza.engine.userLog.SessionRecorder.Record)
	 */
	@Override
	public void writeRecord(Record record) throws EngineExceptionI {

		// Records that are not SessionRecords are ignored. Variable records are only buffered;
		// subclasses retrieve them through the variable manager's consume().
		if (record instanceof SessionRecord) {
			if (record instanceof VariableRecord) {
				registerVariableRecord((VariableRecord) record);
			} else {
				write((SessionRecord) record);
			}
		}
	}
}
