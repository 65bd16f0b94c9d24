/*
 * Holds the runtime state of one action in an engine run. Its variables live in a per-action
 * container, and an inner publisher writes the engine-defined variables: state code, dates,
 * duration, execution count and error text. Expressions are resolved through substitution scripts.
 * A run starts with initStart, which bumps the iteration, marks incoming links, stamps the begin
 * date, evaluates variables and writes the before-loggers. It ends with writeEndVariable, which
 * stamps the end date, publishes results and writes the after-loggers. Incoming links decide
 * whether the action can be activated, and clear tears the instance down for good.
 */
package com.zenriza.engine.manager;

import com.zenriza.a.PasswordManagerI;
import com.zenriza.engine.Global;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.core.IScriptContext;
import com.zenriza.engine.core.UtilsService;
import com.zenriza.engine.core.common.VariablePublicationMode;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.externalvalueresolver.ExternalValueResolverManager;
import com.zenriza.engine.core.main.action.variable.VariableContainer;
import com.zenriza.engine.core.main.connections.ConnectionManagerI;
import com.zenriza.engine.core.main.connections.RuntimeDatasource;
import com.zenriza.engine.core.main.connections.impl.DefaultRuntimeDataSource;
import com.zenriza.engine.core.manager.IActionContext;
import com.zenriza.engine.core.manager.INamedObjectManager;
import com.zenriza.engine.core.manager.IVariableGetter;
import com.zenriza.engine.core.manager.IVariablePublisher;
import com.zenriza.engine.main.ActionGraphLinkI;
import com.zenriza.engine.main.EngineContextI;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.action.ActionBindI;
import com.zenriza.engine.main.action.IAction;
import com.zenriza.engine.main.action.MinAction;
import com.zenriza.engine.main.action.statics.ActionStatic;
import com.zenriza.engine.main.connections.JdbcRuntimeConnectionCreateFunction;
import com.zenriza.engine.main.listener.ListenerService;
import com.zenriza.engine.main.scripting.ScriptContextI;
import com.zenriza.engine.main.scripting.ScriptManagerI;
import com.zenriza.engine.service.ServiceManager;
import com.zenriza.engine.service.ServiceState;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base class for concrete actions; subclasses seen here are ActionProcess, which is returned as a
 * parent, and ActionCode, which receives bind notifications.
 */
abstract public class Action extends MinAction
{

    /**
     * Read-only view of this action's variable container; every lookup returns null instead of
     * failing once the container is gone, for example after clear has nulled it.
     */
    public class VariableGetter implements IVariableGetter
    {

        /**
         * True only when a variable of this name exists in the local scope; absolute or expression
         * names are not looked at here.
         */
        public boolean existsVariable(String name)
        {
            if (getLocalVariable(name) != null)
            {
                return true;
            }
            return false;
        }

        @Override
        public Variable getLocalVariable(String name)
        {
            if (variableContainer != null)
            {
                return variableContainer.getLocalVariable(name);
            }
            return null;
        }

        @Override
        public Variable getAbsolutVariable(String name)
        {
            if (variableContainer != null)
            {
                return variableContainer.getAbsolutVariable(name);
            }
            return null;
        }

        /**
         * The main context first turns a name written relative to actName into its full form, and
         * the result is then looked up as an absolute variable.
         */
        @Override
        public Variable getExpressionVariable(String name, String actName)
        {
            if (variableContainer != null)
            {
                return variableContainer.getAbsolutVariable(getMainContext().resolveVariableName(name, actName));
            }
            return null;
        }

        /**
         * A null argument is passed to the aggregation, so no filter is applied by this method.
         */
        @Override
        public Map<String, VariableContainer.AggregateNumeric> getAllAggregate()
        {
            if (variableContainer != null)
            {
                return variableContainer.aggregateNumeric(null);
            }
            return null;
        }

    }

    Map<String, Variable> dynamicVars = new HashMap<>();

    /**
     * Every publishing route ends here, and it always asks the container to replace an existing
     * variable of the same name.
     */
    private Variable addVariableWithULog(String pName, Object pValue, String pType, boolean pRealTimeReport, boolean isCumulative, VariablePublicationMode pMode)
    {
        return addLocalVariable(pName, pValue, pType, pRealTimeReport, isCumulative, true, pMode);
    }

    /**
     * The action counts as a begin action when either the runtime flag set through setBeginAction
     * or the flag on the static definition is set.
     */
    @Override
    public boolean getBeginAction()
    {
        if (!beginAction && !store.isBeginAction())
        {
            return false;
        }
        return true;
    }

    private boolean beginAction = false;

    /**
     * Only setting the flag to true publishes CORE_BEGIN_ACTION; setting it back to false changes
     * the field but leaves any value already published.
     */
    @Override
    public void setBeginAction(boolean beg) throws EngineExceptionI
    {
        beginAction = beg;
        if (beginAction)
        {
            getActionContext().getPublisher().publishVariable(VariableType.CORE_BEGIN_ACTION, Boolean.toString(beginAction));
        }
    }

    /**
     * Empty or null names are ignored and give null. With pRealTimeReport the variable is sent to
     * the main engine at once instead of waiting for CopyContextToULog.
     */
    public Variable addLocalVariable(String pName, Object pValue, String pType, boolean pRealTimeReport, boolean isCumulative, boolean replace, VariablePublicationMode pMode)
    {
        if (pName != null && !pName.isEmpty())
        {
            Variable var = variableContainer.addLocalVariable(pName, pValue, pType, pRealTimeReport, isCumulative, replace);
            var.setMode(pMode);
            if (pRealTimeReport && var != null)
            {
                getMainEngine().reportVariable(var, this);
            }
            return var;
        }
        return null;
    }

    /**
     * Sends to the main engine every local variable that was not already reported in real time, so
     * each one reaches the log once.
     */
    @Override
    public void CopyContextToULog() throws EngineExceptionI
    {
        variableContainer.scanLocalVariable(new VariableContainer.Scaner()
        {

            public void scan(Variable var) throws EngineExceptionI
            {
                if (var != null && var.isRealTimeReport() == false)
                {
                    // A null value is replaced by an empty string before reporting, so the report
                    // always carries a value.
                    if (var.getValue() == null)
                    {
                        var.setValueOnly("");
                    }
                    getMainEngine().reportVariable(var, Action.this);
                }
            }
        });
    }

