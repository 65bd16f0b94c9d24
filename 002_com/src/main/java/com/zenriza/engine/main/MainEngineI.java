/*
 * Runs one engine session from a loaded delivery to its end. An initSession variant loads the
 * delivery, from a file or from memory, and deserializes its static model into connection
 * managers, action instances and graph links. It also publishes core session variables.
 * runMainEngine then starts the session at once, or queues it behind a per-delivery WaitMainEngine
 * when a parallel-session cap applies. runMainEngine2 opens the user log and starts a thread on
 * run(), which calls execute to drive the start action through a ThreadManager and then report
 * variables and close connections and the log. Session state lives in a SessionDataExchange;
 * afterwards run() may request a retry and clear() releases everything.
 */
package com.zenriza.engine.main;

import com.zenriza.engine.Global;
import com.zenriza.engine.common.scripting.StbScriptEngineManager;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.RemoteSessionInfo;
import com.zenriza.engine.core.common.UUID32;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.IIdDataExchange;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.common.objects2.SessionDataExchange;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.main.action.variable.VariableContainer;
import com.zenriza.engine.core.main.connections.ConnectionManagerI;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.engine.main.action.ActionBindI;
import com.zenriza.engine.main.action.IAction;
import com.zenriza.engine.main.action.statics.ActionStatic;
import com.zenriza.engine.main.action.statics.ActionStaticProcess;
import com.zenriza.engine.main.action.statics.ConnectionStore;
import com.zenriza.engine.main.action.statics.LinkStatic;
import com.zenriza.engine.main.action.statics.SessionStatic;
import com.zenriza.engine.main.repository.IMemoryDelivery;
import com.zenriza.engine.main.repository.internal.MemoryDelivery;
import com.zenriza.engine.manager.Action;
import com.zenriza.engine.manager.ActionProcess;
import com.zenriza.engine.manager.ThreadManager;
import com.zenriza.engine.remote.RemoteSessionManagement;
import com.zenriza.engine.service.Service;
import com.zenriza.engine.service.ServiceManager;
import com.zenriza.engine.service.ServiceState;
import com.zenriza.engine.userLog.IUserLogManager;
import com.zenriza.engine.userLog.UserLogManagerI;
import com.zenriza.engine.userLog.UserLogfactory;
import com.drarara.xdi.engine.common.EngineFactory;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The instance is itself the session's Runnable, and its monitor is shared by run(), doWait(),
 * runMainEngineSync and NotifyThreadMainEngine. A caller waiting in doWait is therefore woken by
 * the notifyAll at the end of run().
 */
