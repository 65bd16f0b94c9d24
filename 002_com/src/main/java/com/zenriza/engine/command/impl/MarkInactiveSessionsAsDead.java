/*
 * Runs the "markInactiveSessionsAsDead" command, which asks the engine client to mark inactive
 * sessions as dead and prints how many were affected.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.core.IEngineClient;

import java.io.PrintStream;
import java.util.Map;

@CommandLine(startWith = "markInactiveSessionsAsDead", removeString = "markInactiveSessionsAsDead", usage = "markInactiveSessionsAsDead", description = "Mark inactive sessions as dead")
public class MarkInactiveSessionsAsDead implements RuntimeCommand
{
    @Override
    public void execute(IEngineClient engineAPI, PrintStream out, Map<String, Object> ctx) throws Exception
    {
        // The returned count is printed first, followed by the localized message text.
        int inactiveSessionsCounter = engineAPI.markInactiveSessionsAsDead();
        out.println(inactiveSessionsCounter + Messages.getString("MarkInactiveSessionsAsDead.0")); //$NON-NLS-1$
    }
}