    /**
     * Publishing front end handed out to scripts and subclasses. Each overload fills in defaults
     * and ends in addVariableWithULog: mode DYNAMIC, no real-time report and not cumulative unless
     * stated.
     */
    public class VariablePublisher implements IVariablePublisher
    {

        /**
         * Cumulative variables are always published in DYNAMIC mode; the immediate flag decides
         * real-time reporting.
         */
        @Override
        public Variable publishCumulativeVariable(String name, Object value, String type, boolean immediate)
        {
            return Action.this.addVariableWithULog(name, value, type, immediate, true, VariablePublicationMode.DYNAMIC);
        }

        @Override
        public Variable publishImmediateVariable(VariableType type, Object value)
        {
            return publishImmediateVariable(type, value, false);
        }

        /**
         * Immediate publishing sets the real-time report flag, so the main engine receives the
         * variable as soon as it is stored.
         */
        public Variable publishImmediateVariable(VariableType type, Object value, boolean cumulative)
        {
            return publishVariable(type.getName(), value, type.getType(), true, cumulative, type.getPublicationMode());
        }

        /**
         * Name, declared type and publication mode all come from the VariableType entry; only the
         * value is given by the caller.
         */
        @Override
        public Variable publishVariable(VariableType type, Object value)
        {
            return publishVariable(type.getName(), value, type.getType(), false, false, type.getPublicationMode());
        }

        /**
         * STATIC and VOLATILE publishing differ only in the mode stored on the variable; how each
         * mode is treated is decided outside this class.
         */
        @Override
        public Variable publishStaticVariable(String name, String type, Object value)
        {
            return publishVariable(name, value, type, false, false, VariablePublicationMode.STATIC);
        }

        @Override
        public Variable publishVolatileVariable(String name, String type, Object value)
        {
            return publishVariable(name, value, type, false, false, VariablePublicationMode.VOLATILE);
        }

        public Variable publishVariable(String name, Object value, String type)
        {
            return publishVariable(name, value, type, false);
        }

        public Variable publishVariable(String name, Object value)
        {
            return publishVariable(name, value, null, false);
        }

        public Variable publishVariable(String name, Object value, String type, boolean pRealTimeReport)
        {
            return publishVariable(name, value, type, pRealTimeReport, false);
        }

        public Variable publishVariable(String name, Object value, String type, boolean pRealTimeReport, boolean isCumulative, VariablePublicationMode mode)
        {
            return Action.this.addVariableWithULog(name, value, type, pRealTimeReport, isCumulative, mode);
        }

        @Override
        public Variable publishVariable(String name, Object value, String type, boolean pRealTimeReport, boolean isCumulative)
        {
            return publishVariable(name, value, type, pRealTimeReport, isCumulative, VariablePublicationMode.DYNAMIC);
        }

    }

    /**
     * Created by a field initializer, so it exists before the constructor body runs its first
     * publishVariable calls.
     */
    IVariablePublisher variablePublisher = new VariablePublisher();

    /**
     * Set by evaluateActionVariables from a dynamic name or from the evaluated static name; null
     * means it has not been evaluated yet.
     */
    private String actionRuntimeName;

    /**
     * Last path segment of the runtime name, kept in step with it by evaluateActionVariables.
     */
    private String runtimeShortName;

    public IVariablePublisher getVariablePublisher()
    {
        return variablePublisher;
    }

    @Override
    public void setActionRuntimeName(String actionRuntimeName)
    {
        this.actionRuntimeName = actionRuntimeName;
    }

    /**
     * Runtime name if one is set, otherwise the static action name.
     */
    @Override
    public String getActionRuntimeName()
    {
        return actionRuntimeName != null ? actionRuntimeName : getActionName();
    }

    /**
     * Evaluates every variable first, so the dynamic-name variable already holds its computed
     * value when it is read below.
     */
    @Override
    public void evaluateActionVariables() throws EngineExceptionI
    {
        variableContainer.evaluateAllVariable(evaluator);
        // A dynamic name is used only when the static definition declares a non-empty one and the
        // evaluated CORE_DYNAMIC_NAME variable exists locally.
        if (getActionStatic().getActionDynamicName() != null && !getActionStatic().getActionDynamicName().isEmpty())
        {
            Variable dynamicNameVar = variableContainer.getLocalVariable(VariableType.CORE_DYNAMIC_NAME.getName());
            if (dynamicNameVar != null)
            {
                this.actionRuntimeName = dynamicNameVar.getValue();
            }
        }
        // Without a dynamic name, the static action name is itself run through the evaluator, so
        // it may contain variable references.
        if (actionRuntimeName == null)
        {
            actionRuntimeName = evaluator.evaluate(getActionName());
        }
        // Example: runtime name "proc/sub/load" gives short name "load"; a name without a slash is
        // used whole.
        if (actionRuntimeName.contains("/"))
        {
            runtimeShortName = actionRuntimeName.substring(actionRuntimeName.lastIndexOf("/") + 1);
        } else
        {
            runtimeShortName = actionRuntimeName;
        }
    }

    @Override
    public String getRuntimeShortName()
    {
        return runtimeShortName;
    }

    @Override
    public String evaluateExpression(String expression) throws EngineExceptionI
    {
        return evaluator.evaluate(expression);
    }

    /**
     * Turns a $-style variable expression into absolute references, then runs the "e" substitution
     * script to replace them with values.
     */
    VariableContainer.Evaluator evaluator = new VariableContainer.Evaluator()
    {

        @Override
        public String evaluate(String expression) throws EngineExceptionI
        {
            String varExpr = Global.transformVariableExpression(getActionName(), getMainContext(), expression);
            try
            {
                return getActionContext().executeSubstitutionScript(varExpr, "e");
            } catch (EngineExceptionI e)
            {
                // An exception of type 7 is tolerated when the engine allows scripting errors; the
                // transformed but unevaluated expression is then returned instead of failing.
                if (e.exceptionType == 7 && getActionContext().getAllowsScriptingErrors())
                {
                    return varExpr;
                } else
                {
                    throw new EngineExceptionI(e);
                }

            }
        }
    };

    /**
     * Only writeEndVariable uses it, to derive a missing end date from the begin date, so it must
     * be set before an action ends without an end date.
     */
    ThreadManager threadManager;

    public ThreadManager getThreadManager()
    {
        return threadManager;
    }

    public void setThreadManager(ThreadManager threadManager)
    {
        this.threadManager = threadManager;
    }

    private IVariableGetter variableGetter = new VariableGetter();

