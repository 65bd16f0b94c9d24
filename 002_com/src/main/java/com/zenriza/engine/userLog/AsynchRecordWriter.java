/*
 * Separates record producers from a wrapped IRecordWriter. writeRecord appends each record to a
 * concurrent queue, and one background thread, created on the first call, writes the records in
 * order. The thread ends after writing a SessionEndRecord, when interrupted, or at the first
 * exception, which it stores so that later writeRecord calls log it. currentRecord and exception
 * are shared between callers and that thread.
 */
package com.zenriza.engine.userLog;

import com.zenriza.engine.Global;
import com.zenriza.engine.userLog.SessionRecorder.Record;
import com.zenriza.engine.userLog.SessionRecorder.SessionEndRecord;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AsynchRecordWriter implements IRecordWriter {

	final class AsynchroneThread implements Runnable {
		Thread thread;
		Queue<Record> queue = new ConcurrentLinkedQueue<Record>();

		@Override
		public void run() {
			boolean stop = false;
			try {
				do {
					// The code peeks rather than polls, so a record leaves the queue only after
					// its write succeeds.
					Record tempCurrentRecord = queue.peek();
					if (tempCurrentRecord != null) {
						currentRecord = tempCurrentRecord;
						writer.writeRecord(currentRecord);
						if (currentRecord instanceof SessionEndRecord) {
							stop = true;
						}
						queue.poll();
					} else {
						// Avoid CPU overload while the queue is empty
						synchronized (this) {
							// A timed wait of up to 10 ms between checks of an empty queue.
							wait(10);
						}
					}
				} while (!Thread.interrupted() && !stop);
			} catch (Exception e) {
				// Catching InterruptedException clears the interrupt flag, so this sets it again.
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				if (currentRecord != null) {

					Global.dLog.getLogger().error("Error during asynch log, session:{}", currentRecord.getSessionID(), e);
				}
				exception = e;
			}
		}

		/**
		 * The method is synchronized so that concurrent first calls create only one thread.
		 */
		private synchronized void startThreadIfNeeded() {
			if (thread == null) {
				thread = new Thread(this);
				thread.setName(threadName);
				thread.start();
			}
		}

	}

	IRecordWriter writer;
	AsynchroneThread asynchronuousThread = new AsynchroneThread();
	private String threadName;
	Exception exception;
	Record currentRecord;

	/**
	 * 
	 * @param writer
	 * @param threadName
	 * @param synchFirstRecord - if true, an end of session record waits until
	 *                         the asynchronous thread has picked up a record
	 */
	public AsynchRecordWriter(IRecordWriter writer, String threadName, boolean synchFirstRecord) {
		super();
		this.writer = writer;
		this.threadName = threadName;
		this.synchFirstRecord = synchFirstRecord;
	}

	/**
	 * The constructor overwrites this initial value with its argument.
	 */
	boolean synchFirstRecord = true;
	Object waitObject = new Object();

	@Override
	public void writeRecord(Record o) throws EngineExceptionI {
		asynchronuousThread.startThreadIfNeeded();
		if (synchFirstRecord) {
			// Wait until the asynchronous thread has picked up at least one record
			if (o instanceof SessionEndRecord) {
				// An end record waits in 10 ms steps while records are queued, the thread has not
				// yet taken any, and no error has occurred.
				while (currentRecord == null && exception == null && !asynchronuousThread.queue.isEmpty()) {
					try {
						synchronized (this) {
							wait(10);
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new EngineExceptionI(e);
					}
				}
			}
		}
		// A stored failure is logged on every later call, but the record is still queued.
		if (exception != null) {
			Global.dLog.getLogger().error("Error on previous event sent to asynch queue, session:{}", o.getSessionID(), exception);
		}
		asynchronuousThread.queue.add(o);
	}

}
