/*
 * Restarts a session by id. With synch, it waits for the session to end, stores its return code in
 * the context map and prints one line of formatted session columns. A format given without synch
 * is refused before any engine call.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

@CommandLine(startWith = "restart session",removeString="restart",usage="restart session <id> [synch [format %<columnName>[,<%columnName2>...]]]",description="restart the session <id>")
public class RestartSessionCommand implements RuntimeCommand {
	
	@CommandParameter(name = "session", valueSample="sessionId", usage="Session ID", required=true)
    public String sessId;
	@CommandParameter(name = "format")
    public String format;
	@CommandParameter(name = "synch")
    public Boolean synch;

	@Override
	public void execute(IEngineClient engineAPI, PrintStream out, Map<String,Object> ctx) throws Exception {
		// Prints a message and returns without restarting, since columns are printed only after a
		// synchronous wait.
		if(format!=null && (synch==null || !synch)) {
			out.print(Messages.getString("RestartSessionCommand.0")); //$NON-NLS-1$
			return;
		}
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sessionId", sessId); //$NON-NLS-1$
		try {
			engineAPI.restartSession(parameters);
			if(isSynch()) {
				out.println(Messages.getString("RestartSessionCommand.1")+sessId+Messages.getString("RestartSessionCommand.2")); //$NON-NLS-1$ //$NON-NLS-2$
				Map<String, Object> parameters2 = new HashMap<String, Object>();
				parameters2.put("sessionId", sessId); //$NON-NLS-1$
				Map<String, Object> ret=engineAPI.waitSession(parameters2);
				if(ctx!=null) {
					// The return code from waitSession is kept under
					// "lastExecutionDeliveryReturnCode" for code that reads the context
					// afterwards; this step is skipped when no context map is passed.
					ctx.put("lastExecutionDeliveryReturnCode",ret.get("returnCode"));
				}
				if(format==null) {
					// Assigns the field itself, so the default stays in place if the same instance
					// is executed again.
					format="%id,%status,%returncode";
				}
				format(sessId,engineAPI,out);
			}
			else {
				out.print(Messages.getString("RestartSessionCommand.3")+sessId+Messages.getString("RestartSessionCommand.4")); //$NON-NLS-1$ //$NON-NLS-2$
			}

		}catch(Exception e) {
			// Any failure is wrapped in a message built from the session id and the cause's
			// message, and the original exception is kept as the cause. This covers the restart,
			// the wait and the formatting.
			throw new Exception(String.format(Messages.getString("RestartSessionCommand.5"),sessId, e.getMessage()),e); //$NON-NLS-1$
		}
	}

	/**
	 * A null synch is treated as false.
	 */
	private boolean isSynch() {
		if (synch != null && synch) {
			return true;
		}
		return false;
	}

	private void format(String id,IEngineClient engineAPI,PrintStream out) throws Exception{
		Map<String, Object> session = engineAPI.getSessionInfo(id);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"); //$NON-NLS-1$
		// The extra error columns are built only when the format names them. For example,
		// "%id,%exception" passes true.
		Map<String,InternalEngineCommandsI.Column> columns=InternalEngineCommandsI.createSessionsColumns(format!=null && (format.contains("errormessage") || format.contains("exception")));
		InternalEngineCommandsI.fillSessionsColumns(columns, session, sdf,engineAPI);
		out.println(InternalEngineCommandsI.formatList2(columns, format));
	}
}
