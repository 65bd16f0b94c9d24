/*
 * Runs a named delivery from the console in one of two ways. In standalone mode, executeCL builds
 * a delivery configuration and hands it to a DeliveryCommandLineExecutor. In every other case,
 * including when no mode is given, a parameter map is sent to the engine client's executeDelivery.
 * Both paths first check that the delivery exists in the given repository and set a returnCode of
 * -1 in the context when it does not. In synchronous mode the delivery's return code is printed,
 * otherwise its session id is printed; when a format is given, format prints session details as a
 * table instead.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandLineParser;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.ParameterType;
import com.zenriza.engine.core.delivery.IDeliveryExecutor;
import com.zenriza.engine.core.delivery.impl.DeliveryCommandLineExecutor;

import java.io.PrintStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;

@CommandLine(startWith = "execute delivery", removeString = "execute", usage = "execute delivery <delivery>  [var <path> <value>] [var ...] [configuration <configuration>] [sessionName <sessionName>] [synch [format %<columnName>[,<%columnName2>...]]] [repository <repository>] [logLevel <logLevel>] [returnCodePath <returnCodePath>] [standalone]", description = "execute the given delivery")
public class ExecuteDeliveryCommand implements RuntimeCommand {
    /**
     * Values come from the "mode" parameter; when it is omitted executionMode stays null and
     * execute takes the in-memory branch.
     */
    public enum ExecutionMode {
        standalone, memory
    };

    @CommandParameter(name = "delivery", required = true)
    public String delivery;

    /**
     * Left null when the flag is absent; isSynch treats null as false.
     */
    @CommandParameter(name = "synch")
    public Boolean synch;

    /**
     * Column layout handed to formatList2; when it contains "errormessage" the session
     * error-message column is also built.
     */
    @CommandParameter(name = "format")
    public String format;

    /**
     * Each occurrence of "var" adds one map with "name" and "value" keys, so "var a 1 var b 2"
     * yields two entries.
     */
    @CommandParameter(name = "var", parameters = { "name", "value" })
    public List<Map<String, String>> vars;

    @CommandParameter(name = "configuration", valueSample = "DEV", usage = "Configuration code")
    public String configuration;

    @CommandParameter(name = "sessionName")
    public String sessName;

    @CommandParameter(name = "repository")
    public String repository;
    
    @CommandParameter(name = "logLevel")
    public String logLevel;

    @CommandParameter(name = "mode")
    public ExecutionMode executionMode;

    @CommandParameter(name = "returnCodePath")
    public String returnCodePath;

    @Override
    public String toString() {
        return "ExecuteDeliveryCommand [delivery=" + delivery + ", synch=" + synch + ", vars=" + vars + ", sessionName=" + sessName + ", repository=" + repository + ", logLevel=" + logLevel + " , executionMode=" + executionMode + ", returnCodePath=" + returnCodePath + "]";
    }
    @Override
    public void execute(IEngineClient engineAPI, PrintStream out, Map<String, Object> ctx) throws Exception {
        // The existence check uses the same "name"/"dir" map as the in-memory branch; execution is
        // delegated to executeCL only when it passes.
        if (this.executionMode == ExecutionMode.standalone) {
            Map map = new HashMap();
            map.put("name", this.delivery);
            map.put("dir", this.repository);
            if(engineAPI.existDelivery(map)) {
                executeCL(engineAPI,out,ctx);
            } else {
                out.println(Messages.getString("ExecuteDeliveryCommand.0") + this.delivery + Messages.getString("ExecuteDeliveryCommand.1")); //$NON-NLS-1$ //$NON-NLS-2$
                ctx.put("returnCode", -1);
            } 
        } else {
            
            // Any exception in this branch, including a host-name lookup failure, sets returnCode
            // to -1 when a context exists and is rethrown wrapped with the delivery name.
            try {
                // Verifying that the delivery exists on the given repository
                Map map = new HashMap();
                map.put("name", this.delivery);
                map.put("dir", this.repository);
                if(engineAPI.existDelivery(map)) {
                    
                    // Execution might occur
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    parameters.put("launchMode", "ENGINE_COMMAND");
                    parameters.put("executionMode", "MEMORY");
                    // guestHost is the local machine's host name as reported by InetAddress.
                    parameters.put("guestHost", InetAddress.getLocalHost().getHostName());
                    parameters.put("synch", isSynch());
                    parameters.put("sessName", this.sessName);
                    parameters.put("repository", this.repository);
                    parameters.put("logLevel",this.logLevel);
                    // Variables are flattened into a name-to-value map, so when a name repeats,
                    // the last value given wins.
                    if (this.vars != null) {
                        Map<String, String> variables = new HashMap<String, String>();
                        for (Map<String, String> var : this.vars) {
                            variables.put(var.get("name"), var.get("value"));
                        }
                        parameters.put("variables", variables);
                    }
                    // The configuration entry is added only when given, under the key named by
                    // ParameterType.configuration.
                    if (this.configuration != null) {
                        parameters.put(ParameterType.configuration.name(), this.configuration);
                    }
                    // The returned id names the new session and is reused for waiting, formatting
                    // or printing.
                    String id = engineAPI.executeDelivery(this.delivery, parameters);
                    if (isSynch()) {
                        // Errors while waiting are printed with the delivery name and session id
                        // and are not rethrown, so the outer handler does not set returnCode to -1
                        // for them.
                        try {
                            Map<String, Object> parameters2 = new HashMap<String, Object>();
                            parameters2.put("sessionId", id);
                            parameters2.put("returnCodePath", this.returnCodePath);
                            parameters2.put("deliveryName", this.delivery);
                            // The result map's "returnCode" entry is what gets stored in the
                            // context and printed.
                            Map<String, Object> ret = engineAPI.waitSession(parameters2);
                            // The context can be null, as when main runs the command, so it is
                            // only written when present.
                            if (ctx != null) {
                                ctx.put("lastExecutionDeliveryReturnCode", ret.get("returnCode"));
                            }
                            if (this.format != null) {
                                format(id, engineAPI, out);
                            } else {
                                out.println(ret.get("returnCode"));
                            }
                        } catch(Exception e) {
                            out.println(Messages.getString("ExecuteDeliveryCommand.6") + this.delivery + Messages.getString("ExecuteDeliveryCommand.5") + id + " " + e.getMessage());
                            LogManager.getLogger(this.getClass());
                        }
                    } else {
                        // Asynchronous runs print the session id, or the formatted session row,
                        // right after submission without waiting.
                        if (this.format != null) {
                            format(id, engineAPI, out);
                        } else {
                            out.println(id);
                        }
                    }
                } else {
                    out.println(Messages.getString("ExecuteDeliveryCommand.4") + this.delivery + Messages.getString("ExecuteDeliveryCommand.3")); //$NON-NLS-1$ //$NON-NLS-2$
                    ctx.put("returnCode", -1);
                }
            } catch(Exception e) {
                if (ctx != null) {
                    ctx.put("returnCode", -1);
                }
                // The formatted message receives the delivery name and the cause's message; the
                // original exception is kept as the cause.
                throw new Exception(String.format(Messages.getString("ExecuteDeliveryCommand.2"), this.delivery, e.getMessage()), e);//$NON-NLS-1$
            }
        }
    }

    /**
     * Fetches the session's info, builds the session columns, fills them using a
     * millisecond-precision date format, and prints one table formatted with this.format.
     */
    protected void format(String id, IEngineClient engineAPI, PrintStream out) throws Exception {
        Map<String, Object> session = engineAPI.getSessionInfo(id);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        Map<String, com.zenriza.engine.command.impl.InternalEngineCommandsI.Column> columns = com.zenriza.engine.command.impl.InternalEngineCommandsI.createSessionsColumns(this.format != null && this.format.contains("errormessage"));
        com.zenriza.engine.command.impl.InternalEngineCommandsI.fillSessionsColumns(columns, session, sdf, engineAPI);
        out.println(com.zenriza.engine.command.impl.InternalEngineCommandsI.formatList2(columns, this.format));
    }

    /**
     * Null-safe read of the synch flag: only an explicit true returns true.
     */
    protected boolean isSynch() {
        if (this.synch != null && this.synch) {
            return true;
        }
        return false;
    }

    /**
     * Parses a sample line that sets delivery "main", two vars (key1=value1, key2=value2) and the
     * synch flag, then runs the parsed command with no engine client and no context.
     */
    public static void main(String[] args) throws Exception {
        CommandLineParser parser = new CommandLineParser();
        Object o = parser.parse("execute delivery main var key1 value1 synch var key2 value2");
        if (o instanceof RuntimeCommand) {
            ((RuntimeCommand) o).execute(null, System.out, null);
        }
    }
    /**
     * Mirrors the in-memory branch's inputs (configuration, name, repository, session name, launch
     * mode, synch, variables), but runs through the command-line executor and reads the session id
     * and return code from its response.
     */
    private void executeCL(IEngineClient engineAPI, PrintStream out, Map<String,Object> ctx) throws Exception {
        DeliveryCommandLineExecutor executor = new DeliveryCommandLineExecutor();
        IDeliveryExecutor.IConfiguration conf = IDeliveryExecutor.createConfiguration();
        conf.setConfiguration(this.configuration);
        conf.setDeliveryName(this.delivery);
        conf.setRepository(this.repository);
        conf.setSessionName(this.sessName);
        conf.setLaunchMode("ENGINE_COMMAND");
        conf.setSynch(isSynch());
        if (this.vars != null) {
            for (Map<String, String> var : this.vars) {
                conf.addVariable(var.get("name"), var.get("value"));
            }
        }
        IDeliveryExecutor.IResponse response = executor.execute(conf);
        if (this.format != null) {
            Map<String,Object> session = null;
            int total= 0;
            // Polls for session info every 100 ms; total grows by 100 on each pass, so the loop
            // gives up after 100 passes, about 10 seconds, if the session never appears.
            do {
                session = engineAPI.getSessionInfo(response.getSessionId());
                total += 100;
                Thread.sleep(100);
            }while(session == null && total < 10000);
            // When no session info arrived in time, only a message with the session id is printed
            // and nothing is formatted.
            if (session == null) {
                // Session not existing.
                out.println(Messages.getString("ExecuteDeliveryCommand.7") + response.getSessionId());
                return;
            }
            format(response.getSessionId(), engineAPI, out);
        } else {
            // With no format, a synchronous run prints the response's return code and an
            // asynchronous one prints its session id.
            if (isSynch()) {
                out.println(response.getRetCode());
            } else {
                out.println(response.getSessionId());
            }
        }
    }
}
