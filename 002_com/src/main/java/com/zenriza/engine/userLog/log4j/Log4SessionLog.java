/*
 * Turns each session or action record into one Log4j event, sent to a logger picked by the
 * record's class. write clears the thread context map, converts the record and its variable
 * records into a SessionRecordDTO, and has the DTO push its fields into the context map through
 * LoggerKeyValueReader. Only then does it log a short message. The level is error when the DTO's
 * status marks an error, otherwise info. Any exception thrown along the way is wrapped in
 * EngineExceptionI.
 */
package com.zenriza.engine.userLog.log4j;

import com.zenriza.engine.userLog.AbstractSessionLogWriter;
import com.zenriza.engine.userLog.SessionRecorder.ActionEndRecord;
import com.zenriza.engine.userLog.SessionRecorder.ActionStartRecord;
import com.zenriza.engine.userLog.SessionRecorder.SessionEndRecord;
import com.zenriza.engine.userLog.SessionRecorder.SessionRecord;
import com.zenriza.engine.userLog.SessionRecorder.SessionStartRecord;
import com.zenriza.engine.userLog.SessionRecorder.VariableRecord;
import com.zenriza.engine.userLog.log4j.SessionRecordDTO.ActionEndDTO;
import com.zenriza.engine.userLog.log4j.SessionRecordDTO.ActionStartDTO;
import com.zenriza.engine.userLog.log4j.SessionRecordDTO.DTO;
import com.zenriza.engine.userLog.log4j.SessionRecordDTO.KeyValueReader;
import com.zenriza.engine.userLog.log4j.SessionRecordDTO.SessionEndDTO;
import com.zenriza.engine.userLog.log4j.SessionRecordDTO.SessionStartDTO;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class Log4SessionLog extends AbstractSessionLogWriter {


	/**
	 * All four loggers share this prefix, so Log4j configuration can set levels or appenders for
	 * all of them through one parent category.
	 */
	private static final String LOGGER_PREFIX = "com.zenriza.engine.session.";

	private static final String SESSION_START_LOGGER = LOGGER_PREFIX + "session.start";
	private static final String SESSION_END_LOGGER = LOGGER_PREFIX + "session.end";
	private static final String ACTION_START_LOGGER = LOGGER_PREFIX + "action.start";
	private static final String ACTION_END_LOGGER = LOGGER_PREFIX + "action.end";


	static Logger sessionStartLogger = LogManager.getLogger(SESSION_START_LOGGER);
	static Logger sessionEndLogger = LogManager.getLogger(SESSION_END_LOGGER);
	static Logger actionStartLogger = LogManager.getLogger(ACTION_START_LOGGER);
	static Logger actionEndLogger = LogManager.getLogger(ACTION_END_LOGGER);

	private static Logger getSessionStartLogger() {
		return sessionStartLogger;
	}

	private static Logger getSessionEndLogger() {
		return sessionEndLogger;
	}

	private static Logger getActionStartLogger() {
		return actionStartLogger;
	}

	private static Logger getActionEndLogger() {
		return actionEndLogger;
	}
	
	/**
	 * get the logger related to a {@link SessionRecord}
	 * @param ssr a {@link SessionRecord}
	 * @return the {@link Logger} to which the given record must be written.
	 * @throws IllegalArgumentException if the record type is not supported
	 */
	Logger getLogger(SessionRecord ssr){
		if (ssr instanceof SessionStartRecord)return getSessionStartLogger();
		if (ssr instanceof SessionEndRecord)return getSessionEndLogger();
		if (ssr instanceof ActionStartRecord)return getActionStartLogger();
		if (ssr instanceof ActionEndRecord)return getActionEndLogger();
		throw new IllegalArgumentException("unsupported SessionRecord type " + ssr);
	}
	
	/**
	 * The message depends on the DTO class. Action DTOs whose actionType equals "Process" get
	 * "Process" wording instead of "Action". Any other DTO type yields an empty string.
	 */
	private String getLogMessage(DTO dto){
		if (dto instanceof SessionStartDTO) return "Session start";
		if (dto instanceof SessionEndDTO) return "Session End";
		if (dto instanceof ActionStartDTO)
		{     if (((ActionStartDTO)dto).actionType.equals("Process")) return "Process start";
	    		else return "Action start";
		}
		if (dto instanceof ActionEndDTO)
		{     if (((ActionEndDTO)dto).actionType.equals("Process")) return "Process end";
		 		else return "Action end";
		}
        return "";
		
	}
	
	/**
	 * A session end is an error only when its status equals "error" exactly. An action end only
	 * needs its status name to contain "error". Every other DTO is logged at info.
	 */
	private boolean isError(DTO dto){
		if (dto instanceof SessionEndDTO) return ((SessionEndDTO)dto).sessionStatus.equals("error");
		if (dto instanceof ActionEndDTO) return ((ActionEndDTO)dto).actionStatus.contains("error");
		return false;
		
	}

	/**
	 * The context map is cleared before it is filled, so keys left by an earlier record on the
	 * same thread do not attach to this event. It is not cleared afterwards, so this record's keys
	 * stay on the thread until the next write.
	 */
	@Override
	protected void write(SessionRecord ssr) throws EngineExceptionI {
		// clear contextMap
		ThreadContext.clearMap();
		KeyValueReader kvr = new LoggerKeyValueReader();
		try {
			// The variable records returned here are handed to convert, which attaches them to the
			// DTO.
			List<VariableRecord> variables =  getVariableManager().consume(ssr);
			DTO dto = SessionRecordDTO.convert(ssr, variables);
			if(dto!= null){
				Logger logger = getLogger(ssr);
				// read must run before the log call, because Log4j copies the thread context into
				// the event when the event is created. The message suppliers are only evaluated if
				// the level is enabled.
				dto.read(kvr);
				if (isError(dto))
					logger.error(() -> getLogMessage(dto));
				else 
					logger.info(() -> getLogMessage(dto));
			}
		} catch (Exception e) {
			// Every exception is wrapped, including the IllegalArgumentException that getLogger
			// throws for unsupported record types.
			throw new EngineExceptionI(e);
		}
	}

	class LoggerKeyValueReader implements KeyValueReader {
		@Override
		public void read(String key, String value) {
			ThreadContext.put(key,value);
		}
	}

	/**
	 * Returns false only when all four loggers are null.
	 */
	public static boolean isActive() {
		if ( getSessionStartLogger() == null 
				&& getSessionEndLogger() == null 
				&& getActionStartLogger() == null
				&& getActionEndLogger() == null) return false;
		else return true;
	}

}
