package com.zenriza.engine.userLog;

import com.zenriza.engine.userLog.SessionRecorder.Record;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

/**
 * Interface allowing writing of session records.
 *
 */
public interface IRecordWriter {

	/**
	 * Write an incoming {@link Record}.
	 * @param record -  the record to write.
	 * @throws EngineExceptionI
	 */
	void writeRecord(Record record) throws EngineExceptionI;
}
