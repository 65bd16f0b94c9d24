/*
 * Passes each record to every writer in a list copied from the given collection at construction,
 * calling them in that collection's iteration order.
 */
package com.zenriza.engine.userLog;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MultiRecordWriter implements IRecordWriter {

	private List<IRecordWriter> writers = new ArrayList<IRecordWriter>();
	
	public MultiRecordWriter(Collection<IRecordWriter> writer) {
		this.writers = new ArrayList<IRecordWriter>(writer);
	}
	
	@Override
	public void writeRecord(SessionRecorder.Record r) throws EngineExceptionI {
		for (IRecordWriter w : writers) {
			// An exception from one writer ends the loop, so the writers after it do not receive
			// that record.
			w.writeRecord(r);
		}
	}

}
