/*
 * Stops a session by id. With synch, it waits for the session to end and prints one line of
 * formatted session columns. A format given without synch is refused before any engine call.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

@CommandLine(startWith = "stop session",removeString="stop",usage="stop session <id> [synch [format %<columnName>[,<%columnName2>...]]]",description="Stop the running session <id>. If \"synch\" then wait for the end of the session.")
public class StopSessionCommand implements RuntimeCommand {
	
	@CommandParameter(name = "session", valueSample="sessionId", usage="Session ID")
    public String sessId;
	@CommandParameter(name = "synch")
    public Boolean synch;
	@CommandParameter(name = "format")
    public String format;

	@Override
	public void execute(IEngineClient engineAPI, PrintStream out, Map<String,Object> ctx) throws Exception {
		if(format!=null && (synch==null || !synch)) {
			out.print(Messages.getString("StopSessionCommand.0")); //$NON-NLS-1$
			return;
		}
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sessionId", sessId); //$NON-NLS-1$
		
		try {
			out.println(Messages.getString("StopSessionCommand.1")+sessId+"..."); //$NON-NLS-1$ //$NON-NLS-2$
			// A return of -1 is reported with a message, and no wait or formatting follows.
			int ret=engineAPI.stopSession(sessId,false);
			if(ret==-1) {
				out.println(Messages.getString("StopSessionCommand.2")+sessId+Messages.getString("StopSessionCommand.3")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else if(synch!=null && synch) {
					Map<String, Object> quest = new HashMap<String, Object>();
					quest.put("sessionId", sessId); //$NON-NLS-1$
					out.println(Messages.getString("StopSessionCommand.5")+sessId+Messages.getString("StopSessionCommand.6")); //$NON-NLS-1$ //$NON-NLS-2$
					// Any Throwable from the wait is only printed, so formatting still runs on
					// whatever state getSessionInfo then reports.
					try{
						engineAPI.waitSession(quest);
					}catch(Throwable  t){
						out.println(Messages.getString("StopSessionCommand.7")+sessId+Messages.getString("StopSessionCommand.8")+t.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
					if(format==null) {
						// Assigns the field itself, so the default stays in place if the same
						// instance is executed again.
						format="%id,%status,%returncode";
					}
					format(sessId, engineAPI, out);
			}
			else {
				out.println(Messages.getString("StopSessionCommand.4")+sessId); //$NON-NLS-1$
			}

		}catch(Exception e) {
			// Any failure is wrapped in a message built from the session id and the cause's
			// message, and the original exception is kept as the cause.
			throw new Exception(String.format(Messages.getString("StopSessionCommand.9"),sessId, e.getMessage()),e); //$NON-NLS-1$
		}
	}
	
	private void format(String id,IEngineClient engineAPI,PrintStream out) throws Exception{
		Map<String, Object> session = engineAPI.getSessionInfo(id);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"); //$NON-NLS-1$
		// The extra error columns are built only when the format mentions errormessage or
		// exception.
		Map<String,InternalEngineCommandsI.Column> columns=InternalEngineCommandsI.createSessionsColumns(format!=null && (format.contains("errormessage") || format.contains("exception")));
		InternalEngineCommandsI.fillSessionsColumns(columns, session, sdf,engineAPI);
		out.println(InternalEngineCommandsI.formatList2(columns, format));
	}

}
