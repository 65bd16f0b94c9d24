/*
 * Prints the repositories the engine client reports as a five-column table of name, type,
 * web-service flag, default flag and scan mode. Each repository's map is wrapped in
 * DeliveryRepositoryInfoExchange and adds one value per column. A null or empty result prints a
 * message instead.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.objects2.DeliveryRepositoryInfoExchange;
import com.zenriza.engine.core.common.objects2.IDeliveryRepositoryInfo;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

@CommandLine(startWith = "get repositories", removeString = "get repositories", usage = "get repositories", description = "Get the list of available repositories")
public class ListRepositoriesCommand implements RuntimeCommand
{
    @Override
    public void execute(IEngineClient engineAPI, PrintStream out, Map<String, Object> ctx) throws Exception
    {
        try
        {
            FileOutputStream fos = null;
            // Only the values of the returned map are used; row order follows that map's iteration
            // order.
            Map<String, Map<String, Object>> repos = engineAPI.getRepositories(null);
            if (repos != null && !repos.isEmpty())
            {
                Map<String, InternalEngineCommandsI.Column> columns = new HashMap<String, InternalEngineCommandsI.Column>();
                int position = 0;
                columns.put("name", new InternalEngineCommandsI.Column(position++, Messages.getString("ListRepositoriesCommand.0"), 0)); //$NON-NLS-1$ //$NON-NLS-2$
                columns.put("type", new InternalEngineCommandsI.Column(position++, Messages.getString("ListRepositoriesCommand.1"), 0)); //$NON-NLS-1$ //$NON-NLS-2$
                columns.put("webService", new InternalEngineCommandsI.Column(position++, Messages.getString("ListRepositoriesCommand.2"), 0)); //$NON-NLS-1$ //$NON-NLS-2$
                columns.put("default", new InternalEngineCommandsI.Column(position++, Messages.getString("ListRepositoriesCommand.3"), 0)); //$NON-NLS-1$ //$NON-NLS-2$
                columns.put("scanMode", new InternalEngineCommandsI.Column(position++, Messages.getString("ListRepositoriesCommand.4"), 0)); //$NON-NLS-1$ //$NON-NLS-2$
                for (Map<String, Object> repoMap : repos.values())
                {
                    // The wrapper gives typed access to the repository map's entries.
                    IDeliveryRepositoryInfo esd = new DeliveryRepositoryInfoExchange(repoMap);
                    columns.get("name").datas.add(esd.getName());
                    columns.get("type").datas.add(esd.getType());
                    // The boolean flags are shown as the text "true" or "false".
                    columns.get("webService").datas.add(String.valueOf(esd.isWebservice()));
                    columns.get("default").datas.add(String.valueOf(esd.isDefault()));
                    // Scan mode is shown in its string form.
                    columns.get("scanMode").datas.add(esd.getStringScanMode());
                }
                out.println(InternalEngineCommandsI.formatList2(columns, null));
            }
            else
            {
                out.println(Messages.getString("ListRepositoriesCommand.5")); //$NON-NLS-1$
            }
        }
        catch (Exception e)
        {
            // Exceptions are rethrown unchanged to the caller.
            throw e;
        }
    }
}
