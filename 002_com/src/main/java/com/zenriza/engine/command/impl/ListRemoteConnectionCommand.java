/*
 * Prints a table of remote sessions known to the engine, showing user, client host, start date,
 * last access and session id. Each map value returned by the engine client is parsed with
 * RemoteSessionInfo.parse and adds one entry to all five columns. When there are no sessions, a
 * message is printed instead.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.RemoteSessionInfo;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@CommandLine(startWith = "get connections", removeString = "get connections", description = "get remote sessions", usage = "get connections")
public class ListRemoteConnectionCommand implements RuntimeCommand
{
    @Override
    public void execute(IEngineClient engineAPI, PrintStream out, Map<String, Object> ctx) throws Exception
    {
        try
        {
            // The result maps keys to per-session data; only the values are read.
            Map<String, Object> remoteSessions = engineAPI.getRemoteSessions(null);
            // A null or empty result prints the no-sessions message instead of an empty table.
            if (remoteSessions != null && !remoteSessions.isEmpty())
            {
                Map<String, InternalEngineCommandsI.Column> columns = new HashMap<String, InternalEngineCommandsI.Column>();
                int position = 0;
                columns.put("user", new InternalEngineCommandsI.Column(position++, Messages.getString("ListRemoteConnectionCommand.0"), 0)); //$NON-NLS-1$ //$NON-NLS-2$
                columns.put("clientHost", new InternalEngineCommandsI.Column(position++, Messages.getString("ListRemoteConnectionCommand.1"), 0)); //$NON-NLS-1$ //$NON-NLS-2$
                columns.put("startDate", new InternalEngineCommandsI.Column(position++, Messages.getString("ListRemoteConnectionCommand.2"), 0)); //$NON-NLS-1$ //$NON-NLS-2$
                // The key "lastAcess" is reused below; the column lookups must use the same
                // spelling.
                columns.put("lastAcess", new InternalEngineCommandsI.Column(position++, Messages.getString("ListRemoteConnectionCommand.3"), 0)); //$NON-NLS-1$ //$NON-NLS-2$
                columns.put("id", new InternalEngineCommandsI.Column(position++, Messages.getString("ListRemoteConnectionCommand.4"), 0)); //$NON-NLS-1$ //$NON-NLS-2$
                for (Map.Entry<String, Object> entry : remoteSessions.entrySet())
                {
                    // Values that are not maps are skipped entirely, so they add to no column and
                    // the columns stay the same length.
                    if (entry.getValue() instanceof Map)
                    {
                        RemoteSessionInfo rsi = RemoteSessionInfo.parse((Map) entry.getValue());
                        columns.get("id").datas.add(rsi.getRemoteSessionId());
                        // Both branches add the user value, so a missing user becomes a null cell.
                        if(rsi.getUser() == null)
                        {
                            columns.get("user").datas.add(null);
                        }
                        else
                        {
                            columns.get("user").datas.add(rsi.getUser());
                        }
                        // A missing start date is stored as null, while a missing last-access date
                        // is shown as "unknown".
                        if (rsi.getStartDate() != null)
                        {
                            columns.get("startDate").datas.add(rsi.getStartDate().toString());
                        }
                        else
                        {
                            columns.get("startDate").datas.add(null);
                        }
                        Date dte = rsi.getLastAccess();
                        if (dte != null)
                        {
                            columns.get("lastAcess").datas.add(dte.toString());
                        }
                        else
                        {
                            columns.get("lastAcess").datas.add("unknown");
                        }
                        columns.get("clientHost").datas.add(rsi.getClientHost());
                    }
                }
                out.println(InternalEngineCommandsI.formatList2(columns, null));
            }
            else
            {
                out.println(Messages.getString("ListRemoteConnectionCommand.5")); //$NON-NLS-1$
            }
        }
        catch (Exception e)
        {
            // Exceptions are rethrown unchanged to the caller.
            throw e;
        }
    }
}