    private VariableContainer variableContainer;

    public IVariableGetter getVariableGetter()
    {
        return variableGetter;
    }

    /**
     * Cached CORE_RET_CODE variable, so later state changes update one variable instead of
     * publishing a new one each time.
     */
    Variable stateVar;
    protected static final org.apache.logging.log4j.Logger logger = LogManager.getLogger(Action.class);

    /**
     * Contructor.
     * 
     * @param store : static action
     * 
     * @throws EngineExceptionI
     */
    public Action(ActionStatic store, MainEngineI mainEngine) throws EngineExceptionI
    {
        super(store, mainEngine);
        // The container must be fetched before the publish calls below, because every publish goes
        // through it; it is looked up by the static action name.
        this.variableContainer = mainEngine.getEngineContext().getActionVariableContainer(getActionName());
        getVariablePublisher().publishVariable(VariableType.CORE_NB_EXECUTIONS, "0");
        getVariablePublisher().publishVolatileVariable("CORE_PATH", "String", store.getActionName());
        getVariablePublisher().publishVolatileVariable("CORE_NAME", "String", store.getShortName());

        // Both link tables start empty and are filled by addChildGraphLink and addFatherLink,
        // keyed by the id of each link's static definition.
        lstChildLinks = new Hashtable<String, ActionGraphLinkI>();
        lstFatherLinks = new Hashtable<String, ActionGraphLinkI>();
    }

    /**
     * 
     * @param message : prefix message
     * @param e : Exception
     * @param error : true if message correspond to an error or false if correspond to a warning
     */
    public void writeErrorOnParent(String message, Exception e, boolean error)
    {
        // The parent's publisher is used, so the message ends up among the parent's variables as
        // CORE_RET_MESS for an error or CORE_WARNING otherwise.
        Action parent = getParentAction();
        parent.getVariablePublisher().publishVariable(error ? VariableType.CORE_RET_MESS : VariableType.CORE_WARNING, message + e.getMessage());
    }

    /**
     * Wraps the fragment in a root element so that several top-level elements parse as one
     * document, and returns the root's children. Null or empty input gives null.
     */
    public static NodeList parseMetaInf(String xml) throws ParserConfigurationException, SAXException, IOException
    {
        if (xml != null && !xml.isEmpty())
        {
            xml = "<root>" + xml + "</root>";
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // disable external general entities
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // disable external parameter entities
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // External general and parameter entities are switched off above, so entity references
            // in the fragment are not fetched from outside.
            DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
            Document document = parser.parse(new InputSource(new StringReader(xml)));
            NodeList nl = document.getElementsByTagName("root");
            return nl.item(0).getChildNodes();
        }
        return null;
    }

    @Override
    public Enumeration<ActionGraphLinkI> getActionChildGraphLink()
    {
        // After clear the table is null, so the shared empty enumeration is returned instead.
        if (lstChildLinks != null)
        {
            return lstChildLinks.elements();
        } else
        {
            return EMPTY_ENUMERATION;
        }
    }

    /**
     * Reads the metaInf attribute and parses it like parseMetaInf. A missing attribute, a missing
     * map or any parse failure gives null, and failures are logged as a warning.
     */
    public static NodeList parseMetaInf2(NamedNodeMap actAtts)
    {
        try
        {
            if (actAtts == null || actAtts.getNamedItem("metaInf") == null)
            {
                return null;
            }
            String mInf = actAtts.getNamedItem("metaInf").getNodeValue();
            return parseMetaInf(mInf);
        } catch (Exception e)
        {
            logger.warn("unexpected", e);
            return null;
        }

    }

    @Override
    public void setActionState(int state)
    {
        // The first call publishes CORE_RET_CODE and keeps the variable; later calls only change
        // its value as a string, for example state -1 becomes "-1".
        if (stateVar == null)
        {
            stateVar = getVariablePublisher().publishVariable(VariableType.CORE_RET_CODE, state);
        } else
        {
            stateVar.setValue(String.valueOf(state));
        }
        super.setActionState(state);
    }

    public void updateActionAndLinkGraph() throws EngineExceptionI
    {
        // The parent is informed only when the failure is not raised: an action in error or killed
        // whose raiseErrorIfFailed is true leaves its parent untouched.
        if ((isOnError() || isKilled()) && raiseErrorIfFailed())
        {
            // failure is raised, the parent is not updated
        } else
        {
            if (getParentAction() != null)
            {
                getParentAction().updateActionAndLinkState(this);
            }
        }
    }

    /**
     * Closes a run by stamping any missing end date, publishing error text, stack trace and state,
     * then writing the after-loggers, which can therefore read these values.
     */
    protected void writeEndVariable()
    {

        if (getEndDate() == null)
        {
            this.setEndDate(threadManager.getEndDate(getBeginDate()));
        }
        // The error message is published only for a state other than 1, only when non-empty, and
        // only if the engine context has no CORE_RET_MESS for this action yet, so a message
        // published earlier is not overwritten.
        if (getActionState() != 1 && getActionErrorMsg() != null && !getActionErrorMsg().isEmpty()
                && !getMainEngine().engineContext.existsVariable(Global.VAR_PREFIXE + this.getActionName() + "/" + VariableType.CORE_RET_MESS.getName()))
        {
            getVariablePublisher().publishVariable(VariableType.CORE_RET_MESS, getActionErrorMsg());
        }
        // The stack trace follows the same rule as the error message: state other than 1,
        // non-empty, and no CORE_STACK_TRACE already present for this action.
        if (getActionState() != 1 && stackTrace != null && !stackTrace.isEmpty()
                && !getMainEngine().engineContext.existsVariable(Global.VAR_PREFIXE + this.getActionName() + "/" + VariableType.CORE_STACK_TRACE.getName()))
        {
            getVariablePublisher().publishVariable(VariableType.CORE_STACK_TRACE, stackTrace);
        }
        getVariablePublisher().publishVariable(VariableType.CORE_RET_CODE, getActionState());
        writeLoggers(store.getAfterLoggers());
    }

