/*
 * Removes a delivery by name through the engine client, optionally within a named repository, and
 * prints the delivery name once removeDelivery returns.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

@CommandLine(startWith = "remove delivery", removeString="remove",usage="remove delivery <name>",description="Remove a delivery")
public class RemoveDeliveryCommand implements RuntimeCommand {


    @CommandParameter(name = "delivery",valueSample="deliveryName",usage="Delivery Name")
    public String deliveryName;

    @CommandParameter(name = "repository",valueSample="repositoryName",usage="Repository Name")
    public String repositoryName;

	@Override
	public void execute(IEngineClient engineAPI, PrintStream out, Map<String,Object> ctx) throws Exception {
		try {	
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("name", deliveryName);
			// The "dir" key is added only when a repository was given; otherwise the map carries
			// just "name".
			if(repositoryName!=null) {
				parameters.put("dir", repositoryName);
			}			
			engineAPI.removeDelivery(parameters);
									
			// Reached only when removeDelivery returned normally; any exception reaches the caller
			// unchanged and nothing is printed.
			out.println(Messages.getString("RemoveDeliveryCommand.0")+deliveryName+Messages.getString("RemoveDeliveryCommand.1")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch(Exception e) {
			throw e;
		}	
	}

	
}
