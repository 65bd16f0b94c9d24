/*
 * Asks the engine to wait for the session named by sessId, then prints one of two things: the
 * returned returnCode, or, when a format was given, a formatted row of that session's current
 * info. Any failure is rethrown with a message built from the session id and the cause's message,
 * keeping the cause attached.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Command to wait for a session to finish
 */
@CommandLine(startWith = "wait session",removeString="wait", usage = "wait session <id> [format %<columnName>[,<%columnName2>...]]", description = "Wait until the running session <id> returns")
public class WaitSessionCommand implements RuntimeCommand {

	@CommandParameter(name = "session", valueSample = "sessionId", usage = "Session ID")
	public String sessId;

	@CommandParameter(name = "format")
	public String format;

	@Override
	public void execute(IEngineClient engineAPI, PrintStream out, Map<String, Object> ctx) throws Exception {
		try {
			Map<String, Object> quest = new HashMap<>();
			quest.put("sessionId", sessId);
			// With no format, the returnCode from this reply is printed. With a format, this reply
			// goes unused and the session info is read again in format.
			Map<String, Object> ret = engineAPI.waitSession(quest);
			if (format != null)
				format(sessId, engineAPI, out);
			else
				out.println(ret.get("returnCode"));
		} catch (Exception e) {
			throw new Exception(String.format(Messages.getString("WaitSessionCommand.0"), sessId, e.getMessage()), e);
		}
	}

	private void format(String id, IEngineClient engineAPI, PrintStream out) throws Exception {
		Map<String, Object> session = engineAPI.getSessionInfo(id);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		// Error message and exception columns are built only when the format text contains
		// errormessage or exception. The match is a case-sensitive substring test.
		Map<String, InternalEngineCommandsI.Column> columns = InternalEngineCommandsI
				.createSessionsColumns(format != null && (format.contains("errormessage") || format.contains("exception")));
		InternalEngineCommandsI.fillSessionsColumns(columns, session, sdf, engineAPI);
		out.println(InternalEngineCommandsI.formatList2(columns, format));
	}

}