    /**
     * Writes each logger's messages whose status filter matches the current state. Any exception
     * stops the remaining output and is logged instead of being thrown.
     */
    private void writeLoggers(List<Logger> loggers)
    {
        boolean listenerServiceIsRunning = false;
        boolean listenerServiceIsRunningIsSet = false;
        try
        {
            if (loggers != null)
            {
                for (Logger log : loggers)
                {
                    // The listener service state is read at most once, on the first event logger
                    // met, and that one answer is reused for all later event loggers.
                    if (log.isEventLogger && !listenerServiceIsRunningIsSet)
                    {
                        listenerServiceIsRunningIsSet = true;
                        ListenerService serviceListener = ((ListenerService) ServiceManager.INSTANCE.getService("listener"));
                        listenerServiceIsRunning = serviceListener.getState() == ServiceState.Running;
                    }
                    // Plain loggers always write; event loggers write only while the listener
                    // service is in the Running state.
                    if (!log.isEventLogger || (log.isEventLogger && listenerServiceIsRunning))
                    {
                        for (Logger.Message logMessage : log.msgs.values())
                        {
                            // An empty status set matches every state; otherwise the current
                            // action state must be listed, for example a message with status {-1}
                            // is written only after a failure.
                            if (logMessage.status.size() == 0 || logMessage.status.contains(getActionState()))
                            {
                                // The message is evaluated once and the same text goes to every
                                // target logger name.
                                String msg = evaluateExpression(logMessage.msg);
                                org.apache.logging.log4j.Logger targetLogger = null;
                                for (String loggerName : log.loggers)
                                {
                                    if (loggerName.equalsIgnoreCase("userconsole"))
                                    {
                                        targetLogger = LogManager.getLogger(Global.comIndyEngineUserConsoleLogger);
                                    } else if (loggerName.equalsIgnoreCase("mainconsole"))
                                    {
                                        targetLogger = LogManager.getLogger(Global.comIndyEngineConsoleLogger);
                                    } else if (loggerName.equalsIgnoreCase("stambialog"))
                                    {
                                        Action actionPath = null;
                                        String localPath = null;
                                        // The optional path is resolved against this action's name
                                        // to find which action the message belongs to, plus a
                                        // remainder inside it.
                                        if (log.path != null && !log.path.isEmpty())
                                        {
                                            // spaces are not allowed in a URI, so they are encoded before normalizing
                                            URI uri = new URI(getActionName().replace(" ", "%20") + "/" + log.path.replace(" ", "%20"));
                                            // Normalizing resolves dot segments. Example: action
                                            // name "p/a" with path "../b/x" gives "p/a/../b/x",
                                            // which normalizes to "p/b/x".
                                            uri = uri.normalize();
                                            String str = uri.getPath();

                                            localPath = "";
                                            // Segments are cut from the end until the rest is a
                                            // known action id; cut segments build localPath. For
                                            // "p/b/x" with action "p/b", localPath becomes "/x"
                                            // and is trimmed to "x" below.
                                            while (actionPath == null)
                                            {
                                                localPath = str.substring(str.lastIndexOf("/")) + localPath;
                                                str = str.substring(0, str.lastIndexOf("/"));
                                                String id = getMainEngine().getActionId(str);
                                                if (id != null)
                                                {
                                                    actionPath = (Action) getMainEngine().getLstActionsId().get(id);
                                                }
                                            }
                                            if (localPath.endsWith("/"))
                                            {
                                                localPath = localPath.substring(0, localPath.length() - 1);
                                            }
                                            if (localPath.startsWith("/"))
                                            {
                                                localPath = localPath.substring(1);
                                            }
                                        }
                                        // Without a path, or when it resolves to this action, the
                                        // message is attached to this action with a null or
                                        // resolved local path.
                                        if (actionPath == null)
                                        {
                                            actionPath = this;
                                        }

                                        // Each user-log entry gets the next number from the main
                                        // engine's counter, taken at the moment of writing.
                                        getMainEngine().uLog.addActionLog(this, actionPath, localPath, msg, getMainEngine().incrUserLogNum());
                                    } else
                                    {
                                        targetLogger = LogManager.getLogger(loggerName);
                                    }
                                    if (targetLogger != null)
                                    {
                                        // Only INFO, DEBUG, ERROR, WARN and TRACE are written; a
                                        // message with any other level is evaluated but not
                                        // output.
                                        if (logMessage.level == Level.INFO)
                                        {
                                            targetLogger.info(msg);
                                        } else if (logMessage.level == Level.DEBUG)
                                        {
                                            targetLogger.debug(msg);
                                        } else if (logMessage.level == Level.ERROR)
                                        {
                                            targetLogger.error(msg);
                                        } else if (logMessage.level == Level.WARN)
                                        {
                                            targetLogger.warn(msg);
                                        } else if (logMessage.level == Level.TRACE)
                                        {
                                            targetLogger.trace(msg);
                                        }

                                    }
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            Global.getActionCodeLogger().error("Error during user logging", e);
        }
    }

    /**
     * The whole printed trace, cause chain included, is kept as one string for later publishing as
     * CORE_STACK_TRACE; null clears it.
     */
    public void setStackTrace(Throwable t)
    {
        if (t != null)
        {
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            t.printStackTrace(printWriter);
            stackTrace = result.toString();
        } else
        {
            stackTrace = null;
        }
    }

    private String stackTrace;

    /**
     * Marks the action as failed: the error is logged, a begin date is created if none exists so a
     * duration can be derived, then message, trace and state -1 are stored.
     */
    public void setToError(String message, Throwable t)
    {
        error(message, t);
        if (this.getBeginDate() == null)
        {
            initBeginDate();
        }
        setActionErrorMess(message);
        setStackTrace(t);
        setActionState(-1);
    }

    /**
     * Dates are kept in published variables as text in this format, so millisecond precision
     * survives the round trip through format and parse.
     */
    final static String strDateFormat = "yyyy/MM/dd HH:mm:ss.SSS";

    public static String getStrdateformat()
    {
        return strDateFormat;
    }

    /**
     * Shared by the setters and getters of both dates; one instance per action.
     */
    DateFormat dateFormat = new SimpleDateFormat(strDateFormat);

    Variable beginDate;

    Variable endDate;

    /**
     * Clearing the end date first means no duration is computed against an old end when the new
     * begin date is published.
     */
    protected void initBeginDate()
    {
        this.setEndDate(null);
        this.setBeginDate(new Date());
    }

    /**
     * Returns the action to its never-run state, state 0, and then resets every outgoing link in
     * the same way.
     */
    public void resetForReexecute()
    {
        reset();
        setNbExecution(0);
        // The zero count is published as an immediate variable, so it is reported at once rather
        // than waiting for the next context copy.
        getVariablePublisher().publishImmediateVariable(VariableType.CORE_NB_EXECUTIONS, Integer.toString(0));
        setActionState(0);
        setBeginDate(null);
        setActionRuntimeName(null);
        setEndDate(null);
        setStackTrace(null);
        setActionErrorMess(null);
        setIsRestartPoint(0);
        Enumeration<ActionGraphLinkI> childLinks = getActionChildGraphLink();
        while (childLinks.hasMoreElements())
        {
            ActionGraphLinkI link = childLinks.nextElement();
            link.resetForReexecute();
        }
    }

    /**
     * Null only drops the reference to the current variable; the published CORE_BEGIN_DATE itself
     * is left in place.
     */
    @Override
    public void setBeginDate(Date pDate)
    {
        if (pDate == null)
        {
            this.beginDate = null;
        } else
        {
            this.beginDate = getVariablePublisher().publishVariable(VariableType.CORE_BEGIN_DATE, dateFormat.format(pDate));
        }

    }

    /**
     * The date is rebuilt by parsing the published text; text that does not match the format gives
     * null rather than an exception.
     */
    @Override
    public Date getBeginDate()
    {
        if (beginDate == null)
        {
            return null;
        }

        try
        {
            return dateFormat.parse(beginDate.getValue());
        } catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * When the begin date is known, CORE_DURATION is published in milliseconds. Example: begin
     * 10:00:00.000, end 10:00:01.250 gives "1250".
     */
    @Override
    public void setEndDate(Date pDate)
    {
        if (pDate == null)
        {
            this.endDate = null;
        } else
        {
            this.endDate = getVariablePublisher().publishVariable(VariableType.CORE_END_DATE, dateFormat.format(pDate));
            Date begDate = getBeginDate();
            if (begDate != null)
            {
                getVariablePublisher().publishVariable(VariableType.CORE_DURATION, String.valueOf(pDate.getTime() - begDate.getTime()));
            }
        }

    }

    @Override
    public Date getEndDate()
    {
        if (endDate == null)
        {
            return null;
        }
        try
        {
            return dateFormat.parse(endDate.getValue());
        } catch (ParseException e)
        {
            return null;
        }
    }

    @Override
    public void createEngine()
    {
    }

    /**
     * Unlike getFatherId, which gives null, an action without a parent returns its own id here.
     */
    @Override
    public String getActionFatherId()
    {
        if (this.getParentAction() != null)
        {
            return this.getParentAction().getActionId();
        } else
        {
            return this.getActionId();
        }
    }

    @Override
    public IActionContext getFatherContext()
    {
        if (this.getParentAction() != null)
        {
            return this.getParentAction().getActionContext();
        }
        return null;
    }

    @Override
    public String getFatherId()
    {
        if (this.getParentAction() != null)
        {
            return this.getParentAction().getActionId();
        }
        return null;
    }

    /**
     * The parent is found by looking up the static parent definition's instance in the main
     * engine, and it is always treated as an ActionProcess.
     */
    @Override
    public ActionProcess getParentAction()
    {
        if (store.getParent() != null)
        {
            return (ActionProcess) getMainEngine().getActionInstance(store.getParent());
        }

        return null;
    }

    /**
     * Source binds keyed by action name; lookups for bind helpers use this action's own name as
     * key.
     */
    protected Map<String, IActionBind> lstSrcBinds = new HashMap();

    public Map<String, IActionBind> getLstSrcBinds()
    {
        return lstSrcBinds;
    }

    protected Map<String, IActionBind> lstTrgBinds = new HashMap();

    public Map<String, IActionBind> getLstTrgBinds()
    {
        return lstTrgBinds;
    }

    /**
     * Only two kinds are told apart: ActionProcess instances and all other actions.
     */
    public String getActionType()
    {
        return this instanceof ActionProcess ? "Process" : "Code";
    }

    /**
     * Tears down links, binds and references so the object graph can be released; afterwards most
     * methods fail, since fields such as store and the link tables are null.
     */
    @Override
    public void clear() throws Exception
    {
        threadManager = null;
        Iterator it = this.lstChildLinks.values().iterator();
        while (it.hasNext())
        {
            ActionGraphLinkI agl = (ActionGraphLinkI) it.next();
            agl.clear();
        }
        it = null;

        this.lstFatherLinks.clear();
        this.lstChildLinks.clear();

        lstChildLinks = null;
        lstFatherLinks = null;

        // The first bind whose clear throws stops this method, so later binds, target binds and
        // the field resets below are skipped.
        it = this.lstSrcBinds.values().iterator();
        while (it.hasNext())
        {
            IActionBind ab = (IActionBind) it.next();
            try
            {
                ab.clear();
            } catch (Exception e)
            {
                throw e;
            }
        }
        it = null;
        lstSrcBinds.clear();
        lstSrcBinds = null;
        lstTrgBinds.clear();
        lstTrgBinds = null;

        store = null;
        variableContainer = null;
        variablePublisher = null;
        variableGetter = null;
        actionContext = null;
        stateVar = null;
        evaluator = null;
        dateFormat = null;
        super.clear();
    }

    /**
     * Steps run in this order so that the before-loggers see the evaluated variables, the fresh
     * begin date and an emptied error message.
     */
    public void initStart() throws EngineExceptionI
    {
        incrIteration();

        stackTrace = null;
        cleanMemoryVar();
        updateActiveFatherLinks();
        initBeginDate();
        setActionErrorMess("");
        evaluateActionVariables();
        writeLoggers(store.getBeforeLoggers());
        setCanBeStopped(true);
    }

    /**
     * States 2, 4 and -3 count as active.
     */
    @Override
    public boolean isActive()
    {
        if (getActionState() == 2 || getActionState() == 4 || getActionState() == -3)
        {
            return true;
        }
        return false;
    }

    /**
     * States 1, 3, -2 and -1 count as ended, whether or not an error is tolerated.
     */
    public boolean isEnded()
    {
        if (getActionState() == 1 || getActionState() == 3 || getActionState() == -2
                || getActionState() == -1)
        {
            return true;
        }
        return false;
    }

    /**
     * Done means state 1, or state -1 when the static definition tolerates errors.
     */
    public boolean isDone()
    {
        if (getActionState() == 1 || isOnWarning())
        {
            return true;
        }
        return false;
    }

    /**
     * Checks every incoming link, following fathers upward. One father that ended through an
     * inactive link, or one that is not activable, blocks this action.
     */
    public boolean isActivable()
    {
        Iterator it = this.lstFatherLinks.values().iterator();
        while (it.hasNext())
        {
            ActionGraphLinkI agl = (ActionGraphLinkI) it.next();
            Action father = agl.getActionSource();
            // not activable when a father ended through an inactive link or is itself not activable
            if (father != null && ((father.isEnded() && !agl.isActive()) || father.isActivable() == false))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * An action without a father always reports iteration 1, whatever the field holds.
     */
    @Override
    public int getIteration()
    {
        if (!hasFather())
        {
            return 1;
        }
        return iteration;
    }

    @Override
    public void incrNbExecution()
    {
        this.nbExecution += 1;
        getVariablePublisher().publishVariable(VariableType.CORE_NB_EXECUTIONS, Integer.toString(getNbExecution()));
    }

    @Override
    public int getNbExecution()
    {
        return nbExecution;
    }

    @Override
    public void setNbExecution(int intValue)
    {
        nbExecution = intValue;
        getVariablePublisher().publishVariable(VariableType.CORE_NB_EXECUTIONS, Integer.toString(nbExecution));
    }

    private int nbExecution = 0;

    int iteration = 0;

    public Hashtable<String, ActionGraphLinkI> lstChildLinks;

    public Hashtable<String, ActionGraphLinkI> lstFatherLinks;

    public void setIteration(int iteration)
    {
        this.iteration = iteration;
    }

    /**
     * Example for an action with a father: 0 becomes 1, then 1 becomes 2 on the next start, unless
     * a forced restart point keeps the current value.
     */
    public void incrIteration()
    {
        if (!hasFather())
        {
            this.iteration = 1;
        } else
        {
            if (this.iteration == 0)
            {
                this.iteration = 1;
            } else
            {
                if (!hasForceRestartPoint())
                {
                    this.iteration += 1;
                }
            }
        }
    }

    public boolean isBindedAndRunning()
    {
        if (4 == getActionState())
        {
            return true;
        } else
        {
            return false;
        }
    }

    public boolean isNeverExecuted()
    {
        if (0 == getActionState())
        {
            return true;
        } else
        {
            return false;
        }
    }

    public boolean isKilling()
    {
        if (-3 == getActionState())
        {
            return true;
        } else
        {
            return false;
        }
    }

    public boolean isKilled()
    {
        if (-2 == getActionState())
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * State -1 is an error only when the static definition does not tolerate errors; the tolerated
     * case is reported by isOnWarning.
     */
    public boolean isOnError()
    {
        if (-1 == getActionState() && !getActionStatic().getToleratedError())
        {
            return true;
        } else
        {
            return false;
        }
    }

    public boolean isKilledOrWithError()
    {
        if (isOnError() || isKilled())
        {
            return true;
        } else
        {
            return false;
        }
    }

    public boolean isOnWarning()
    {
        if (-1 == getActionState() && getActionStatic().getToleratedError())
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Only an action bound as target can have a source bind; the bind is looked up by the parent's
     * action name.
     */
    public Boolean hasSrcBind(Action parent)
    {
        if (getActionStatic().isTrgBindedAction())
        {
            if (getActionContext().lstSrcBindsContainsKey(parent.getActionName()))
            {

                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return "Action: " + getActionName();
    }

    @Override
    public boolean getIsStoping()
    {
        return isKilling();
    }

    /**
     * Log lines start with session name, session id in brackets and action name, so lines from
     * parallel sessions can be told apart.
     */
    public void error(String message, Throwable t)
    {
        if (t != null)
        {
            Global.getActionLogger().error(getMainEngine().getSessionName() + "(" + getMainEngine().getSessionID() + ") " + getActionName() + " " + message, t);
        } else
        {
            Global.getActionLogger().error(getMainEngine().getSessionName() + "(" + getMainEngine().getSessionID() + ") " + getActionName() + " " + message);
        }
    }

    public void debug(String message, Throwable t)
    {
        if (t != null)
        {
            Global.getActionLogger().debug(getMainEngine().getSessionName() + "(" + getMainEngine().getSessionID() + ") " + getActionName() + " " + message, t);
        } else
        {
            Global.getActionLogger().debug(getMainEngine().getSessionName() + "(" + getMainEngine().getSessionID() + ") " + getActionName() + " " + message);
        }
    }

    /**
     * Incoming links that are currently active are moved to state 2 and reported; the flag tells
     * whether the link has a non-empty condition script.
     */
    public void updateActiveFatherLinks() throws EngineExceptionI
    {
        ActionGraphLinkI agl;
        Enumeration fatherLinks = this.lstFatherLinks.elements();
        while (fatherLinks.hasMoreElements())
        {
            agl = (ActionGraphLinkI) fatherLinks.nextElement();
            if (agl.isActive())
            {
                agl.setState(2);
                if (!agl.sCondition.sOriginScript.isEmpty())
                {
                    getMainEngine().uLog.reportLinkChanges(agl, true, agl.getDate());
                } else
                {
                    getMainEngine().uLog.reportLinkChanges(agl, false, agl.getDate());
                }
            }
        }
    }

    /**
     * Among links from sources that will not restart, those that have activated are moved to state
     * 3.
     */
    public void updatePreviousLinks(Set<IAction> precsNotRestart, Set<IAction> precsRestart)
    {
        ActionGraphLinkI agl;
        Enumeration fatherLinks = this.lstFatherLinks.elements();
        while (fatherLinks.hasMoreElements())
        {
            agl = (ActionGraphLinkI) fatherLinks.nextElement();
            if (precsNotRestart.contains(agl.getActionSource()))
            {
                if (agl.hasActived())
                {
                    agl.setState(3);
                }
            }
        }
    }

    /**
     * Collects the source action of each incoming link that has activated; the set keeps one entry
     * per source even when several links share it.
     */
    public Set<IAction> getPrecedentActions()
    {
        Set<IAction> precedent = new HashSet<IAction>();

        ActionGraphLinkI agl;
        Enumeration fatherLinks = this.lstFatherLinks.elements();
        while (fatherLinks.hasMoreElements())
        {
            agl = (ActionGraphLinkI) fatherLinks.nextElement();
            ActionGraphLinkI lnk = agl;
            if (lnk.hasActived())
            {
                precedent.add(agl.getActionSource());
            }
        }
        return precedent;
    }

    /**
     * A link whose static id is already present replaces the earlier one.
     */
    public void addChildGraphLink(ActionGraphLinkI agl)
    {
        lstChildLinks.put(agl.getLinkStatic().getId(), agl);
    }

    public void addFatherLink(ActionGraphLinkI agl)
    {
        lstFatherLinks.put(agl.getLinkStatic().getId(), agl);
    }

    private IActionContext actionContext = new Action.ActionContextI();

    @Override
    public IActionContext getActionContext()
    {
        return actionContext;
    }

    /**
     * Returns copies made by the container, with a null filter passed through.
     */
    @Override
    public Map<String, Variable> getActionLstVariables()
    {
        return variableContainer.getAllCopiedLocalVariables(null);
    }

    /**
     * Facade given to scripts and binds. It forwards to the enclosing action and its main engine,
     * so it always reflects the action's current state.
     */
    public class ActionContextI implements Cloneable, IActionContext
    {

        public Map<String, IActionBind> getLstTrgBinds()
        {
            return Action.this.lstTrgBinds;
        }

        @Override
        public void notifyAction()
        {
            Action.this.notifyAction();
        }

        @Override
        public IVariableGetter getGetter()
        {
            return Action.this.getVariableGetter();
        }

        @Override
        public IVariablePublisher getPublisher()
        {
            return Action.this.getVariablePublisher();
        }

        @Override
        public void setCurrentBindIteration(int numRecord)
        {
            Action.this.setCurrentBindIteration(numRecord);
        }

        /**
         * Scans the keys under a lock on the source bind map, so the check does not run while
         * another thread holding the same lock changes it.
         */
        @Override
        public Boolean lstSrcBindsContainsKey(String strKey)
        {
            Boolean ret = false;
            synchronized (Action.this.getLstSrcBinds())
            {
                Iterator it = Action.this.getLstSrcBinds().keySet().iterator();
                while (it.hasNext() && !ret)
                {
                    String str = (String) it.next();
                    if (str.equals(strKey))
                    {
                        ret = true;
                    }
                }
            }
            return ret;
        }

        @Override
        public boolean existsConnectionManager(String managerName) throws EngineExceptionI
        {
            return Action.this.getMainEngine().existsConnectionManager(managerName);
        }

        /**
         * Registers the manager in the main engine's shared map; an existing manager with the same
         * name is replaced.
         */
        @Override
        public void addNewConnectionManager(String managerName, String connectionName, String connectionType)
        {
            Action.this.getMainEngine().lstConnectionManager.put(managerName, new ConnectionManagerI(getEngineContext(), connectionName, connectionType));
        }

        @Override
        public ConnectionManagerI getConnectionManager(String managerName) throws EngineExceptionI
        {
            return Action.this.getMainEngine().getConnectionManager(managerName);
        }

        @Override
        public void addChildSession(String sessionID, int iteration) throws EngineExceptionI
        {
            Action.this.getMainEngine().addChildSession(sessionID, iteration, Action.this);
        }

        public String getSessionId()
        {
            return Action.this.getMainEngine().getSessionID();
        }

        public int getLogLevel()
        {
            return Action.this.getMainEngine().getLogLevel();
        }

        public boolean getActionToleratedError()
        {
            return Action.this.getActionStatic().getToleratedError();
        }

        @Override
        public String getActionId()
        {
            return Action.this.getActionId();
        }

        @Override
        public String getActionName()
        {
            return Action.this.getActionName();
        }

        public int getNbExecution()
        {
            return Action.this.getNbExecution();
        }

        public String getSessionConfiguration()
        {
            return Action.this.getMainEngine().getSessionConf();
        }

        @Override
        public long getCurrentBindIteration()
        {
            return Action.this.getCurrentBindIteration();
        }

        @Override
        public IActionBind getSrcBind(String actionName)
        {
            return (IActionBind) Action.this.getLstSrcBinds().get(actionName);
        }

        @Override
        public IActionBind getTrgBind(String actionName)
        {
            return (IActionBind) Action.this.getLstTrgBinds().get(actionName);
        }

        @Override
        public boolean getAllowsScriptingErrors()
        {
            return Action.this.getMainEngine().getAllowsScriptingErrors();
        }

        @Override
        public void setCanBeStopped(boolean canBeStopped)
        {
            Action.this.setCanBeStopped(canBeStopped);
        }

        @Override
        public boolean isSrcBindedAction()
        {
            return getActionStatic().isSrcBindedAction();
        }

        public boolean isTrgBindedAction()
        {
            return getActionStatic().isTrgBindedAction();
        }

        @Override
        public String toString()
        {
            return "ActionContextI [action=" + getActionName() + ", isSrcBindedAction=" + isSrcBindedAction() + ", isTrgBindedAction=" + isTrgBindedAction() + ", lstSrcBinds="
                    + getLstSrcBinds().size() + ", lstTrgBinds=" + getLstTrgBinds().size() + ", toleratedError=" + getActionToleratedError() + "]";
        }

        @Override
        public boolean getIsStopping()
        {
            return Action.this.getIsStoping();
        }

        @Override
        public boolean hasFather()
        {
            return Action.this.hasFather();
        }

        @Override
        public IActionContext getFatherContext()
        {
            return Action.this.getFatherContext();
        }

        @Override
        public boolean getToleratedError()
        {
            return Action.this.getActionStatic().getToleratedError();
        }

        /**
         * Values that need external resolution are decrypted directly. Other values are decrypted,
         * then run through the two-pass parameter transform. A value the transform leaves
         * unchanged is returned; a changed value goes to the password manager for decryption.
         */
        @Override
        public String decryptString(String s) throws EngineExceptionI
        {
            if (ExternalValueResolverManager.needResolution(new String[] { s }))
            {
                try
                {
                    return UtilsService.getSecretService().decryptString(s);
                } catch (Exception e)
                {
                    throw new EngineExceptionI(e);
                }
            } else
            {
                String ret = null;
                String ret1 = null;
                try
                {
                    ret1 = UtilsService.getSecretService().decryptString(s);
                    PasswordManagerI passManager = PasswordManagerI.c;
                    String ret2 = Action.this.transformStringParameter(actionContext, ret1, getMainEngine().getEngineContext());
                    if (ret2 != null && ret2.equals(ret1))
                    {
                        ret = ret1;
                    } else
                    {
                        ret = passManager.decryptPassword(ret2);
                    }
                    return ret;
                } catch (Exception e)
                {
                    throw new EngineExceptionI(e);
                }
            }
        }

        @Override
        public void notifyIsConnectedBindedAndRunning()
        {
            if (Action.this instanceof ActionCode)
            {
                ((ActionCode) Action.this).notifyIsConnectedBindedAndRunning();
            }
        }

        @Override
        public ReentrantLock getConnectionlock()
        {
            return getMainContext().getConnectionlock();
        }

        /**
         * Hands a not yet fetched result set to this action's direct bind, activates the bind and
         * wakes the fetch side. If the action is stopping, it then fails so the producer stops
         * too.
         */
        @Override
        public void bindWithTarget(NotFetchedResultSetBindI rsb) throws EngineExceptionI, InterruptedException
        {
            IActionBind aBind = getActionBind();
            aBind.addBindedObject((NotFetchedResultSetBindI) rsb);
            aBind.setBindActif(true);
            aBind.notifyFetch();
            actionContext.notifyIsConnectedBindedAndRunning();
            if (actionContext.getIsStopping())
            {
                throw new EngineExceptionI(Messages.getString("Action.0"));
            }

        }

        /**
         * Only a source bind keyed by this action's name and of type DirectBind or
         * DirectMemoryBind is returned; anything else gives null.
         */
        public IActionBind getActionBind()
        {
            IActionBind aBind = getSrcBind(getActionName());
            if (aBind == null || (aBind.getBindType().equals("DirectBind") == false && aBind.getBindType().equals("DirectMemoryBind") == false))
            {
                return null;
            }
            return aBind;
        }

        /**
         * Builds a statement that feeds the bound consumer actions by id. Example: two bound
         * actions, one of them with two incoming links, turns on the file queue.
         */
        public PreparedStatement createBindePreparedStatement() throws SQLException
        {
            IActionBind aBind = getActionBind();
            if (aBind == null)
            {
                return null;
            }
            String[] ids = new String[aBind.getLstBindedActions().size()];
            int i = 0;
            boolean useFileQueue = false;

            for (Object value : aBind.getLstBindedActions().values())
            {
                Action action = (Action) value;
                ids[i++] = action.getActionId();
                if (ids.length > 1 && action.lstFatherLinks.size() > 1)
                {
                    useFileQueue = true;
                }
            }

            PreparedStatement stmt;
            JdbcPreparedStatementToResultSet jpstrs = new JdbcPreparedStatementToResultSet();
            jpstrs.setConsumers(useFileQueue, ids);
            stmt = jpstrs;
            return stmt;
        }

        @Override
        public boolean isStopBindOnError()
        {
            return Action.this.getActionStatic().isStopBindOnError();
        }

        @Override
        public EngineContextI getEngineContext()
        {
            return Action.this.getMainEngine().getEngineContext();
        }

        /**
         * A new script manager is created for each call, so no script state is shared between
         * substitutions.
         */
        @Override
        public String executeSubstitutionScript(String sTxt, String testType) throws EngineExceptionI
        {
            ScriptManagerI sm = new ScriptManagerI();
            return sm.executeSubstitutionScript(this, sTxt, testType);
        }

        @Override
        public IScriptContext createScriptContext(String testType)
        {
            return new ScriptContextI(this, Action.this.getMainEngine().getEngineContext(), testType);

        }

        public String transformStringParameter(String pValue, boolean bindMode) throws EngineExceptionI
        {
            return Global.transformStringParameter(this, pValue, getEngineContext(), bindMode);
        }

        /**
         * Reads a local variable of the action at the source of this action's target bind, which
         * is keyed by this action's name.
         */
        public IVariable getSourceVariable(String variableName)
        {
            IActionBind abind = getTrgBind(getActionName());
            return ((ActionBindI) abind).getSourceAction().getActionContext().getGetter().getLocalVariable(variableName);
        }

        @Override
        public RuntimeDatasource<Connection> createJdbcContainer(ConnectionManagerI connManager) throws EngineExceptionI
        {
            return new DefaultRuntimeDataSource(new JdbcRuntimeConnectionCreateFunction(this, connManager));
        }

        @Override
        public INamedObjectManager getNamedObjectManager()
        {
            return getMainEngine().getEngineContext().getNamedObjectManager();
        }

        public ClassLoader getSessionClassLoader(String sessionClassLoaderName) throws Exception
        {
            return getMainEngine().getEngineContext().getSessionClassLoader(sessionClassLoaderName);
        }

        public String getSemaphoreLockName()
        {
            return getActionStatic().getSemaphoreLockName();
        }

        public String encryptString(String decode) throws EngineExceptionI
        {
            try
            {
                return UtilsService.getSecretService().encryptString(decode);
            } catch (Exception e)
            {
                throw new EngineExceptionI(e);
            }
        }

    }

    /**
     * Two passes: "e" replaces absolute variable references with values, then "s" evaluates the
     * result as a script. With tolerated type-7 errors, the value computed before the failing pass
     * is returned, or null if the first pass failed.
     */
    private String transformStringParameter(IActionContext callingAction, String pValue, EngineContextI engineContext) throws EngineExceptionI
    {
        String sValue;
        try
        {
            sValue = null;
            String varExpr = Global.transformVariableExpression(callingAction.getActionName(), engineContext, pValue); // Transform $(var) with (/userName#actName/var )
            try
            {
                sValue = callingAction.executeSubstitutionScript(varExpr, "e"); // Transform (/userName#actName/var ) with value
                sValue = callingAction.executeSubstitutionScript(sValue, "s"); // Transform (value ) with result if result was a script
            } catch (EngineExceptionI e)
            {
                if (e.exceptionType == 7 && callingAction.getAllowsScriptingErrors())
                {
                    // Do nothing, they are tolerated
                } else
                {
                    throw new EngineExceptionI(e);
                }
            }
        } catch (NullPointerException e)
        {
            // A NullPointerException is wrapped in an engine exception whose message contains the
            // offending value between two message-bundle texts.
            throw new EngineExceptionI(Messages.getString("Action.1") + pValue + Messages.getString("Action.2"), e);
        } catch (EngineExceptionI e)
        {
            throw new EngineExceptionI(e);
        } catch (Exception e)
        {
            throw new EngineExceptionI(e);
        }
        return sValue;
    }

    /**
     * Only true in combination with state 4, as checked in isConnectedBindedAndRunning.
     */
    boolean connectedBindedAndRunning = false;

    /**
     * test if action is bindedorrunning and is connected with indyrsb
     */
    public boolean isConnectedBindedAndRunning()
    {
        if (isBindedAndRunning() && connectedBindedAndRunning)
        {
            return true;
        } else
        {
            return false;
        }
    }

}
