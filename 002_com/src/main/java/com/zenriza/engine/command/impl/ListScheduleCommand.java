/*
 * Lists scheduler entries either as a three-column table of schedule name, trigger name and log
 * level, or, when a file parameter is given, writes one trigger name per line to that file.
 * Schedules are fetched first, then the file is opened, and the stream is closed in the finally
 * block whatever happens.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.objects2.EngineScheduleDetail;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CommandLine(startWith = "get list schedules", removeString = "get list schedules", usage = "get list schedules [to < file>]", description = "Get list of schedules on scheduler")
public class ListScheduleCommand implements RuntimeCommand
{
    /**
     * Set by the "file" parameter; when it is null, output goes to the table.
     */
    @CommandParameter(name = "file", valueSample = "file", usage = "to file")
    public String fileName;

    @Override
    public void execute(IEngineClient engineAPI, PrintStream out, Map<String, Object> ctx) throws Exception
    {
        FileOutputStream fos = null;
        try
        {
            // Schedules are fetched before the file is opened, so a failed fetch never creates the
            // file.
            List<Map<String, Object>> schedules = engineAPI.getLstSchedules(null);
            // If the file cannot be opened, fileName is cleared and the command falls back to
            // printing the table with no error reported.
            try
            {
                if (fileName != null)
                {
                    fos = new FileOutputStream(fileName);
                }
            }
            catch (Exception e)
            {
                fileName = null;
            }
            // An empty schedule list prints only a message, though an opened file is still created
            // and left empty.
            if (schedules != null && !schedules.isEmpty())
            {
                Map<String, InternalEngineCommandsI.Column> columns = new HashMap<String, InternalEngineCommandsI.Column>();
                int position = 0;
                columns.put("name", new InternalEngineCommandsI.Column(position++, Messages.getString("ListScheduleCommand.0"), 0)); //$NON-NLS-1$ //$NON-NLS-2$
                columns.put("triggerName", new InternalEngineCommandsI.Column(position++, Messages.getString("ListScheduleCommand.1"), 0)); //$NON-NLS-1$ //$NON-NLS-2$
                columns.put("logLevel", new InternalEngineCommandsI.Column(position++, Messages.getString("ListScheduleCommand.5"), 0)); //$NON-NLS-1$ //$NON-NLS-2$
                for (Map<String, Object> scheduleMap : schedules)
                {
                    EngineScheduleDetail esd = new EngineScheduleDetail(scheduleMap);
                    // The fileName check decides per schedule between the table columns and the
                    // file; the file gets only the trigger name.
                    if (fileName == null)
                    {
                        columns.get("name").datas.add(esd.getScheduleName());
                        columns.get("triggerName").datas.add(esd.getTriggerName());
                        columns.get("logLevel").datas.add(esd.getLogLevel());
                    }
                    else
                    {
                        // Each line ends with the platform line separator and is encoded with the
                        // default charset.
                        fos.write((esd.getTriggerName() + System.getProperty("line.separator")).getBytes());
                    }
                }
                // In file mode only a confirmation with the file name is printed.
                if (fileName != null)
                {
                    out.println(Messages.getString("ListScheduleCommand.2") + fileName); //$NON-NLS-1$
                }
                else
                {
                    out.println(InternalEngineCommandsI.formatList2(columns, null));
                }
            }
            else
            {
                out.println(Messages.getString("ListScheduleCommand.3")); //$NON-NLS-1$
            }
        }
        finally
        {
            if (fos != null)
            {
                fos.close();
            }
        }
    }
}