public class MainEngineI
    implements
        Runnable
{

    /**
     * Public logger used by the inner ToWait, the scan callbacks and the error paths. Lifecycle
     * messages go instead to the separate "com.zenriza.engine.memory" logger returned by
     * getMemoryLogger.
     */
    public final Logger logger = LogManager.getLogger("com.zenriza.engine");

    /**
     * Handlers added through addHandler. execute calls beforeStarting on a copy of this list, then
     * beforeStoping on the list itself before clearing it, so each registered handler fires once
     * per execution. clear() sets the field to null, so addHandler must not be called after
     * clear().
     */
    List<EngineHandler> handlers = Collections.synchronizedList(new ArrayList<EngineHandler>());

    /**
     * Gives the session a fresh id from MainEngineEnv.createId, stored in both the exchange object
     * and the sessionId field through setSessionID.
     */
    public void setSessionId()
    {
        this.setSessionID(MainEngineEnv.createId());
    }

    /**
     * Sequence number handed to the user log with each reported variable in reportVariable. It is
     * guarded by lockNumVar so that concurrent reports get distinct numbers.
     */
    int numVar = 0;

    Object lockNumVar = new Object();

    /**
     * Pre-increment under the lock: from 0, the first call returns 1 and the second returns 2.
     * setNumVar writes the field without the lock and can reseed the sequence.
     */
    public int incrNumVar()
    {
        synchronized (lockNumVar)
        {
            return ++numVar;
        }
    }

    /**
     * Sequence number for finalized actions, passed to uLog.finalizeAction in execute and
     * incremented under lockNumAction.
     */
    int numAction = 0;

    public void setNumVar(int numVar)
    {
        this.numVar = numVar;
    }

    public void setNumAction(int numAction)
    {
        this.numAction = numAction;
    }

    public int getNumVar()
    {
        return this.numVar;
    }

    public int getNumAction()
    {
        return this.numAction;
    }

    /**
     * A lock of its own, so that numbering actions and numbering variables never wait on each
     * other.
     */
    Object lockNumAction = new Object();

    /**
     * User-log manager for this session. It is created either by the five-argument constructor or
     * lazily in runMainEngine2, and clear() sets it to null. execute, run and closeLogSession call
     * it directly, so it must exist before a run starts.
     */
    public IUserLogManager uLog;

    public int incrNumAction()
    {
        synchronized (lockNumAction)
        {
            return ++numAction;
        }
    }

    /**
     * Action instances keyed by action name. deserializeXML reads processes from it by name right
     * after building the actions, so they must be registered here by then. The selectors,
     * getActionId and getParentAction resolve names through it.
     */
    public Map<String, Action> lstActions = new TreeMap<String, Action>();

    /**
     * The same actions keyed by action id. reportVariable turns a variable's action name into an
     * id with getActionId and then looks the action up here.
     */
    public Map<String, Action> lstActionsId = new TreeMap<String, Action>();

    /**
     * Alternate-id maps copied from the session's static model in deserializeXML. getLstIds
     * returns the inner map for one alternate id, or null when that id is unknown.
     */
    Map<String, Map> lstActionsAltId = new TreeMap<String, Map>();

    /**
     * Links each static action definition to the runtime Action that initDynamic built from it.
     * deserializeXML uses it to find link targets, and getActionInstance exposes it.
     */
    private Map<ActionStatic, Action> actionStaticToAction = new HashMap<ActionStatic, Action>();

    public Action getActionInstance(ActionStatic action)
    {
        return actionStaticToAction.get(action);
    }

    /**
     * Graph links keyed by link id, one for each LinkStatic of every process in the delivery.
     */
    public TreeMap<String, ActionGraphLinkI> lstLinks = new TreeMap<String, ActionGraphLinkI>();

    /**
     * Connection managers keyed by connection name. deserializeXML builds them from the delivery's
     * connection stores, and execute closes them through closeAllConnections at the end of a run.
     */
    public Map<String, ConnectionManagerI> lstConnectionManager = new ConcurrentHashMap<String, ConnectionManagerI>();

    /**
     * Maps each child session id to the name of the action that started it; addChildSession fills
     * it.
     */
    public Map<String, String> lstChildSessions = new ConcurrentHashMap<String, String>();

    /**
     * Log parameters read from the repository in the constructors and later handed to
     * uLog.initLog.
     */
    public Map<String, String> lstLogProperties;

    public EngineContextI engineContext;

    /**
     * Root action of the session, set at the end of deserializeXML from the static model's start
     * action. execute, stopSession, initCoreVariable and getMainEngineName dereference it, so an
     * initSession variant must have run first.
     */
    Action startAction = null;

    /**
     * Debug mode
     */

    boolean debugMode = false;

    /**
     * Set true by initSession and runMainEngine2 and set false in the finally block of run().
     * doWait and RdbmsSessionActivity loop while it is true.
     */
    boolean isRunning = false;

    boolean progressivesConnections = true;

    boolean allowedScriptErrors = false;

    boolean allowedVariableErrors = false;

    boolean stoppingSession = false;

    boolean startByCommand = false;

    /**
     * Delivery file path, set by initSession(String, String). initSessionName derives a default
     * session name from it.
     */
    String fileName = null;

    /**
     * Created anew by each execute call; stopSession calls kill on it.
     */
    private ThreadManager threadManager;

    /**
     * Optional pool. When it is set and the process is not in command-line mode, runMainEngine2
     * submits the session to it instead of starting a bare thread.
     */
    private ThreadPoolExecutor executor = null;

    /**
     * Caller information. getEngineApi uses it to reach the remote engine for a retry, and
     * getLaunchUser reads the user from it.
     */
    private RemoteSessionInfo remoteSessionInfo;

    public void setExecutor(ThreadPoolExecutor executor)
    {
        this.executor = executor;
    }

    /**
     * Delegates with an empty session name. initSessionName later treats the empty name as none
     * and replaces it with one taken from the file or the process.
     */
    public MainEngineI(boolean pDebugMode, boolean forceStartSession)
        throws EngineExceptionI
    {
        this("", pDebugMode, forceStartSession);
    }

    public String getSessionName()
    {
        return sde.getName();
    }

    public void setSessionName(String sessionName)
    {
        sde.setName(sessionName);
    }

    public boolean isStartByCommand()
    {
        return startByCommand;
    }

    /**
     * This session's own log level; noLogLevel means it is unset. getLogLevel prefers it over the
     * static model's level and the parent's level.
     */
    int logLevel = MainEngineI.noLogLevel;

    /**
     * Log level of the parent session. getLogLevel uses it only when inheritance applies.
     */
    int parentLogLevel = MainEngineI.noLogLevel;

    /**
     * Marker meaning "no level set". getLogLevel compares levels against it by value, so no real
     * level may take this value.
     */
    public static int noLogLevel = -295959526;

    /**
     * Volatile because run() writes it on the session thread while waitForThread polls it from
     * another thread. stopSession joins on it.
     */
    private volatile Thread thread;

    /**
     * Queue waiter that runMainEngine creates when a parallel cap applies. waitForThread waits on
     * its monitor, and stopWaiting wakes it.
     */
    private ToWait toWait;

    /**
     * Key of this session's queue in MainEngineEnv.pileHandler. The file-based and named-delivery
     * initSession variants set it.
     */
    private String deliveryName;

    /**
     * Delivery model that supplies the SessionStatic to deserializeXML. Each initSession variant
     * replaces it.
     */
    IMemoryDelivery delivery;

    public void setLogLevel(int logLevel)
    {
        this.logLevel = logLevel;
    }

    /**
     * Resolves the effective level in four steps. First comes the own level, if it is set and is
     * not the inherit marker; then the static model's level under the same test. Next comes the
     * parent's level, when one is set and inheritance is switched on globally or requested by
     * either level; otherwise the global default. Example: own level unset, static level equal to
     * the inherit marker, parent level 3. The first two tests fail, the third passes because of
     * the marker, and 3 is returned. The static model must be loaded unless the own level is set.
     */
    public int getLogLevel()
    {
        int result;
        if (this.logLevel != MainEngineI.noLogLevel
            && this.logLevel != Global.INHERIT_FROM_PARENT_SESSION_LOG_LEVEL_VALUE)
        {
            result = checkDefaultSessionLogLevel(this.logLevel);
        }
        else if (getSessionStatic().getLogLevel() != MainEngineI.noLogLevel
            && getSessionStatic().getLogLevel() != Global.INHERIT_FROM_PARENT_SESSION_LOG_LEVEL_VALUE)
        {
            result = checkDefaultSessionLogLevel(getSessionStatic().getLogLevel());
        }
        else if (this.parentLogLevel != MainEngineI.noLogLevel
            && (Global.DEFAULT_CHILD_SESSION_LOG_LEVEL_INHERITANCE
                || getSessionStatic().getLogLevel() == Global.INHERIT_FROM_PARENT_SESSION_LOG_LEVEL_VALUE
                || this.logLevel == Global.INHERIT_FROM_PARENT_SESSION_LOG_LEVEL_VALUE))
        {
            result = this.parentLogLevel;
        }
        else
        {
            result = Global.DEFAULT_SESSION_LOG_LEVEL;
        }
        return result;
    }

    /**
     * Turns the "use default" marker into the actual global default level; every other value
     * passes through unchanged.
     */
    private int checkDefaultSessionLogLevel(int pLogLevel)
    {
        int result;
        if (pLogLevel != Global.DEFAULT_SESSION_LOG_LEVEL_VALUE)
        {
            result = pLogLevel;
        }
        else
        {
            result = Global.DEFAULT_SESSION_LOG_LEVEL;
        }
        return result;
    }

    public void setParentLogLevel(int parentLogLevel)
    {
        this.parentLogLevel = parentLogLevel;
    }

    public MainEngineI(String dName, boolean pDebugMode, boolean forceStartSession)
        throws EngineExceptionI
    {
        // Stored before isRunnable is called, because isRunnable reads this flag to decide whether
        // the execution service must be running.
        this.forceStartSession = forceStartSession;
        this.isRunnable();
        try
        {

            isRunning = false;
            debugMode = pDebugMode;

            engineContext = new EngineContextI(this);

            setSessionName(dName);
            setSessionStatus(0);
            // This constructor leaves uLog unset; runMainEngine2 creates it on the first run from
            // these default log parameters.
            lstLogProperties = Global.getLstLogParametersInRepository(Global.USERLOG_DEFAULT_NAME);

        }
        catch (EngineExceptionI e)
        {
            Global.dLog.write(getSessionName(),
                Messages.getString("MainEngineI.0") + e.getMessage(), 0, 0, "ERROR"); //$NON-NLS-1$//$NON-NLS-2$
            Global.dLog.write(getSessionName(),
                Messages.getString("MainEngineI.1") + e.getStackTraceString(), 0, 0, "ERROR"); //$NON-NLS-1$//$NON-NLS-2$
            throw new EngineExceptionI(Messages.getString("MainEngineI.2"), e); //$NON-NLS-1$
        }
    }

    /**
     * Does not check the execution service and creates uLog right away, so runMainEngine2 reuses
     * this log manager instead of building one. Log parameters come from logName, but initLog is
     * still given the default user-log name.
     */
    public MainEngineI(int i, String logName, boolean pDebugMode, String sessionName, String sessionId)
        throws EngineExceptionI
    {
        try
        {

            isRunning = false;
            debugMode = pDebugMode;

            engineContext = new EngineContextI(this);

            setSessionName(sessionName);
            setSessionID(sessionId);
            setSessionStatus(0);
            lstLogProperties = Global.getLstLogParametersInRepository(logName);
            uLog = UserLogfactory.createInstance(this, false);
            uLog.initLog(lstLogProperties, Global.USERLOG_DEFAULT_NAME, "u");

        }
        catch (EngineExceptionI e)
        {
            Global.dLog.write(getSessionName(),
                Messages.getString("MainEngineI.3") + e.getMessage(), 0, 0, "ERROR"); //$NON-NLS-1$//$NON-NLS-2$
            Global.dLog.write(getSessionName(),
                Messages.getString("MainEngineI.4") + e.getStackTraceString(), 0, 0, "ERROR"); //$NON-NLS-1$//$NON-NLS-2$
            throw new EngineExceptionI(Messages.getString("MainEngineI.5"), e); //$NON-NLS-1$
        }
    }

    public EngineContextI getEngineContext()
    {

        return engineContext;
    }

    public void setEngineContext(EngineContextI engineContext)
    {
        this.engineContext = engineContext;
    }

    /**
     * Releases everything the session holds, but only when the status is none of 6, 2, 9 or -99.
     * execute sets 2 while actions run and initSession sets 9 while preparing, so a clear during
     * those phases is ignored without error. Afterwards isClear() is true and nearly every field
     * is null, so the instance cannot run again.
     */
    public void clear()
        throws Exception
    {

        if (getSessionStatus() != 6
            && getSessionStatus() != 2
            && getSessionStatus() != 9
            && getSessionStatus() != -99)
        {

            isClear = true;
            if (handlers != null)
                handlers.clear();
            handlers = null;
            // Removes the instance from its delivery's waiting queue first, so that the queue no
            // longer holds a session whose fields are about to be released.
            WaitMainEngine wait = MainEngineEnv.pileHandler.get(deliveryName);
            if (wait != null)
            {
                wait.remove(this);
            }
            toWait = null;
            lstActionsAltId.clear();
            lstActionsAltId = null;
            lstActionsId.clear();
            lstActionsId = null;
            lstLinks.clear();
            lstLinks = null;
            lstChildSessions.clear();
            lstChildSessions = null;
            startAction = null;
            lstActions.clear();
            lstActions = null;
            sessionId = null;
            setFileName(null);
            // Each connection manager is cleared individually before the map itself is emptied and
            // dropped.
            if (lstConnectionManager != null)
            {
                for (ConnectionManagerI conn : lstConnectionManager.values())
                {
                    conn.clear();
                }
                lstConnectionManager.clear();
                lstConnectionManager = null;
            }

            engineContext.clear();
            engineContext = null;

            lstLogProperties = null;

            if (uLog != null)
                uLog.clear();
            uLog = null;
            sde = null;
            errorSelector = null;
            warningSelector = null;
            sessionStatic = null;
            rdbmsSessionActivity = null;
            thread = null;
            threadManager = null;
        }

    }

    /**
     * Returns the id of the named action, or null when no action has that name: the
     * NullPointerException from the missing entry is caught and ignored.
     */
    public String getActionId(String actName)
    {
        String ret = null;
        try
        {
            ret = lstActions.get(actName).getActionId();
        }
        catch (Exception e)
        {

        }
        return ret;
    }

    public Map<String, IIdDataExchange> getLstIds(String altId)
    {
        return lstActionsAltId.get(altId);
    }

    /**
     * Records the child under the starting action's name, then reports it with its iteration to
     * the user log, so uLog must already exist.
     */
    public void addChildSession(String sessId, int iteration, IAction act)
        throws EngineExceptionI
    {
        synchronized (lstChildSessions)
        {
            lstChildSessions.put(sessId, act.getActionName());
        }

        uLog.addChildSession(act, iteration, sessId);
    }

    public boolean getAllowsScriptingErrors()
    {
        return sessionStatic.isAllowedScriptErrors();
    }

    public void setDebugMode(boolean dMode)
    {
        debugMode = dMode;
    }

    public boolean getDebugMode()
    {
        return debugMode;
    }

    /**
     * Synchronized on the instance, so two callers cannot start this session at the same time.
     * With _wait true, the monitor is released while doWait waits, which lets the synchronized
     * run() proceed.
     */
    public synchronized void runMainEngineSync(boolean isRestart, boolean _wait)
        throws EngineExceptionI
    {
        runMainEngine(isRestart, _wait);
    }

    /**
     * Unless forceStartSession is set, throws when the "execution" service is missing or not in
     * the Running state. The three-argument constructor, runMainEngine and the initSession
     * variants all call it.
     */
    private void isRunnable()
        throws EngineExceptionI
    {
        if (!forceStartSession)
        {
            Service service = ServiceManager.INSTANCE.getService("execution"); //$NON-NLS-1$
            if (service == null)
            {
                throw new EngineExceptionI(Messages.getString("MainEngineI.6") + "execution" + Messages.getString("MainEngineI.9")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            if (service.getState() != ServiceState.Running)
            {
                throw new EngineExceptionI(Messages.getString("MainEngineI.7") + "execution" + Messages.getString("MainEngineI.8") + ServiceState.Running); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }
    }

    /**
     * With a positive parallel cap outside command-line mode, the session joins its delivery's
     * WaitMainEngine and a ToWait decides when to start it. With _wait true, ToWait runs inline
     * and blocks the caller until admission; otherwise it runs on a new thread and the call
     * returns at once. Without a cap, or in command-line mode, runMainEngine2 starts the session
     * directly.
     */
    public void runMainEngine(boolean isRestart, boolean _wait)
        throws EngineExceptionI
    {
        this.isRunnable();

        boolean immediateRun = true;
        if (getNbMaxParallelSessions() > 0 && !Global.commandLine)
        {
            immediateRun = false;
            WaitMainEngine wait = MainEngineEnv.pileHandler.get(deliveryName);
            if (wait == null)
            {
                // The queue is created with this session's cap on first use; later sessions of the
                // same delivery name reuse it whatever cap they carry.
                wait = new WaitMainEngine(this.getNbMaxParallelSessions());
                MainEngineEnv.pileHandler.put(deliveryName, wait);
            }
            wait.add(this);
            toWait = null;
            Thread waitingThread = null;
            MainEngineI me = this;
            WaitMainEngine wait2 = wait;
            // Stored in toWait before it runs, so that waitForThread and stopWaiting can reach its
            // monitor while the session is queued.
            toWait = new ToWait(wait2, _wait, isRestart);
            if (_wait)
            {
                toWait.run();
            }
            else
            {
                waitingThread = new Thread(toWait);
                waitingThread.start();
            }
        }

        if (immediateRun)
        {
            runMainEngine2(isRestart, _wait);
        }
    }

    /**
     * Read from the session's static model, so an initSession variant must have run first.
     */
    public Integer getNbMaxParallelSessions()
    {
        return this.sessionStatic.getNbMaxParallelSessions();
    }

    /**
     * Opens the user log if needed and stamps the process id and begin date. It then either
     * restarts the log session or creates a new delivery and session in the log; if creation
     * fails, it sets status -1 and rethrows. Finally it marks the session running, starts the
     * activity heartbeat and launches a thread on run().
     */
    private void runMainEngine2(boolean isRestart, boolean _wait)
        throws EngineExceptionI
    {
        if (uLog == null)
        {
            uLog =
                (IUserLogManager) UserLogfactory.createInstance(this, getLogLevel() == -1);
            uLog.initLog(lstLogProperties, Global.USERLOG_DEFAULT_NAME, "u"); //$NON-NLS-1$
        }
        sde.setProcessId(this.sessionStatic.getProcId());
        setBeginDate(new Date());

        if (isRestart)
        {
            setSessionMsg(null);
            setEndDate(null);
            setLaunchMode("RESTART");
            setExecutionMode("MEMORY");
            sde.setEngineHost(Global.HTTP_HOST);
            sde.setEnginePort(Global.HTTP_PORT);
            // run() compares this iteration with getRetryNumber, so incrementing it on each
            // restart bounds the number of retries.
            setSessionIter(getSessionIter() + 1);
            setLaunchMode("RESTART");
            uLog.restartSession();
        }
        else
        {
            try
            {
                uLog.createDelivery();
                uLog.createSession();
            }
            catch (EngineExceptionI e)
            {
                setSessionMsg(Messages.getString("MainEngineI.10")); //$NON-NLS-1$ 
                setSessionStatus(-1);
                throw new EngineExceptionI(getSessionMsg(), e);
            }
        }

        // Set before the thread starts, so that doWait, entered just afterwards, does not return
        // at once.
        setIsRunning(true);
        startRdbmsSessionActivity();
        if (executor != null && !Global.commandLine)
        {
            // the pool bounds the running sessions; each runs in a thread of its own that ends with it
            executor.submit(() -> {
                // The lambda returns null, which makes it a Callable, so join's
                // InterruptedException may propagate into the future. The thread field is not set
                // here but by run() itself once the pooled thread starts it.
                Thread sessionThread = new Thread(this);
                sessionThread.setName(engineContext.getThreadName());
                sessionThread.start();
                sessionThread.join();
                return null;
            });
        }
        else
        {
            // Bare-thread path, used in command-line mode or when no pool is set. The field is set
            // here and again by run().
            thread = new Thread(this);
            thread.setName(engineContext.getThreadName());
            thread.start();
        }
        // With _wait, the caller blocks until run() sets isRunning to false and notifies.
        if (_wait)
            doWait();
    }

    /**
     * Loops instead of waiting once, so that a spurious wakeup or a NotifyThreadMainEngine call
     * made while the session still runs leads back to waiting. An interrupt ends the wait early
     * and restores the thread's interrupt flag.
     */
    private synchronized void doWait()
    {
        try
        {
            while (isRunning)
                wait();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            getMemoryLogger().warn("Interrupted!", e); //$NON-NLS-1$
        }
    }

    public Thread getThread()
    {
        return this.thread;
    }

    /**
     * Waits until the delivery's queue admits this session, then starts it. run() and the helper
     * methods synchronize on the ToWait instance, so _notify from stopWaiting wakes the polling
     * loop before its ten-second timeout.
     */
    class ToWait
        implements
            Runnable
    {

        WaitMainEngine wait2;

        boolean wait = false;

        private boolean restart;

        public ToWait(WaitMainEngine wait2, boolean wait, boolean restart)
        {
            this.wait2 = wait2;
            this.wait = wait;
            this.restart = restart;
        }

        @Override
        public synchronized void run()
        {

            try
            {
                // Admission is rechecked after every wake. The ten-second timeout means admission
                // is noticed within that time even when nobody calls notify.
                while (!wait2.isRunning(MainEngineI.this))
                {
                    try
                    {
                        wait(10000);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        getMemoryLogger().warn("Interrupted!", e); //$NON-NLS-1$
                    }
                }
                // Here wait is the field holding the caller's _wait flag, not the Object method,
                // so runMainEngine2 still blocks in doWait when the original caller asked to wait.
                runMainEngine2(restart, wait);
            }
            catch (EngineExceptionI e)
            {
                logger.warn("Error while running session", e);
            }
        }

        public synchronized void _notify()
        {
            notifyAll();
        }

        /**
         * Lets outside code block on ToWait's monitor; waitForThread uses the timed variant.
         */
        public synchronized void _wait()
            throws InterruptedException
        {
            wait();
        }

        public synchronized void _wait(int timeout)
            throws InterruptedException
        {
            wait(timeout);
        }

    }

    /**
     * Polls every 100 ms until run() has recorded its thread. It waits on the ToWait monitor when
     * the session is queued, so stopWaiting can wake it early, and sleeps otherwise. If the
     * session never starts, this method never returns.
     */
    public void waitForThread()
        throws InterruptedException
    {

        while (thread == null)
        {
            if (toWait != null)
                toWait._wait(100);
            else
                Thread.sleep(100);
        }
    }

    public boolean getIsRunning()
    {
        return isRunning;
    }

    public void setIsRunning(boolean b)
    {
        isRunning = b;
    }

    public void setProgressivesConnections(boolean b)
    {
        progressivesConnections = b;
    }

    public int getSessionStatus()
    {
        return sde.getStatus();
    }

    public String getSessionID()
    {
        return sde.getId();
    }

    public String getProcessID()
    {
        return sde.getProcessId();
    }

    public String getDeliveryName()
    {
        return sde.getDeliveryName();
    }

    /**
     * Loads the model through deserializeXML and throws, naming the configuration, when the model
     * is flagged as externalized. Otherwise it publishes the core variables without reporting
     * them. The result stays 0; failures surface only as EngineExceptionI.
     */
    int prepareSession()
        throws EngineExceptionI
    {
        int ret = 0;
        getMemoryLogger().info(getSessionID() + Messages.getString("MainEngineI.11")); //$NON-NLS-1$

        Global.dLog.write(getSessionName(),
            "MainEngine->run", Messages.getString("MainEngineI.12"), 0, 0, "INFO"); //$NON-NLS-2$
        Global.dLog.write(getSessionName(),
            "MainEngine->run", "Session ID=" + getSessionID(), 0, 0, "INFO"); //$NON-NLS-2$
        deserializeXML();

        if (getSessionStatic().isExternalized())
        {
            throw new EngineExceptionI(Messages.getString("MainEngineI.13") //$NON-NLS-1$
                + getSessionStatic().getConfiguration());
        }

        Global.dLog.write(getSessionName(),
            "MainEngine->run", "Deserialize XML - OK", 0, 0, "DEBUG"); //$NON-NLS-2$
        initCoreVariable(false);
        getMemoryLogger().info(getSessionID() + Messages.getString("MainEngineI.14")); //$NON-NLS-1$
        return ret;
    }

    private Logger getMemoryLogger()
    {
        return LogManager.getLogger("com.zenriza.engine.memory");
    }

    /**
     * Takes the normal path unless bReportMode is set. In report mode the model is prepared
     * without marking the session running, and the status goes from 11 to 12. bReportMode is
     * unboxed, so it must not be null.
     */
    public int initSession(IMemoryDelivery idp, String sID, Boolean bReportMode)
        throws EngineExceptionI
    {
        delivery = idp;
        this.isRunnable();

        int ret = 0;
        getMemoryLogger().info(sID + Messages.getString("MainEngineI.15")); //$NON-NLS-1$

        if (!bReportMode)
            ret = initSession(sID);
        else
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->initSession", Messages.getString("MainEngineI.16"), 0, 0, "DEBUG"); //$NON-NLS-2$
            setIsRunning(false);
            setSessionStatus(11);
            setSessionID(sID);
            ret = prepareSession();
            initSessionName();

            if (ret == 0)
                setSessionStatus(12);
            else
            {
                setSessionMsg(Messages.getString("MainEngineI.17")); //$NON-NLS-1$
                setSessionStatus(-11);
            }
        }
        getMemoryLogger().info(sID + Messages.getString("MainEngineI.18")); //$NON-NLS-1$
        return ret;
    }

    /**
     * Picks the session name in three steps, each applied only while the name is still null. An
     * empty name counts as none. Next comes the file name without its ".deliv" suffix, so
     * "/data/orders.deliv" gives "orders". Last comes the process name from the static model.
     */
    private void initSessionName()
        throws EngineExceptionI
    {
        if (this.getSessionName() != null)
        {
            if (this.getSessionName().isEmpty())
                setSessionName(null);
        }

        if (this.getSessionName() == null)
        {
            if (getFileName() != null && !getFileName().isEmpty())
            {
                String tmp = new File(this.getFileName()).getName();
                tmp = tmp.substring(0, tmp.lastIndexOf(".deliv"));
                setSessionName(tmp);
            }
        }

        if (this.sessionStatic != null)
        {
            if (this.getSessionName() == null)
                setSessionName(sessionStatic.getProcName());
        }
    }

    /**
     * Uses an in-memory delivery under the given name; that name also keys the parallel-session
     * queue in runMainEngine.
     */
    public int initSession(IMemoryDelivery memoryDelivery, String deliveryName, String sID)
        throws EngineExceptionI
    {
        this.delivery = memoryDelivery;
        this.deliveryName = deliveryName;

        return initSession(sID);
    }

    /**
     * Throws EngineExceptionI when the file does not exist. Otherwise the delivery name is the
     * file name cut at its last dot, so "orders.deliv" gives "orders". The file is parsed into a
     * MemoryDelivery with the configuration chosen through useDeliveryConfiguration, which must
     * therefore be set before this call.
     */
    public int initSession(String fName, String sID)
        throws EngineExceptionI
    {
        setFileName(fName);
        File f = new File(fName);
        if (!f.exists())
        {
            throw new EngineExceptionI(Messages.getString("MainEngineI.19") + getFileName() + Messages.getString("MainEngineI.20")); //$NON-NLS-1$
        }
        this.deliveryName = f.getName().substring(0, f.getName().lastIndexOf("."));
        FileInputStream fis;
        try
        {
            fis = new FileInputStream(f);
            delivery = new MemoryDelivery(fis, deliveryName, this.useDeliveryConfiguration);
            fis.close();
        }
        catch (FileNotFoundException e)
        {
            throw new EngineExceptionI(e);
        }
        catch (IOException e)
        {
            throw new EngineExceptionI(e);
        }

        return initSession(sID);
    }

    /**
     * Shared preparation. It marks the session running with status 9 and records the id and a
     * begin date, which also publishes the timestamp variables. It then prepares the model, names
     * the session, and ends on status 10, or on -9 with a message when prepareSession returns
     * nonzero. isRunning stays true until run() or setIsRunning clears it.
     */
    private int initSession(String sID)
        throws EngineExceptionI
    {

        this.isRunnable();

        int ret = 0;
        Global.dLog.write(getSessionName(),
            "MainEngine->initSession", Messages.getString("MainEngineI.21"), 0, 0, "DEBUG"); //$NON-NLS-2$

        setIsRunning(true);
        setSessionStatus(9);
        setSessionID(sID);
        setBeginDate(new Date());
        ret = prepareSession();
        initSessionName();

        if (ret == 0)
            setSessionStatus(10);
        else
        {
            setSessionMsg(Messages.getString("MainEngineI.22")); //$NON-NLS-1$
            setSessionStatus(-9);
        }

        return ret;
    }

    /**
     * Returns -1 when there is no start action, and -2 when its state is none of 2, 4 or -3.
     * Otherwise it kills the ThreadManager and returns 0. When waitMode is true, it first joins
     * the session thread in one-second steps until the start action reports that it has ended.
     */
    public int stopSession(Boolean waitMode)
        throws InterruptedException
    {

        int ret = 0;

        if (startAction != null)
        {

            if (!(startAction.getActionState() == 2
                || startAction.getActionState() == 4 || startAction.getActionState() == -3))
            {

                ret = -2;
            }
            else
            {

                Global.dLog.write(getSessionName(),
                    "MainEngineI=>stopSession : ", getSessionID(), 1, 0, "DEBUG"); //$NON-NLS-2$

                threadManager.kill();

                while (!startAction.isEnded() && waitMode)
                {
                    thread.join(1000);
                }
            }
        }
        else
            ret = -1;

        return ret;
    }

    /**
     * Closes the log session, then its connection. An EngineExceptionI from either call is only
     * logged, and a failure in closeSession skips closeConnection.
     */
    public void closeLogSession()
    {
        try
        {
            uLog.closeSession();
            uLog.closeConnection();
        }
        catch (EngineExceptionI e)
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->execute", "uLog.closeSession - EngineExceptionI : " + e.getMessage(), 0, 1, "DEBUG"); //$NON-NLS-2$
            getMemoryLogger().warn("An exception occured : ", e); //$NON-NLS-1$
        }
    }

    /**
     * Name of the root action; it requires deserializeXML to have set startAction.
     */
    public String getMainEngineName()
    {
        return startAction.getActionName();
    }

    /**
     * Returns the current time on each call; nothing is stored.
     */
    public Date getMainEngineDate()
    {
        return new Date();
    }

    /**
     * Opens the file and delegates to the stream overload, whose finally block closes the stream.
     * A missing file becomes an EngineExceptionI.
     */
    String getSessionNameInXML(String fileName)
        throws EngineExceptionI
    {

        Global.dLog.write(getSessionName(),
            "MainEngine->getSessionNameInXML", Messages.getString("MainEngineI.24") + fileName, 0, 1, "DEBUG"); //$NON-NLS-2$

        try
        {
            String processName = ""; //$NON-NLS-1$
            processName = getSessionNameInXML(new FileInputStream(fileName));
            return processName;
        }
        catch (FileNotFoundException e)
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->getSessionNameInXML", Messages.getString("MainEngineI.25") + e.getMessage(), 2, 2, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
            throw new EngineExceptionI(Messages.getString("MainEngineI.26"), e); //$NON-NLS-1$
        }
        catch (EngineExceptionI e)
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->getSessionNameInXML", Messages.getString("MainEngineI.27"), 0, 0, "ERROR"); //$NON-NLS-2$
            throw new EngineExceptionI(Messages.getString("MainEngineI.28"), e); //$NON-NLS-1$
        }
    }

    String getSessionNameInXML(InputStream io)
        throws EngineExceptionI
    {
        Global.dLog.write(getSessionName(),
            "MainEngine->getSessionNameInXML", " : (InputStream) : Begin", 0, 1, "DEBUG"); //$NON-NLS-2$

        DocumentBuilderFactory docBuilderFactory;
        DocumentBuilder docBuilder;
        Document doc;

        try
        {

            docBuilderFactory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are switched off before parsing, so entity
            // references in the delivery are not resolved from outside sources.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$

            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse(io);

            synchronized (doc)
            {
                return getSessionNameInXML(doc);
            }
        }
        catch (SAXParseException e)
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->getSessionNameInXML", "SAXParseException : " + e.getMessage(), 0, 0, "ERROR"); //$NON-NLS-2$
            throw new EngineExceptionI(Messages.getString("MainEngineI.29"), e); //$NON-NLS-1$
        }
        catch (ParserConfigurationException e)
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->getSessionNameInXML", Messages.getString("MainEngineI.30") + e.getMessage(), 0, 0, "ERROR"); //$NON-NLS-2$
            throw new EngineExceptionI(Messages.getString("MainEngineI.31"), e); //$NON-NLS-1$
        }
        catch (SAXException e)
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->getSessionNameInXML", Messages.getString("MainEngineI.32") + e.getMessage(), 0, 0, "ERROR"); //$NON-NLS-2$ //$NON-NLS-3$
            throw new EngineExceptionI(Messages.getString("MainEngineI.33"), e); //$NON-NLS-1$
        }
        catch (IOException e)
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->getSessionNameInXML", Messages.getString("MainEngineI.34") + e.getMessage(), 0, 0, "ERROR"); //$NON-NLS-2$ //$NON-NLS-3$
            throw new EngineExceptionI(Messages.getString("MainEngineI.35"), e); //$NON-NLS-1$
        }
        catch (EngineExceptionI e)
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->getSessionNameInXML", Messages.getString("MainEngineI.36"), 0, 0, "ERROR"); //$NON-NLS-2$
            throw new EngineExceptionI(Messages.getString("MainEngineI.37"), e); //$NON-NLS-1$
        }
        finally
        {
            // The stream is closed whatever the outcome, so callers must not reuse it after this
            // call.
            try
            {
                io.close();
            }
            catch (IOException e)
            {
                logger.warn("An exception occured", e); //$NON-NLS-1$
            }
        }

    }

    /**
     * Scans the direct children of the document's first node for "process" elements. It returns
     * the actionName of the first one whose isBeginProcess is "true", else the last process seen,
     * else "". Example: A(false), B(true), C(false) gives "B", and A(false), C(false) gives "C". A
     * process lacking either attribute raises a NullPointerException, which is wrapped as
     * EngineExceptionI.
     */
    String getSessionNameInXML(Document doc)
        throws EngineExceptionI
    {
        Global.dLog.write(getSessionName(),
            "MainEngine->getSessionNameInXML", Messages.getString("MainEngineI.38"), 0, 1, "DEBUG"); //$NON-NLS-2$

        try
        {
            String processName = ""; //$NON-NLS-1$
            doc.getDocumentElement().normalize();
            Node root = doc.getFirstChild();
            NodeList nlProcesses = root.getChildNodes();
            Global.dLog.write(getSessionName(),
                "MainEngine->deserializeXML", Messages.getString("MainEngineI.39") + nlProcesses.getLength(), 1, 2, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
            for (int i = 0; i < nlProcesses.getLength(); i++)
            {
                Node nodeProcess = nlProcesses.item(i);
                if (nodeProcess.getNodeName().equals("process")) //$NON-NLS-1$
                {
                    NamedNodeMap procAtts = nodeProcess.getAttributes();
                    processName = procAtts.getNamedItem("actionName").getNodeValue(); //$NON-NLS-1$

                    if (procAtts.getNamedItem("isBeginProcess").getNodeValue().equals("true")) //$NON-NLS-1$ //$NON-NLS-2$
                        return processName;
                }
            }

            return processName;
        }
        catch (Exception e)
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->getSessionNameInXML", Messages.getString("MainEngineI.40"), 0, 0, "ERROR"); //$NON-NLS-2$
            throw new EngineExceptionI(Messages.getString("MainEngineI.41"), e); //$NON-NLS-1$
        }

    }

    public IMemoryDelivery getMemoryDelivery()
    {
        return this.delivery;
    }

    /**
     * Builds the runtime model from the delivery: connection managers first, then action
     * instances, then links. Two passes over the default actions are needed, because a link needs
     * the Action of its target, which may be defined after its process. Building every action
     * first ensures that actionStaticToAction holds every target. Any exception is wrapped as
     * EngineExceptionI.
     */
    void deserializeXML()
        throws EngineExceptionI
    {

        try
        {

            getMemoryLogger().info(Messages.getString("MainEngineI.43") + getSessionName() + Messages.getString("MainEngineI.42")); //$NON-NLS-1$

            sessionStatic = delivery.getSessionStatic();
            setConfiguration(sessionStatic.getConfiguration());
            sde.setDeliveryId(sessionStatic.getDlvId());
            sde.setDeliveryName(sessionStatic.getDeliveryName());

            for (ConnectionStore conn : sessionStatic.getConnection())
            {
                ConnectionManagerI aConn = new ConnectionManagerI(engineContext, conn.name, conn.type);

                for (String key : conn.getProperties().keySet())
                {
                    aConn.addConnectionParameter(key, conn.getProperties().get(key));
                }
                for (String transacton : conn.getTransactions())
                {
                    aConn.addTransaction(transacton);
                }
                this.lstConnectionManager.put(conn.name, aConn);

            }
            for (ActionStatic action : sessionStatic.getDefaultActions())
            {
                // initDynamic builds the runtime Action bound to this engine. The second loop then
                // expects each process to be found in lstActions under its name.
                actionStaticToAction.put(action, action.initDynamic(this));
            }

            for (final ActionStatic action : sessionStatic.getDefaultActions())
            {
                if (action instanceof ActionStaticProcess)
                {
                    ActionProcess process = ((ActionProcess) lstActions.get(action.getActionName()));
                    for (LinkStatic ls : ((ActionStaticProcess) action).getLinkStores())
                    {
                        ActionGraphLinkI agl = new ActionGraphLinkI(ls, this);
                        lstLinks.put(ls.getId(), agl);
                        // Each target's name is added to the process. computeBeginNodes runs only
                        // after all of that process's links are in.
                        process.addActionLinkName(actionStaticToAction.get(ls.getTarget()).getActionName());
                    }
                    process.computeBeginNodes();
                }
            }
            this.lstActionsAltId.putAll(sessionStatic.getAltIds());

            // Looked up by name in lstActions. If the name is absent, startAction stays null, and
            // initCoreVariable fails later when it reads the start action.
            startAction = lstActions.get(sessionStatic.getStartAction().getActionName());

            getMemoryLogger().info(Messages.getString("MainEngineI.44") + getSessionName() + Messages.getString("MainEngineI.45")); //$NON-NLS-1$

        }
        catch (Exception e1)
        {
            getMemoryLogger().error(Messages.getString("MainEngineI.46") + getSessionName() + Messages.getString("MainEngineI.47"), e1); //$NON-NLS-1$ //$NON-NLS-2$

            throw new EngineExceptionI(e1);
        }
        Global.dLog.write(getSessionName(),
            "MainEngine->deserializeXML", Messages.getString("MainEngineI.48"), 0, 1, "DEBUG"); //$NON-NLS-2$
    }

    /**
     * Wakes threads blocked in doWait; each one rechecks isRunning and goes back to waiting unless
     * it is false.
     */
    public synchronized void NotifyThreadMainEngine()
    {
        notifyAll();
    }

    /**
     * Passes true to each manager unless engineState is -1 or -2. execute passes its ret, so ret 1
     * gives true and ret -1 gives false. After clear() the map is null and the method returns
     * quietly.
     */
    void closeAllConnections(EngineContextI ctx, int engineState)
        throws EngineExceptionI
    {

        // Close all connection managers
        Global.dLog.write(getSessionName(),
            "MainEngine->closeConnections", Messages.getString("MainEngineI.49"), 0, 0, "INFO"); //$NON-NLS-2$
        if (lstConnectionManager == null)
            return;
        Iterator it = lstConnectionManager.values().iterator();
        while (it.hasNext())
        {
            ConnectionManagerI aConn = (ConnectionManagerI) it.next();
            aConn.closeAllConnections(
                (engineState != -1) && (engineState != -2) ? true : false);

        }

    }

    /**
     * Registers only new names: an existing manager under connName is kept, and the call still
     * returns 0. Runtime failures are wrapped as EngineExceptionI.
     */
    public int addConnectionManager(String connName, ConnectionManagerI conn)
        throws EngineExceptionI
    {

        int ret = 0;
        try
        {

            if (!existsConnectionManager(connName))
            {
                synchronized (lstConnectionManager)
                {
                    lstConnectionManager.put(connName, conn);
                }
            }
            return ret;
        }
        catch (Exception e)
        {
            throw new EngineExceptionI(e);
        }
    }

    /**
     * Removes the manager registered under the name, without closing it. An unknown name is
     * ignored, and the result is always 0.
     */
    public int removeConnectionManager(String connName)
        throws EngineExceptionI
    {

        int ret = 0;
        try
        {

            if (existsConnectionManager(connName))
            {
                synchronized (lstConnectionManager)
                {
                    lstConnectionManager.remove(connName);
                }
            }
            return ret;
        }
        catch (Exception e)
        {
            throw new EngineExceptionI(e);
        }

    }

    /**
     * True when a manager is registered under connName. A null name makes the ConcurrentHashMap
     * throw NullPointerException, which is reported as an EngineExceptionI.
     */
    public Boolean existsConnectionManager(String connName)
        throws EngineExceptionI
    {

        Boolean ret = new Boolean(false);
        try
        {
            synchronized (lstConnectionManager)
            {
                ret = new Boolean(lstConnectionManager.containsKey(connName));
            }
            return ret;
        }
        catch (NullPointerException e)
        {
            throw new EngineExceptionI(Messages.getString("MainEngineI.50"), e); //$NON-NLS-1$
        }
        catch (ClassCastException e)
        {
            throw new EngineExceptionI(Messages.getString("MainEngineI.51"), e); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            throw new EngineExceptionI(Messages.getString("MainEngineI.52"), e); //$NON-NLS-1$
        }

    }

    /**
     * Returns the registered manager, or null when there is none.
     */
    public ConnectionManagerI getConnectionManager(String connName)
        throws EngineExceptionI
    {

        ConnectionManagerI superConn = null;

        try
        {
            synchronized (lstConnectionManager)
            {
                superConn = (ConnectionManagerI) lstConnectionManager.get(connName);
            }
            return superConn;
        }
        catch (Exception e)
        {
            throw new EngineExceptionI(e);
        }
    }

    /**
     * A null variable is ignored. When no action is given, one is found from the variable's action
     * name through getActionId and lstActionsId. If those lookups fail, the variable is reported
     * without an action. Each reported variable takes the next incrNumVar number, and log errors
     * go to the debug log.
     */
    public void reportVariable(Variable var, Action action)
    {
        if (var != null)
        {
            try
            {
                Variable _var = var;

                Action act = (Action) action;
                if (act == null && var.getActionName() != null && !var.getActionName().isEmpty())
                {
                    String id = getActionId(var.getActionName());
                    if (id != null)
                        act = lstActionsId.get(id);
                }
                uLog.reportProperty(act, _var, incrNumVar());
            }
            catch (EngineExceptionI e2)
            {
                Global.dLog.write(getSessionName(),
                    "MainEngineI=>reportVariable", action != null ? action.getActionName() : Messages.getString("MainEngineI.53") + e2.getMessage(), 0, action != null ? action.getActionStatic()
                        .getActionLevel() : -7777, "ERROR"); //$NON-NLS-2$
            }
        }
    }

    /**
     * Publishes the core session variables. The report flag reaches only the two temporary-folder
     * variables; the others use the context's shorter overload. prepareSession calls it with false
     * and execute with true, and both startAction and sessionStatic must be set.
     */
    void initCoreVariable(boolean report)
    {

        File f = new File(Global.TEMPORARY_FOLDER);
        engineContext.addSessionVariable(VariableType.CORE_TEMPORARY_FOLDER, f.getAbsolutePath(), report, false);

        // Backslashes become forward slashes, so "C:\tmp\engine" is published as "C:/tmp/engine".
        String str = f.getAbsolutePath().replaceAll("\\\\", "/");
        engineContext.addSessionVariable(VariableType.CORE_JAVA_TEMPORARY_FOLDER, str, report, false);

        engineContext.addSessionVariable(VariableType.CORE_ROOT, startAction.getActionName());

        engineContext.addSessionVariable(VariableType.CORE_ROOT_ID, startAction.getActionId());

        engineContext.addSessionVariable(VariableType.CORE_ENGINE_HOST, Global.HTTP_HOST);

        engineContext.addSessionVariable(VariableType.CORE_ENGINE_PORT, String.valueOf(Global.HTTP_PORT));

        engineContext.addSessionVariable(VariableType.CORE_SESSION_NAME, this.getSessionName());

        engineContext.addSessionVariable(VariableType.CORE_SESSION_ID, this.getSessionID());

        engineContext.addSessionVariable(VariableType.CORE_DELIVERY_ID, this.sessionStatic.getDlvId());

        // The timestamp variable is published only when the session id decodes as a UUID32.
        Long ts = getTimestamp();
        if (ts != null)
            engineContext.addSessionVariable(VariableType.CORE_SESSION_TIMESTAMP, Long.toString(ts));

        engineContext.addSessionVariable(VariableType.CORE_SESSION_CONFIGURATION, this.getSessionConf());

    }

    /**
     * Extracts the time stamp from the session ID
     * 
     * @return the time stamp of the session ID, or null if it cannot be decoded
     */
    private Long getTimestamp()
    {
        final String id = sde.getId();
        // Extract time from the session ID
        if (id != null)
        {
            final UUID32 uuid = UUID32.decode(id);
            if (uuid != null)
                return uuid.getTimeStamp();
        }

        return null;
    }

    void execute()
    {

        if (this.getSessionID() == null)
            this.setSessionID(getSessionID());

        String name = getSessionName() + " (" + getSessionID() + ")";
        Global.getConsoleLogger().info(name + Messages.getString("MainEngineI.54") + getSessionName()); //$NON-NLS-1$ 
        Global.getConsoleLogger().info(name + Messages.getString("MainEngineI.55") + getDeliveryName()); //$NON-NLS-1$ 
        Global.getConsoleLogger().info(name + Messages.getString("MainEngineI.56") + getProcessID()); //$NON-NLS-1$ 
        Global.getConsoleLogger().info(name + Messages.getString("MainEngineI.57")); //$NON-NLS-1$ 

        int ret = 0;
        // Iterates over a copy, so a handler that calls addHandler does not disturb this loop.
        List<EngineHandler> list = new ArrayList<>(handlers);
        for (EngineHandler _handler : list)
        {
            _handler.beforeStarting(this);
        }
        list.clear();
        list = null;
        // Set after the beforeStarting handlers, so they still see the status left by initSession.
        // From here on, clear() refuses to run.
        setSessionStatus(2);
        /*
         * Initialisation des variables core
         */
        initCoreVariable(true);

        Global.dLog.write(getSessionName(),
            "MainEngine->execute", Messages.getString("MainEngineI.58"), 0, 0, "DEBUG"); //$NON-NLS-2$

        Global.dLog.write(getSessionName(),
            "MainEngine->execute", Messages.getString("MainEngineI.59"), 0, 0, "DEBUG"); //$NON-NLS-2$
        // The context is dumped once before the run and again after the end date is set, so the
        // two dumps can be compared.
        writeContextToDebuglog();
        startAction.setBeginDate(getBeginDate());
        // A new ThreadManager per execution; stopSession calls kill on it.
        threadManager = new ThreadManager(this, startAction);
        threadManager.start();

        // ret is read from the start action's state right after start() returns. State 3 becomes 1
        // both in ret and in the action, -1 gets a session message, and other values pass through
        // unchanged.
        ret = startAction.getActionState();

        if (ret == -1)
        {
            setSessionMsg(Messages.getString("MainEngineI.60")); //$NON-NLS-1$
        }
        else if (ret == 3)
        {
            ret = 1;
            startAction.setActionState(1);
        }

        // The failing action's id is read before resetAllActions resets every action. The cast
        // requires the start action to be an ActionProcess.
        String actionErrorId = null;
        if (startAction != null && ((ActionProcess) startAction).getCauseErrorAction() != null)
        {
            actionErrorId = ((ActionProcess) startAction).getCauseErrorAction().getActionId();
        }
        resetAllActions();
        try
        {
            // A failure to close connections forces ret to -1 and publishes the code and message
            // immediately. The later publishVariable then carries that -1 as well.
            closeAllConnections(engineContext, ret);
        }
        catch (EngineExceptionI e)
        {
            ret = -1;
            Global.dLog.write(getSessionName(),
                "MainEngine->execute", Messages.getString("MainEngineI.61") + e.getMessage(), 0, 1, "ERROR"); //$NON-NLS-2$
            startAction.getActionContext().getPublisher()
                .publishImmediateVariable(VariableType.CORE_RET_CODE, String.valueOf(ret));
            startAction.getActionContext().getPublisher()
                .publishImmediateVariable(VariableType.CORE_RET_MESS, Messages.getString("MainEngineI.62") + e.getMessage()); //$NON-NLS-1$
        }

        if (ret == 1)
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->execute", Messages.getString("MainEngineI.63"), 0, 1, "DEBUG"); //$NON-NLS-2$
        }
        else
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->execute", Messages.getString("MainEngineI.64"), 0, 1, "DEBUG"); //$NON-NLS-2$
        }
        startAction.getActionContext().getPublisher()
            .publishVariable(VariableType.CORE_RET_CODE, String.valueOf(ret));

        try
        {
            startAction.CopyContextToULog();

            // Reports the local variables left at the end of the session. It skips null,
            // real-time-reported and core variables and turns a null value into "". Variables are
            // attributed to the start action only when it is a process; otherwise reportVariable
            // works out the action from the variable's name.
            engineContext.scanLocalVariable(new VariableContainer.Scaner()
            {

                @Override
                public void scan(Variable var)
                    throws EngineExceptionI
                {
                    if (var == null || var.isRealTimeReport() || var.isCore())
                    {
                        return;
                    }

                    if (var.getValue() == null)
                    {
                        var.setValueOnly("");
                    }

                    Action action = null;
                    if (startAction.isProcess())
                    {
                        action = startAction;
                    }

                    reportVariable(var, action);

                }
            });

        }
        catch (EngineExceptionI e)
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->execute", Messages.getString("MainEngineI.65") + e.getMessage(), 0, 1, "ERROR"); //$NON-NLS-2$
            ret = -1;
            startAction.getActionContext().getPublisher()
                .publishImmediateVariable(VariableType.CORE_RET_CODE, String.valueOf(ret));
            startAction.getActionContext().getPublisher()
                .publishImmediateVariable(VariableType.CORE_RET_MESS,
                    Messages.getString("MainEngineI.66") + e.getMessage()); //$NON-NLS-1$ 
        }

        try
        {

            // A failure here is logged at DEBUG and republishes the code with a message, but it
            // does not change ret or the final status.
            uLog.finalizeAction(startAction, incrNumAction());

        }
        catch (EngineExceptionI e)
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->execute", Messages.getString("MainEngineI.67") + e.getMessage(), 0, 1, "DEBUG"); //$NON-NLS-2$
            startAction.getActionContext().getPublisher()
                .publishImmediateVariable(VariableType.CORE_RET_CODE, String.valueOf(ret));
            startAction.getActionContext().getPublisher()
                .publishImmediateVariable(VariableType.CORE_RET_MESS, Messages.getString("MainEngineI.68") + e.getMessage()); //$NON-NLS-1$ 
        }

        // The failing action's id is recorded both in the exchange object and as the session
        // variable CORE_SESSION_FAILURE_CAUSE_ACTION_ID.
        if (actionErrorId != null)
        {
            sde.setFailureCauseActionId(actionErrorId);
            if (actionErrorId != null)
            {
                engineContext.addVariable("CORE_SESSION_FAILURE_CAUSE_ACTION_ID", null, actionErrorId, "String", true, false);
            }
        }

        // setEndDate also publishes CORE_DURATION, and a non-null end date ends the
        // RdbmsSessionActivity loop.
        this.setEndDate(new Date());

        writeContextToDebuglog();

        // The final status equals ret; run() reads it through the status field to decide on a
        // retry.
        setSessionStatus(ret);
        for (EngineHandler _handler : handlers)
        {
            _handler.beforeStoping(this);
        }
        // Cleared after beforeStoping, so handlers do not fire again on a retried run unless they
        // are added again.
        handlers.clear();
        /*
         * On ferme le Userlog quoi qu'il arrive
         */
        try
        {

            // The heartbeat is stopped before the log session closes, so no activity update
            // follows the close. The repeat call in run() then does nothing.
            stopRdbmsSessionActivity();
            uLog.closeSession();
        }
        catch (EngineExceptionI e)
        {
            Global.dLog.write(getSessionName(),
                "MainEngine->execute", Messages.getString("MainEngineI.69") + e.getMessage(), 0, 1, "DEBUG"); //$NON-NLS-2$

            logger.warn("unexpected", e);
        }

        if (this.getSessionID() == null)
            this.setSessionID(getSessionID());

        String tmp = ""; //$NON-NLS-1$
        // Only statuses -1, -2 and 1 get a summary line; any other status prints an empty line.
        switch (getSessionStatus())
        {
            case -1:
                tmp = name + Messages.getString("MainEngineI.71"); //$NON-NLS-1$ 
                break;
            case -2:
                tmp = name + Messages.getString("MainEngineI.72"); //$NON-NLS-1$ 
                break;
            case 1:
                tmp = name + Messages.getString("MainEngineI.70"); //$NON-NLS-1$
                break;
        }

        Global.getConsoleLogger().info(tmp);
    }

    /**
     * Resets every action. For an action bound to a source, the bind stored in its context under
     * the action's name is reset as well.
     */
    private void resetAllActions()
    {

        for (IAction action : lstActions.values())
        {
            action.reset();
            if (action.getActionStatic().isSrcBindedAction())
            {
                ActionBindI abind = (ActionBindI) action.getActionContext().getSrcBind(action.getActionName());
                abind.reset();
            }
        }
    }

    public Map<String, Variable> getLstRootSessionVariables()
    {
        // Copies of the root container's local variables.
        Map<String, Variable> tm2 = engineContext.getRootContainer().getAllCopiedLocalVariables(null);
        return tm2;
    }

    public Map<String, Variable> getLstSessionWarnings()
    {
        Map<String, Variable> tm2 = engineContext.getRootContainer().findAllVariable(warningSelector);
        return tm2;
    }

    /**
     * A selector returns the key under which a variable is kept, or null to exclude it. This one
     * keeps CORE_WARNING of any known action, and CORE_RET_MESS of actions redirected on KO or
     * whose errors are tolerated, keyed by action id. Together with errorSelector, each
     * CORE_RET_MESS of a known action lands in exactly one of the two lists.
     */
    VariableContainer.Selector warningSelector = new VariableContainer.Selector()
    {
        @Override
        public String selectReturnKey(Variable variable)
        {
            if (variable.getActionName() != null)
            {
                Action act = lstActions.get(variable.getActionName());
                if (act != null)
                {
                    if (variable.getShortName().equals(VariableType.CORE_WARNING.getName()))
                    {
                        return act.getActionId();
                    }
                    else if (variable.getShortName().equals(VariableType.CORE_RET_MESS.getName())
                        && (act.getIsRedirectedKO() || act.getActionStatic().getToleratedError()))
                    {
                        return act.getActionId();
                    }
                }
            }
            return null;
        }
    };

    /**
     * Keeps CORE_RET_MESS only for known actions that are neither redirected on KO nor tolerating
     * errors, keyed by action id.
     */
    VariableContainer.Selector errorSelector = new VariableContainer.Selector()
    {
        @Override
        public String selectReturnKey(Variable variable)
        {

            if (variable.getActionName() != null)
            {
                Action act = lstActions.get(variable.getActionName());
                if (act != null && variable.getShortName().equals(VariableType.CORE_RET_MESS.getName())
                    && !act.getIsRedirectedKO() && !act.getActionStatic().getToleratedError())
                {
                    return act.getActionId();
                }
            }
            return null;
        }
    };

    /**
     * Mirror of the exchange status, kept by setSessionStatus and read by run() after execute for
     * the retry check.
     */
    private int status;

    public Map<String, Variable> getLstSessionErrors()
    {
        Map<String, Variable> tm2 = engineContext.getRootContainer().findAllVariable(errorSelector);
        return tm2;
    }

    /**
     * The start prefix is resolved from startingPath relative to callingAction, falling back to
     * callingAction on null or error. Variables whose full name starts with the prefix and ends
     * with variableName are kept, keyed by their owning action's name; onlyOnActionInError keeps
     * only actions for which isOnError is true.
     */
    public Map<String, Variable> getLstSessionVariablesByName(String callingAction, String variableName,
        String startingPath, boolean onlyOnActionInError)
    {

        String startMotif = null;
        try
        {
            startMotif = engineContext.resolveVariableName(startingPath, callingAction);
            if (startMotif == null)
            {
                startMotif = callingAction;
            }
        }
        catch (Exception e)
        {
            startMotif = callingAction;
        }

        final String _startMotif = startMotif;
        final String _variableName = variableName;
        return engineContext.getRootContainer().findAllVariable(new VariableContainer.Selector()
        {
            public String selectReturnKey(Variable v)
            {
                String curVarName = v.getName();
                if (curVarName.startsWith(_startMotif) && curVarName.endsWith(_variableName))
                {
                    // The owning action's name is the full name without the separator and the
                    // variable name: "proc/step1/COUNT" with "COUNT" cuts at index 10 and gives
                    // "proc/step1". Names of unknown actions exclude the variable.
                    Action act =
                        lstActions.get(v.getName().substring(0, curVarName.lastIndexOf(_variableName) - 1));
                    if (act != null && (!onlyOnActionInError || act.isOnError()))
                        return act.getActionName();
                    else
                        return null;
                }
                else
                {
                    return null;
                }
            }
        });
    }

    public Variable aggregateVariable(String callingAction, String variableName, int function, String startingPath,
        String valueFilter)
    {

        Variable ret = null;
        String startMotif = null;
        ScriptEngineManager mgr = null;
        ScriptEngine engine = null;

        // A null or empty variable name yields null before any lookup.
        if (variableName == null)
            return null;

        if (variableName.equals(""))
            return null;

        try
        {
            startMotif = engineContext.resolveVariableName(startingPath, callingAction);
            if (startMotif == null)
            {
                startMotif = callingAction;
            }
        }
        catch (Exception e)
        {
            startMotif = callingAction;
        }

        try
        {

            // A Rhino engine is loaded through the "internal" class loader unless valueFilter is
            // exactly "$NO_SCRIPT$".
            if (!valueFilter.equals("$NO_SCRIPT$"))
            {
                mgr = null;
                try
                {
                    mgr =
                        new StbScriptEngineManager(ClassLoaderServiceProvider.instance()
                            .getClassLoader("internal"));
                }
                catch (ClassLoaderServiceProvider.ClassLoaderServiceException ex)
                {
                    throw ex;
                }
                engine = mgr.getEngineByName("rhino"); //$NON-NLS-1$
            }

            // An empty prefix selects the root container; any other prefix selects that action's
            // container.
            VariableContainer container = null;
            if (startMotif == null || startMotif.isEmpty())
                container = engineContext.getRootContainer();
            else
                container = engineContext.getRootContainer().getActionVariableContainer(startMotif);

            final ScriptEngine _engine = engine;

            Map<String, VariableContainer.AggregateNumeric> map = container.aggregateNumeric(null);
            VariableContainer.AggregateNumeric aggr = map.get(variableName);
            // A variable without a numeric aggregate, or a function code outside 1 to 5, leaves
            // ret null. Any exception is logged and also yields null.
            if (aggr != null)
            {
                // 1 = sum, 2 = min, 3 = max, 4 = average, 5 = count
                switch (function)
                {
                    case 1:
                        ret = new Variable(variableName, aggr.getSum());
                        break;
                    case 2:
                        ret = new Variable(variableName, aggr.getMin());
                        break;
                    case 3:
                        ret = new Variable(variableName, aggr.getMax());
                        break;
                    case 4:
                        ret = new Variable(variableName, aggr.getAvg());
                        break;
                    case 5:
                        ret = new Variable(variableName, aggr.getCount());
                        break;
                }
            }

            return ret;
        }
        catch (Exception e)
        {
            logger.warn("unexpected", e);
            return null;
        }
    }

    /**
     * Dumps the session variables to the debug log
     */
    public void writeContextToDebuglog()
    {
        StringBuilder lstVarPrint = null;
        lstVarPrint = new StringBuilder(0);

        String line = null;

        lstVarPrint.append(Messages.getString("MainEngineI.73") + Global.dLog.getCarriageReturn());
        lstVarPrint.append("--- " + Global.dLog.getCarriageReturn());
        lstVarPrint.append(Messages.getString("MainEngineI.74") + Global.dLog.getCarriageReturn());
        lstVarPrint.append("--- --" + Global.dLog.getCarriageReturn());
        try
        {
            final String header = getSessionID() + "/" + getSessionName() + Messages.getString("MainEngineI.75");

            Global.dLog.getLogger().debug(header + Messages.getString("MainEngineI.76")); //$NON-NLS-1$ 

            // The counter lives in a StringBuffer because the anonymous scanner can capture only
            // effectively final locals. It starts at "0" and each visit parses, increments and
            // rewrites it, so three variables end at "3", which the closing line prints.
            final StringBuffer sb = new StringBuffer();
            sb.append("0");

            engineContext.getRootContainer().scanAllVariable(new VariableContainer.Scaner()
            {

                @Override
                public void scan(Variable v)
                    throws EngineExceptionI
                {
                    Global.dLog.getLogger().debug(header + v.getName() + ": \t\t" + v.getValue());

                    int i = Integer.valueOf(sb.toString());
                    i++;
                    sb.replace(0, sb.length(), String.valueOf(i));

                }
            });
            Global.dLog.getLogger().debug(header + Messages.getString("MainEngineI.77") + sb + ")"); //$NON-NLS-1$ //$NON-NLS-2$

        }
        catch (EngineExceptionI e)
        {
            logger.warn("unexpected", e);
        }
    }

    /**
     * Synchronized, so it shares the monitor that doWait waits on. The thread field is recorded
     * first for waitForThread and stopSession, and the id and iteration are captured before
     * execute for a possible retry. Exceptions from execute are only logged.
     */
    public synchronized void run()
    {
        thread = Thread.currentThread();
        String sessionId = this.getSessionID();
        int iter = getSessionIter();
        try
        {
            execute();
            Global.dLog.write(getSessionName(),
                "MainEngine->run", Messages.getString("MainEngineI.78"), 0, 0, "INFO"); //$NON-NLS-2$
        }
        catch (Exception e)
        {
            logger.warn(e);
        }
        finally
        {
            // Clearing isRunning and calling notifyAll releases any caller in doWait. The inner
            // finally closes the log connection even when stopping the heartbeat throws.
            setIsRunning(false);
            notifyAll();
            try
            {
                stopRdbmsSessionActivity();
            }
            finally
            {
                uLog.closeConnection();
            }
        }
        // A retry is requested only after a final status of -1, and only while the iteration does
        // not exceed the retry count. Example: with retryNumber 2 and a first iteration of 1,
        // failures at iterations 1 and 2 restart the session, and the failure at iteration 3 does
        // not. The wait is getRetryInterval milliseconds.
        if (iter <= getRetryNumber() && status == -1)
        {
            try
            {
                if (getRetryInterval() > 0)
                    Thread.sleep(getRetryInterval());
                this.getEngineApi().restartSession(sessionId);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                getMemoryLogger().warn("Interrupted!", e); //$NON-NLS-1$
            }
            catch (Exception e)
            {
                getMemoryLogger().warn("Unexpected", e);
            }
        }
    }

    public void setGuestHost(String guestHost)
    {
        sde.setGuestHost(guestHost);
    }

    public Map<String, Action> getLstActions()
    {
        return lstActions;
    }

    public void setLstActions(TreeMap<String, Action> lstActions)
    {
        this.lstActions = lstActions;
    }

    public Map<String, Action> getLstActionsId()
    {
        return lstActionsId;
    }

    public IAction getMyAction()
    {
        return startAction;
    }

    public int getSessionIter()
    {
        return sde.getIter();
    }

    public void setSessionIter(int sessionIter)
    {
        sde.setIter(sessionIter);
    }

    public String getSessionMsg()
    {
        return sde.getMessage();
    }

    public void setSessionMsg(String sessionMsg)
    {
        sde.setMessage(sessionMsg);
    }

    public String getSessionConf()
    {
        return sde.getConfiguration();
    }

    public void setSessionConf(String sessionConf)
    {
        sde.setConfiguration(sessionConf);
    }

    public Date getBeginDate()
    {
        return sde.getBeginDate();
    }

    /**
     * Also publishes the begin time in milliseconds and as text in strDateFormat. The date must
     * not be null, and engineContext must already exist.
     */
    public void setBeginDate(Date beginDate)
    {
        sde.setBeginDate(beginDate);

        String ts = Long.toString(beginDate.getTime());
        engineContext.addSessionVariable(VariableType.CORE_TIMESTAMP, ts);
        engineContext.addSessionVariable(VariableType.CORE_BEGIN_DATE, dateFormat.format(beginDate));
    }

    public Date getEndDate()
    {
        if (sde == null)
            return null;
        return sde.getEndDate();
    }

    /**
     * strDateFormat is a compile-time constant, so it is available here even though it is declared
     * below.
     */
    DateFormat dateFormat = new SimpleDateFormat(strDateFormat);

    static final String strDateFormat = "yyyy/MM/dd HH:mm:ss.SSS";

    String sessionId = null;

    /**
     * Publishes the duration in milliseconds, end minus begin, only when both dates are set.
     * Passing null clears the end date and publishes nothing.
     */
    public void setEndDate(Date endDate)
    {
        sde.setEndDate(endDate);
        if (getEndDate() != null && getBeginDate() != null)
        {
            long s = getEndDate().getTime() - getBeginDate().getTime();
            engineContext.addSessionVariable(VariableType.CORE_DURATION, Long.valueOf(s));
        }
    }

    public void setfailureCauseActionId(String actionId)
    {
        sde.setFailureCauseActionId(actionId);
    }

    public boolean isAllowedScriptErrors()
    {
        return this.sessionStatic.isAllowedScriptErrors();
    }

    public boolean isAllowedVariableErrors()
    {
        return this.sessionStatic.isAllowedVariableErrors();
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public boolean isProgressivesConnections()
    {
        return progressivesConnections;
    }

    public String getGuestHost()
    {
        return sde.getGuestHost();
    }

    /**
     * Keeps the status field in step with the exchange object, because run() reads the field.
     */
    public void setSessionStatus(int sessionStatus)
    {
        sde.setStatus(sessionStatus);
        this.status = sessionStatus;
    }

    /**
     * Keeps the sessionId field in step with the exchange object.
     */
    public void setSessionID(String sessionID)
    {
        sde.setId(sessionID);
        sessionId = sessionID;
    }

    public String getLaunchMode()
    {
        return sde.getLaunchMode();
    }

    public void setLaunchMode(String startMode)
    {
        sde.setLaunchMode(startMode);
    }

    public String getConfiguration()
    {
        return sessionStatic.getConfiguration();
    }

    public void setConfiguration(String configuration)
    {
        sde.setConfiguration(configuration);
    }

    /**
     * Initialized at its declaration; field initializers run before any constructor body, so the
     * constructors' setters can use it. clear() sets it to null.
     */
    private ISessionDataExchange sde = new SessionDataExchange();

    private boolean isClosing;

    public ISessionDataExchange getSessionDataExchange()
    {
        return sde;
    }

    public void setIsClosing(boolean b)
    {
        isClosing = b;
    }

    public boolean isClosing()
    {
        return isClosing;
    }

    public void setExecutionMode(String executionMode)
    {
        sde.setExecutionMode(executionMode);
    }

    public String getExecutionMode()
    {
        return sde.getExecutionMode();
    }

    public void addHandler(EngineHandler handler)
    {
        handlers.add(handler);
    }

    /**
     * Each parameter name is resolved with an empty calling action. An existing variable takes the
     * new value and is flagged as modified; a missing one is added as a String variable.
     */
    public void initVariables(Map<String, String> lstParameters)
    {
        Iterator<String> it = lstParameters.keySet().iterator();
        Variable var = null;
        String vNameResolved = null;
        while (it.hasNext())
        {
            var = null;
            vNameResolved = null;
            String vName = it.next();

            try
            {

                vNameResolved = engineContext.resolveVariableName(vName, "");
                var = engineContext.getVariable(vNameResolved);
            }
            catch (Exception e)
            {
                logger.warn("unexpected", e);
                // If resolution itself failed, the parameter is skipped. If only getVariable
                // failed, var stays null and the variable is created below.
                if (vNameResolved == null)
                    continue;
            }

            if (var == null)
            {

                engineContext.addVariable(vNameResolved, null, lstParameters.get(vName), "String", false, false);
            }
            else
            {

                var.setValue(lstParameters.get(vName));
                var.setOriginalSourceModified(true);
            }
        }

    }

    public void setParentSessionId(String parentSessionId)
    {
        sde.setParentSessionId(parentSessionId);
    }

    /**
     * Strips the last path segment: "proc/sub/step" gives the action "proc/sub". A name without a
     * slash yields null.
     */
    private IAction getParentAction(IAction child)
    {
        String tmp = child.getActionName();
        if (tmp.contains("/"))
        {
            String parentName = tmp.substring(0, tmp.lastIndexOf("/"));
            return lstActions.get(parentName);
        }

        return null;
    }

    public void error(String message, Throwable t)
    {
        Global.getLogger().error(getSessionName() + " " + message, t);
    }

    public void info(String message, Throwable t)
    {
        Global.getLogger().info(getSessionName() + " " + message, t);
    }

    public void debug(String message, Throwable t)
    {
        Global.getLogger().debug(getSessionName() + " " + message, t);
    }

    int userLogNum = 0;

    /**
     * Post-increment: the first call returns 0 and the next returns 1.
     */
    public int incrUserLogNum()
    {
        return userLogNum++;
    }

    /**
     * Wakes a queued ToWait so that it rechecks admission at once instead of after its timeout.
     */
    public void stopWaiting()
    {
        if (toWait != null)
            toWait._notify();

    }

    boolean isClear = false;

    Thread rdbmsSessionActivityThread;

    private RdbmsSessionActivity rdbmsSessionActivity;

    public boolean isClear()
    {
        return isClear;
    }

    public SessionStatic getSessionStatic()
    {
        return sessionStatic;
    }

    public void setSessionStatic(SessionStatic sessionStatic)
    {
        this.sessionStatic = sessionStatic;
    }

    public void setParentSessionIter(int parentSessionIter)
    {
        sde.setParentSessionIter(parentSessionIter);
    }

    SessionStatic sessionStatic;

    public void setVersion(String version)
    {
        sde.setVersion(version);
    }

    public String getVersion()
    {
        return sde.getVersion();
    }

    /**
     * The heartbeat starts only when the log level is not -1 and the user log reports a positive
     * interval. A zero interval would make wait block without a timeout.
     */
    private void startRdbmsSessionActivity()
    {
        if (getLogLevel() != -1 && this.uLog.getSessionActivityDelta() > 0)
        {
            rdbmsSessionActivity = new RdbmsSessionActivity();
            rdbmsSessionActivityThread = new Thread(rdbmsSessionActivity);
            rdbmsSessionActivityThread.setName(engineContext.getThreadName() + "|" + "RdbmsSessionActivity");
            rdbmsSessionActivityThread.start();
            info(Messages.getString("MainEngineI.79"), null);
        }
    }

    /**
     * Heartbeat that calls uLog.updateSessionActivity after each interval. It stops once an end
     * date is set, the session stops running, the thread is interrupted, or stop() is called.
     * run() waits on this object's monitor, so stop() wakes it early.
     */
    class RdbmsSessionActivity
        implements
            Runnable
    {

        @Override
        public synchronized void run()
        {

            // Thread.interrupted() clears the interrupt flag. The catch below sets the flag again,
            // so the next check of this condition sees it and ends the loop.
            while (getEndDate() == null && isRunning && !Thread.interrupted() && !stop)
            {
                try
                {
                    wait(uLog.getSessionActivityDelta());
                    if (!Thread.interrupted() && !stop && uLog != null)
                        uLog.updateSessionActivity();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                catch (EngineExceptionI e)
                {
                    error(Messages.getString("MainEngineI.80"), e);
                }
            }
            info(Messages.getString("MainEngineI.81"), null);
        }

        boolean stop = false;

        /**
         * Sets the flag and wakes the waiting loop, so the heartbeat ends without waiting out the
         * interval.
         */
        public synchronized void stop()
        {
            stop = true;
            notifyAll();
        }
    }

    /**
     * Callbacks around one execution: beforeStarting runs before status 2 is set, and
     * beforeStoping runs after the final status is set.
     */
    public interface EngineHandler
    {
        public void beforeStarting(MainEngineI me);

        public void beforeStoping(MainEngineI me);
    }

    /**
     * Acts only on a live heartbeat that has not yet been stopped: it stops it, then joins it so
     * that no update runs afterwards. Both execute and run() call it; the second call finds stop
     * already set and does nothing.
     */
    private void stopRdbmsSessionActivity()
    {
        try
        {
            if (rdbmsSessionActivity != null && !rdbmsSessionActivity.stop && rdbmsSessionActivityThread != null
                && rdbmsSessionActivityThread.isAlive())
            {
                rdbmsSessionActivity.stop();
                rdbmsSessionActivityThread.join();
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            error(Messages.getString("MainEngineI.82"), e);
        }
        catch (Exception e)
        {
            error(Messages.getString("MainEngineI.82"), e);
        }
    }

    /**
     * When true, isRunnable skips the check on the execution service.
     */
    boolean forceStartSession = false;

    public boolean isForceStartSession()
    {
        return forceStartSession;
    }

    public void setForceStartSession(boolean b)
    {
        this.forceStartSession = b;
    }

    /**
     * Configuration name passed to MemoryDelivery when a delivery is loaded from a file.
     */
    String useDeliveryConfiguration = null;

    Integer retryNumber;

    Integer retryInterval;

    public void useDeliveryConfiguration(String conf)
    {
        this.useDeliveryConfiguration = conf;
    }

    public void setRetryNumber(Integer retryNumber)
    {
        this.retryNumber = retryNumber;
    }

    /**
     * The value given through setRetryNumber wins over the static model's count, and with neither
     * set the result is 0.
     */
    public int getRetryNumber()
    {
        if (retryNumber != null)
            return retryNumber.intValue();
        else
        {
            if (this.getSessionStatic().getRetryNumber() != null)
                return this.getSessionStatic().getRetryNumber().intValue();
            else
                return 0;
        }
    }

    public void setRetryInterval(Integer retryInterval)
    {
        this.retryInterval = retryInterval;
    }

    /**
     * Same precedence as getRetryNumber; run() sleeps for this many milliseconds before a retry.
     */
    public int getRetryInterval()
    {
        if (retryInterval != null)
            return retryInterval.intValue();
        else
        {
            if (this.getSessionStatic().getRetryInterval() != null)
                return this.getSessionStatic().getRetryInterval().intValue();
            else
                return 0;
        }
    }

    /**
     * In command-line mode, connects to the engine on the configured HTTP host and port. Otherwise
     * the remote is looked up from remoteSessionInfo. Any failure is wrapped as EngineExceptionI.
     */
    public IEngineClient getEngineApi()
        throws EngineExceptionI
    {
        try
        {
            if (Global.commandLine)
            {
                IEngineClient engine =
                    (IEngineClient) EngineFactory.getEngine(Global.HTTP_HOST, Global.HTTP_PORT, null).getRemoteObject();
                return engine;
            }
            else
                return RemoteSessionManagement.INSTANCE.getRemote(getRemoteSessionInfo());
        }
        catch (Exception e)
        {
            throw new EngineExceptionI(e);
        }
    }

    /**
     * Also copies the launching user into the exchange object, so the argument must not be null.
     */
    public void setRemoteSessionInfo(RemoteSessionInfo remoteSessionInfo)
    {
        this.remoteSessionInfo = remoteSessionInfo;
        sde.setLaunchUser(this.remoteSessionInfo.getUser());
    }

    public String getLaunchUser()
    {
        return (remoteSessionInfo != null ? remoteSessionInfo.getUser() : null);
    }

    public RemoteSessionInfo getRemoteSessionInfo()
    {
        return this.remoteSessionInfo;
    }

    /**
     * Stored by setAsynchroneLog and returned by getSynchLogMode; it is null until set.
     */
    UserLogManagerI.SynchMode synchLogMode = null;

    public void setAsynchroneLog(UserLogManagerI.SynchMode synchLogMode)
    {
        this.synchLogMode = synchLogMode;
    }

    public UserLogManagerI.SynchMode getSynchLogMode()
    {
        return this.synchLogMode;
    }

}
