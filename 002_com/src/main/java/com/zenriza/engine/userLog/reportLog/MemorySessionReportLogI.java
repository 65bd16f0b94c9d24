/*
 * Loads a stored session report into a MainEngineI and keeps that engine's session, action, link
 * and child-session state in step with the log that the engine's uLog reads. loadSession builds a
 * fresh engine, fetches the session delivery through its uLog, initialises the session and then
 * calls refreshSession. refreshSession copies the header through updateSession, decides from the
 * recorded end date whether anything changed, turns the logged properties into context variables
 * and rebuilds action states, and finishes with updateLinks and updateChildSessions. All of these
 * share the mainEngine field, so it must be set, by loadSession or setMainEngine, before any
 * refresh or update runs. reportStatus gates the work: refreshSession does nothing while it is 1,
 * and any failure sets it to -1 before an EngineExceptionI is thrown.
 */
package com.zenriza.engine.userLog.reportLog;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects.LinkDataExchangeI;
import com.zenriza.engine.core.common.objects2.IActionDataExchange;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.main.ActionGraphLinkI;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.action.IAction;
import com.zenriza.engine.main.repository.IMemoryDelivery;
import com.zenriza.engine.manager.Action;
import com.zenriza.engine.manager.ActionCode;
import com.zenriza.engine.userLog.UpdateDatabase;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MemorySessionReportLog is a reader to load History Session Report and to retrieve/manage history session data.
 * It holds the session log, including : Session, Actions, Variables, Links, Child sessions.
 */
public class MemorySessionReportLogI {

    /**
     * Session report status.
     * <li>1: READY (files are ready to read).</li>
     * <li>2: CHARGE (loading in progress).</li>
     * <li>-1: ERROR (an error occured - see the log file).</li>
     */
    int reportStatus = 0;
    /**
     * Set through setLastAccess and to the current time at the end of each refresh pass that
     * completes without error; clear() resets it to null.
     */
    Date lastAccess = null;
    /**
     * Null until the first refresh pass completes; while null, refreshSession takes the first-load
     * branch and records the engine's begin and end dates instead of comparing them.
     */
    Date lastRefresh = null;
    /**
     * Recorded from the engine only on the first load, that is, while lastRefresh is still null.
     */
    Date lastBeginDate = null;
    /**
     * Recorded on the first load; later refreshes compare the engine's end date with it to decide
     * whether to reload.
     */
    Date lastEndDate = null;

    /**
     * Stays -99 until a refresh reads the session status from the engine after copying the session
     * header.
     */
    int lastEngineStatus = -99;
    String sessionID = null;
    /**
     * The engine that every refresh and update method reads from and writes into; loadSession
     * replaces it with a new engine.
     */
    MainEngineI mainEngine;

    /**
     * Log writer based on Log4J
     */
    private final Logger logger = LogManager.getLogger(MemorySessionReportLogI.class);

    /**
     * Resets the access and refresh dates and releases the engine. An exception from the engine's
     * own clear is only logged as a warning, so the field is nulled either way. reportStatus and
     * lastEndDate are kept. Because lastRefresh becomes null, the next refresh is treated as a
     * first load, but an engine must be supplied again first.
     */
    public void clear() {
        lastAccess = null;
        lastRefresh = null;
        if (mainEngine != null) {
            try {
                mainEngine.clear();
            } catch (Exception e) {
                logger.warn("Exception while clearing mainEngine", e);
            }
        }
        mainEngine = null;

    }

    /**
     * Status 0 means neither ready nor loading, so the first refreshSession call will do its work.
     */
    public MemorySessionReportLogI(String sessionID) {
        super();
        this.reportStatus = 0;
        this.sessionID = sessionID;
    }

    /**
     *
     * @return MainEngineI associated with this session report
     */
    public MainEngineI getMainEngine() {
        return mainEngine;
    }

    public String getSessionID() {
        return sessionID;
    }

    /**
     * this method returns database session engine last acces date.
     */
    public Date getLastAccess() {
        return lastAccess;
    }

    public void setLastRefresh(Date refreshDate) {
        lastRefresh = refreshDate;
    }

    /**
     * this method updates last access date on this session engine.
     */
    public void setLastAccess(Date accessDate) {
        lastAccess = accessDate;
    }

    public int getLastEngineStatus() {
        return lastEngineStatus;
    }

    /**
     *
     * @return report status
     */
    public int getStatus() {
        return reportStatus;
    }

    /**
     * set status to this session engine
     */
    public void setStatus(int status) {
        // Any value other than 1 lets refreshSession run again. loadSession itself sets 2 while
        // loading and 1 once the report is ready.
        reportStatus = status;
    }

    public void setMainEngine(MainEngineI engine) {
        // Needed before refreshSession or updateSession when loadSession is not used, because both
        // dereference this field without a null check.
        mainEngine = engine;
    }

    /**
     * this method refreshs all session informations
     *
     * @param sessionId
     * @throws EngineExceptionI if the session, its variables, actions, links or child sessions
     *                          cannot be read
     */
    public int refreshSession(String sessionId) throws EngineExceptionI {
        // Every path that returns gives 0; failures are reported only by exceptions.
        int ret = 0;

        // getting memory log
        getMemoryLogger().info(getSessionID() + " Refesh Session Start"); //$NON-NLS-1$
        if (getStatus() != 1) { // skipped once the report is ready
            // initialisation
            try {
                boolean toLoad = true;
                String text = ""; //$NON-NLS-1$

                // refresh session header
                updateSession(mainEngine.uLog.getSession());

                // Read after updateSession has copied the stored header into the engine, so it
                // reflects the logged status. sessIter is used only by the action-record branch
                // further down.
                lastEngineStatus = mainEngine.getSessionStatus();
                int sessIter = mainEngine.getSessionIter();

                // Example: on the first call lastRefresh is null, so both dates are captured and
                // toLoad stays true. On a later call, an engine end date equal in milliseconds to
                // the captured lastEndDate sets toLoad to false and only the access and refresh
                // dates are updated.
                if (lastRefresh == null) {
                    // first load
                    lastBeginDate = mainEngine.getBeginDate();
                    lastEndDate = mainEngine.getEndDate();
                } else {
                    if (lastEndDate != null) {
                        if (lastEndDate.getTime() == mainEngine.getEndDate().getTime()) {
                            // date not changed -> no need to reload
                            toLoad = false;
                        }
                    }
                }

                if (toLoad) { // upgrade occured -> load it
                    // write log in debug mode
                    Global.dLog.write(
                            mainEngine.getSessionName(),
                            "MemorySessionReportLogI->refreshSession", //$NON-NLS-1$
                            Messages.getString("MemorySessionReportLogI.0") + sessionId, //$NON-NLS-1$ //$NON-NLS-2$
                            2,
                            2,
                            "DEBUG");

                    // Keyed by variable name. Per-action entries are looked up below as
                    // Global.VAR_PREFIXE + actionName + '/' + the variable type's name.
                    Map<String, Variable> lstLogVar = new HashMap<String, Variable>();

                    // get session variables
                    getMemoryLogger().info(getSessionID() + Messages.getString("MemorySessionReportLogI.1")); //$NON-NLS-1$
                    // Returns the last variable number read from the log; only a positive value
                    // replaces the engine's counter, so 0 or a negative result leaves it as it
                    // was.
                    int lastVarNum = mainEngine.uLog.getLstProperties(lstLogVar);
                    // When the log holds a failure-cause variable, its value is copied onto the
                    // engine; otherwise the engine's value is left untouched.
                    Variable causeVar = lstLogVar.get("CORE_SESSION_FAILURE_CAUSE_ACTION_ID");
                    if (causeVar != null) {
                        mainEngine.setfailureCauseActionId(causeVar.getValue());
                    }
                    if (lastVarNum > 0) {
                        mainEngine.setNumVar(lastVarNum);
                    }

                    getMemoryLogger().info(getSessionID() + Messages.getString("MemorySessionReportLogI.2")); //$NON-NLS-1$
                    // getting action variables
                    getMemoryLogger().info(getSessionID() + Messages.getString("MemorySessionReportLogI.3")); //$NON-NLS-1$

                    // write log in debug mode
                    Global.dLog.write(
                            mainEngine.getSessionName(),
                            "MemorySessionReportLogI->refreshSession", //$NON-NLS-1$
                            Messages.getString("MemorySessionReportLogI.4")+ sessionId, //$NON-NLS-1$ //$NON-NLS-2$
                            6,
                            2,
                            "DEBUG");


                    // Pattern used to parse the begin and end date variables of each action. Text
                    // that does not match raises ParseException, which fails the whole refresh.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.S");

                    getMemoryLogger().info("MemorySessionReport " + mainEngine.getSessionName() + " addAllVariable start"); //$NON-NLS-1$ //$NON-NLS-2$
                    // Every logged variable is added to the engine context, whatever the version
                    // branch below. For action-text variables whose action is an ActionCode, the
                    // same value is also published as an executed-code variable and attached to
                    // that action.
                    for (Variable variable : lstLogVar.values()) {
                        mainEngine.getEngineContext().addVariable(variable);
                        if (variable.getShortName().equals(VariableType.CORE_ACTION_TXT.getName())) {
                            // A name that is not in the action list yields null, which fails the
                            // instanceof check, so the variable is then only added to the context.
                            Action action = (Action)getMainEngine().getLstActions().get(variable.getActionName());
                            if (action instanceof ActionCode){
                                // Rajout de la variable "executed"
                                IVariable executed = action.getVariablePublisher().publishVariable(VariableType.CORE_ACTION_EXECUTED_TXT, variable.getValue());
                                ((ActionCode)action).setExectuedCodeVariable(executed);
                            }
                        }
                    }
                    getMemoryLogger().info("MemorySessionReport " + mainEngine.getSessionName() + " addAllVariable end"); //$NON-NLS-1$ //$NON-NLS-2$


                    // write log in debug mode
                    Global.dLog.write(
                            mainEngine.getSessionName(),
                            "MemorySessionReportLogI->refreshSession", //$NON-NLS-1$
                            "OK", //$NON-NLS-1$
                            2,
                            2,
                            "DEBUG");

                    Global.dLog.write(
                            mainEngine.getSessionName(),
                            "MemorySessionReportLogI->refreshSession", //$NON-NLS-1$
                            Messages.getString("MemorySessionReportLogI.5") //$NON-NLS-1$
                                    + sessionId + Messages.getString("MemorySessionReportLogI.6") //$NON-NLS-1$
                                    + mainEngine.lstActions.size(),
                            6,
                            2,
                            "DEBUG");

                    // without a repository version, action states are rebuilt from the action variables
                    if (mainEngine.getVersion() == null) {
                        // init new variables
                        getMemoryLogger().info(getSessionID() + Messages.getString("MemorySessionReportLogI.7")); //$NON-NLS-1$
                        // Visits every action of the engine. A missing per-action variable makes
                        // lstLogVar.get return null, and the getValue call then throws
                        // NullPointerException; the small catches below turn that into a null or
                        // default value.
                        Iterator it = mainEngine.lstActions.values().iterator();
                        IAction act = null;

                        while (it.hasNext()) {
                            try {
                                act = (IAction) it.next();

                                // write log in debug mode
                                Global.dLog.write(
                                        mainEngine.getSessionName(),
                                        "MemorySessionReportLogI->refreshSession", //$NON-NLS-1$
                                        Messages.getString("MemorySessionReportLogI.8") + act.getActionName(),
                                        6,
                                        3,
                                        "DEBUG");

                                // get beginDate
                                try {
                                    // A missing begin-date variable leaves a null begin date. Text
                                    // that is present but unparsable throws ParseException, which
                                    // is not caught here and ends the refresh with status -1.
                                    act.setBeginDate(dateFormat.parse(((IVariable) lstLogVar.get(Global.VAR_PREFIXE + act.getActionName() + '/'
                                                    + VariableType.CORE_BEGIN_DATE.getName())).getValue()));
                                } catch (NullPointerException e) {
                                    // no beginDate is not necessary mandatory
                                    act.setBeginDate(null);
                                }

                                try {
                                    // A missing dynamic-name variable clears the runtime name to
                                    // null.
                                    act.setActionRuntimeName(((IVariable) lstLogVar.get(Global.VAR_PREFIXE + act.getActionName()
                                                    + '/' + VariableType.CORE_DYNAMIC_NAME.getName())).getValue());
                                } catch (NullPointerException e) {
                                    act.setActionRuntimeName(null);
                                }

                                // Actions without a begin date keep their current state; no end
                                // date, state or execution count is read for them.
                                if (act.getBeginDate() != null) {
                                    // endDate
                                    try {
                                        // Same handling as the begin date: missing gives null,
                                        // unparsable text aborts the refresh.
                                        act.setEndDate(dateFormat.parse(((IVariable) lstLogVar.get(Global.VAR_PREFIXE + act.getActionName() + '/'
                                                        + VariableType.CORE_END_DATE.getName())).getValue()));
                                    } catch (NullPointerException e) {
                                        act.setEndDate(null);
                                    }

                                    // When the end date is null after this read, the action state
                                    // is set to 2. Otherwise state, execution count and begin flag
                                    // are read in the try below.
                                    if (act.getEndDate() != null) {
                                        // action is finished : status is ok...
                                        // fail or ok
                                        try {

                                            // A missing return-code variable throws before any
                                            // state is set, so the catch below only logs it and
                                            // the state stays as it was. A missing execution count
                                            // is hit after the state is set. A non-numeric return
                                            // code raises NumberFormatException, which only the
                                            // outer catch handles, so it ends the refresh with
                                            // status -1.
                                            Global.dLog.write(
                                                    mainEngine.getSessionName(),
                                                    "MemorySessionReportLogI->refreshSession", //$NON-NLS-1$
                                                    Messages.getString("MemorySessionReportLogI.9"),
                                                    6,
                                                    4,
                                                    "DEBUG");

                                            // _ActionName/ReturnCode
                                            int status = Integer.valueOf(((IVariable) lstLogVar.get(Global.VAR_PREFIXE + act.getActionName()
                                                                    + '/' + VariableType.CORE_RET_CODE.getName())).getValue());

                                            // if not good dates, fail
                                            if (act.getBeginDate().compareTo(act.getEndDate()) > 0) {
                                                // Example: a begin date later than the end date
                                                // gives state 2 whatever the return code. With valid
                                                // dates, return code 0 gives state 1 and code 3
                                                // gives state 3, because non-zero codes are stored
                                                // unchanged.
                                                act.setActionState(2);
                                            } else {
                                                // if valid, depends of return
                                                // code
                                                act.setActionState(status == 0 ? 1 : status);
                                            }

                                            // _ActionName/NbExecutions
                                            act.setNbExecution(Integer.valueOf(((IVariable) lstLogVar.get(Global.VAR_PREFIXE
                                                            + act.getActionName() + '/'
                                                            + VariableType.CORE_NB_EXECUTIONS.getName())).getValue()));

                                            // _ActionName/BeginAction
                                            try {
                                                // Missing begin-action text is only logged.
                                                // Boolean.valueOf yields true only for the text
                                                // "true" in any letter case, and false for anything
                                                // else.
                                                act.setBeginAction(Boolean.valueOf(((IVariable) lstLogVar.get(Global.VAR_PREFIXE
                                                                        + act.getActionName() + '/'
                                                                        + VariableType.CORE_BEGIN_ACTION.getName())).getValue()));
                                            } catch (NullPointerException e) {
                                                Global.dLog.write(
                                                        "ReportEngineServer", //$NON-NLS-1$
                                                        "MemorySessionReportLogI->refreshSession", //$NON-NLS-1$
                                                        Messages.getString("MemorySessionReportLogI.11")+ e.getMessage(),
                                                        6,
                                                        4,
                                                        "DEBUG");
                                            }

                                        } catch (NullPointerException e) {
                                            // The action keeps whatever values were set before the
                                            // missing variable was reached.
                                            Global.dLog.write(
                                                    mainEngine.getSessionName(),
                                                    "MemorySessionReportLogI->refreshSession", //$NON-NLS-1$
                                                    Messages.getString("MemorySessionReportLogI.12")
                                                            + e.getMessage(),
                                                    6,
                                                    4,
                                                    "DEBUG");
                                        }
                                    } else {
                                        // paf : property is not in database /
                                        // file
                                        act.setActionState(2);
                                    }
                                }

                            } catch (ParseException e) {// exception if
                                // conversion fails
                                // log it before gone to main
                                // catch
                                Global.dLog.write(
                                        mainEngine.getSessionName(),
                                        "MemorySessionReportLogI->refreshSession", //$NON-NLS-1$
                                        Messages.getString("MemorySessionReportLogI.13") + e.getMessage(),
                                        0,
                                        0,
                                        "ERROR");
                                // The status is marked -1 before the exception leaves the loop.
                                // The outer EngineExceptionI catch wraps it a second time with the
                                // session id.
                                reportStatus = -1;
                                throw new EngineExceptionI(Messages.getString("MemorySessionReportLogI.14") + sessionId
                                        + Messages.getString("MemorySessionReportLogI.15") + act.getActionName() , e);

                            } catch (Exception e) {// Catch if an unecpected
                                // exception occured
                                // log it before gone to main
                                // catch
                                Global.dLog.write(
                                        mainEngine.getSessionName(),
                                        "MemorySessionReportLogI->refreshSession", //$NON-NLS-1$
                                        Messages.getString("MemorySessionReportLogI.16") + e.getMessage(),
                                        0,
                                        0,
                                        "ERROR");
                                // Also reached by NumberFormatException from the return code or
                                // execution count, so malformed numbers fail the whole refresh,
                                // not just one action.
                                reportStatus = -1;
                                throw new EngineExceptionI(Messages.getString("MemorySessionReportLogI.17") + sessionId
                                                + Messages.getString("MemorySessionReportLogI.18") + act.getActionName() , e);
                            }

                        }
                    } else if (mainEngine.getVersion().compareTo(UpdateDatabase.Version.V1700.toString()) >= 0) {
                        // Taken when the engine's version compares at or above V1700's text. A
                        // non-null version below that matches neither branch, so no action state
                        // is rebuilt for it. The variables are still added to the context and
                        // links and child sessions are still refreshed.
                        Map<String, IActionDataExchange> lstAct = new HashMap<String, IActionDataExchange>();
                        getMemoryLogger().info(getSessionID() + Messages.getString("MemorySessionReportLogI.19")); //$NON-NLS-1$
                        // Reads the action records for this session and iteration, passing the
                        // engine's current action number. A positive result becomes the engine's
                        // new action number.
                        int lastActNum = mainEngine.uLog.getActions(sessionId, sessIter, mainEngine.getNumAction(), lstAct);
                        if (lastActNum > 0) {
                            mainEngine.setNumAction(lastActNum);
                        }
                        IActionDataExchange acte;
                        Action act;
                        for (Iterator<IActionDataExchange> iActDesc = lstAct.values().iterator(); iActDesc.hasNext();) {
                            acte = iActDesc.next();
                            // Records are matched by action id. A record whose id is not in
                            // lstActionsId is skipped without error.
                            act = mainEngine.lstActionsId.get(acte.getId());
                            if (act != null) {
                                act.setBeginDate(acte.getBeginDate());
                                act.setEndDate(acte.getEndDate());
                                act.setActionState(acte.getState());
                                act.setNbExecution(acte.getNbExecution());
                                act.setBeginAction(acte.isBeginAction());
                                act.setIteration(acte.getIteration());
                            }
                        }
                        getMemoryLogger().info(getSessionID() + Messages.getString("MemorySessionReportLogI.20")); //$NON-NLS-1$

                        // The variable map is dropped only in this branch; in the other branches
                        // it goes out of scope at the end of the method.
                        lstLogVar.clear();
                        lstLogVar = null;

                    }

                    // Links and child sessions are refreshed on every reload, whichever branch
                    // rebuilt the actions. Links come first, then child sessions.
                    getMemoryLogger().info(getSessionID() + Messages.getString("MemorySessionReportLogI.21")); //$NON-NLS-1$
                    // get last link status changes
                    updateLinks(mainEngine);
                    getMemoryLogger().info(getSessionID() + Messages.getString("MemorySessionReportLogI.22")); //$NON-NLS-1$

                    getMemoryLogger().info(getSessionID() + Messages.getString("MemorySessionReportLogI.23")); //$NON-NLS-1$
                    // updating sessionUpdates
                    updateChildSessions(mainEngine);
                    getMemoryLogger().info(getSessionID() + Messages.getString("MemorySessionReportLogI.24")); //$NON-NLS-1$

                }
                // Both dates are set even when toLoad was false, so lastAccess records the last
                // successful refresh call.
                lastRefresh = new Date();
                lastAccess = new Date();
            } catch (EngineExceptionI e) {// Catch if an unecpected exception occured
                // log it before gone to main catch
                Global.dLog.write(
                        mainEngine.getSessionName(),
                        "MemorySessionReportLogI->refreshSession", //$NON-NLS-1$
                        "EngineExceptionI : " + e.getMessage(), //$NON-NLS-1$
                        0,
                        0,
                        "ERROR");
                // Covers the EngineExceptionI thrown by the action loop, updateSession,
                // updateLinks and updateChildSessions. Each is re-wrapped with the session id
                // after the status is marked -1.
                reportStatus = -1;
                throw new EngineExceptionI(Messages.getString("MemorySessionReportLogI.25") + sessionId, e);
            } catch (Exception e) {// Catch if an unecpected exception occured
                // log it before gone to main catch
                Global.dLog.write(
                        mainEngine.getSessionName(),
                        "MemorySessionReportLogI->refreshSession", //$NON-NLS-1$
                        "Exception : " + e.getMessage(), //$NON-NLS-1$
                        0,
                        0,
                        "ERROR");
                // Any other runtime failure, for example a null engine end date while comparing
                // dates, also ends with status -1 and an EngineExceptionI.
                reportStatus = -1;
                throw new EngineExceptionI(Messages.getString("MemorySessionReportLogI.26") + sessionId, e);
            }
            // Logged only when the status was not 1 on entry and no exception was thrown.
            getMemoryLogger().info(getSessionID() + Messages.getString("MemorySessionReportLogI.27")); //$NON-NLS-1$
        }

        return ret;
    }

    /**
     * A separate log category for load and refresh progress, distinct from the class logger that
     * clear() uses.
     */
    Logger memoryLogger = LogManager.getLogger("com.zenriza.engine.memory");


    private Logger getMemoryLogger() {

        return memoryLogger;
    }

    /**
     * this method loads informations for the given session.
     *
     * @param sessionId
     * @return mainEngineI, or null if no delivery is found for the session
     * @throws EngineExceptionI if the engine cannot be initialised or the session cannot be refreshed
     */
    public MainEngineI loadSession(String sessionId, String pLogName, String sessionName) throws EngineExceptionI {
        // Creates a new engine, stores it in mainEngine and fills it from the stored log, then
        // refreshes it. The status goes to 2 on entry and to 1 only after a successful refresh.
        getMemoryLogger().info(sessionId + Messages.getString("MemorySessionReportLogI.28")); //$NON-NLS-1$

        MainEngineI mEngine = null;
        // Must not be 1 when refreshSession is called below, or the refresh would return at once
        // without loading anything.
        reportStatus = 2;
        // write log in debug mode
        Global.dLog.write(

                "ReportEngineServer", //$NON-NLS-1$
                "MemorySessionReportLogI->loadSession", //$NON-NLS-1$
                Messages.getString("MemorySessionReportLogI.29")
                        + sessionId,
                2,
                1,
                "DEBUG");

        // The engine is stored in mainEngine before the delivery is read, so the field already
        // points to the new engine on every later exit path.
        try {
            // ////////////////////////
            // Init Main Engine with empty delivery
            // ////////////////////////
            mEngine = new MainEngineI(
                    0,
                    pLogName,
                    false,
                    sessionName,
                    sessionId);

            // ////////////////////////
            // Init Session reporting object
            // ////////////////////////
            mainEngine = mEngine;

            // ////////////////////////
            // Init Session
            // ////////////////////////
            IMemoryDelivery delivery = mEngine.uLog.getSessionDelivery();
            // With no delivery the method returns null without throwing. The status stays 2 and
            // mainEngine keeps the new, uninitialised engine.
            if (delivery == null) {
                return null;
            }
            // Initialisation errors are logged and re-wrapped with the session id below. Neither
            // catch changes reportStatus, so it stays 2 after such a failure.
            mainEngine.initSession(delivery, sessionId, true);
        } catch (EngineExceptionI e) {
            // log it before gone to main catch
            Global.dLog.write("ReportEngineServer", //$NON-NLS-1$
                    "MemorySessionReportLogI->loadSession", //$NON-NLS-1$
                    "EngineExceptionI : " + e.getMessage(), 0, //$NON-NLS-1$
                    0, "ERROR");
            // Wraps with a message and the session id, keeping the original as the cause.
            throw new EngineExceptionI(Messages.getString("MemorySessionReportLogI.30") + sessionId, e);
        } catch (Exception e) {
            // log it before gone to main catch
            Global.dLog.write("ReportEngineServer", //$NON-NLS-1$
                    "MemorySessionReportLogI->loadSession", //$NON-NLS-1$
                    "Exception : " + e.getMessage(), 0, //$NON-NLS-1$
                    0, "ERROR");
            throw new EngineExceptionI(Messages.getString("MemorySessionReportLogI.31") + sessionId, e);
        }

        // Uses the session id held by the engine, not the sessionId argument. If the refresh
        // fails, its exception propagates and the status it set to -1 is kept.
        refreshSession(mainEngine.getSessionID());

        // From now on refreshSession returns without work until setStatus changes this value.
        reportStatus = 1;
        getMemoryLogger().info(sessionId + Messages.getString("MemorySessionReportLogI.32")); //$NON-NLS-1$
        return mEngine;
    }

    /**
     * this method updates this session engine child sessions informations
     *
     * @throws EngineExceptionI
     */
    public int updateChildSessions(MainEngineI mainEngine) throws EngineExceptionI {
        // Always returns 0.
        int ret = 0;
        mainEngine.getSessionID();
        mainEngine.getSessionIter();

        try {
            // putAll merges into the engine's map. Entries with an existing key are overwritten,
            // and child sessions missing from the new result stay in the map.
            mainEngine.lstChildSessions.putAll(mainEngine.uLog.getLstChildSessions());
        } catch (EngineExceptionI e) {// Catch if an unecpected exception occured
            // log it before gone to main catch
            Global.dLog.write(
                    mainEngine.getSessionName(),
                    "MemorySessionReportLogI->updateChildSessions", //$NON-NLS-1$
                    "EngineExceptionI : " + e.getMessage(), //$NON-NLS-1$
                    0,
                    0,
                    "ERROR");
            // Only EngineExceptionI is caught and re-wrapped; any other exception from the read
            // propagates unchanged.
            throw new EngineExceptionI(Messages.getString("MemorySessionReportLogI.33"), e);
        }

        return ret;
    }

    /**
     * this method updates all links into current session engine
     *
     * @param mainEngine
     * @throws EngineExceptionI
     */
    public int updateLinks(MainEngineI mainEngine) throws EngineExceptionI {
        int ret = 0;
        // Used only in log and exception messages; the links themselves come from the engine's
        // uLog.
        String sessionId = mainEngine.getSessionID();
        mainEngine.getSessionIter();

        // write log in debug mode
        Global.dLog.write(
                mainEngine.getSessionName(),
                "MemorySessionReportLogI->updateLinks", //$NON-NLS-1$
                Messages.getString("MemorySessionReportLogI.34") + sessionId, //$NON-NLS-1$ //$NON-NLS-2$
                5,
                2,
                "DEBUG");

        Map<String, LinkDataExchangeI> lstLinksUpdates = null;
        try {
            // A null result means there are no changes to apply and is not an error.
            lstLinksUpdates = mainEngine.uLog.getLstLinkChanges();
            if (lstLinksUpdates != null) {
                LinkDataExchangeI lde = null;
                ActionGraphLinkI agl = null;
                for (Iterator<LinkDataExchangeI> it = lstLinksUpdates.values().iterator(); it.hasNext();) {
                    lde = it.next();
                    // Changes are matched by link id, and ids not present in the engine's link map
                    // are ignored.
                    agl = mainEngine.lstLinks.get(lde.linkId);
                    if (agl != null) {
                        // Iteration, state and date are always overwritten from the change record.
                        agl.setIter(lde.linkIter);

                        // Status 1 only adds a debug entry naming the source and target actions;
                        // the state is applied the same way for every status.
                        if (lde.linkStatus == 1) {
                            Global.dLog.write(
                                    mainEngine.getSessionName(),
                                    "MemorySessionReportLogI->updateLinks", //$NON-NLS-1$
                                    Messages.getString("MemorySessionReportLogI.35")
                                            + agl.getActionSource().getActionName()
                                            + Messages.getString("MemorySessionReportLogI.36")
                                            + agl.getActionTarget().getActionName(),
                                    6,
                                    2,
                                    "DEBUG");
                        }

                        agl.setState(lde.linkStatus);
                        agl.setDate(lde.linkDate);

                        // The condition scripts are replaced only by non-null values, so a change
                        // without condition text keeps the previous scripts.
                        if (lde.linkCondition != null) {
                            agl.sCondition.sOriginScript = lde.linkCondition;
                        }
                        if (lde.linkExecutedCondition != null) {
                            agl.sCondition.sScript = lde.linkExecutedCondition;
                        }
                    }
                }

                // The change map is emptied after all of its entries have been applied.
                lstLinksUpdates.clear();
                lstLinksUpdates = null;
            }
        } catch (EngineExceptionI e) {// Catch if an unecpected exception occured
            // log it before gone to main catch
            Global.dLog.write(
                    mainEngine.getSessionName(),
                    "MemorySessionReportLogI->updateLinks", //$NON-NLS-1$
                    "EngineExceptionI : " + e.getMessage(), //$NON-NLS-1$
                    0,
                    0,
                    "ERROR");
            throw new EngineExceptionI(Messages.getString("MemorySessionReportLogI.37")
                    + sessionId, e);
        }
        return ret;
    }

    /**
     * this method copies the given session informations into current session engine
     *
     * @param sde
     * @throws EngineExceptionI if no session informations are given
     */
    public int updateSession(ISessionDataExchange sde) throws EngineExceptionI {
        // Copies the whole header into the engine. The version copied here is what refreshSession
        // later checks to choose how action states are rebuilt. Always returns 0.
        int ret = 0;
        // A null header raises EngineExceptionI. When called from refreshSession, that marks the
        // report -1 and is wrapped again with the session id.
        if (sde != null) {
            mainEngine.setBeginDate(sde.getBeginDate());
            mainEngine.setEndDate(sde.getEndDate());
            mainEngine.setSessionName(sde.getName());
            mainEngine.setSessionMsg(sde.getMessage());
            mainEngine.setSessionStatus(sde.getStatus());
            mainEngine.setSessionIter(sde.getIter());
            mainEngine.setExecutionMode(sde.getExecutionMode());
            mainEngine.setLaunchMode(sde.getLaunchMode());
            mainEngine.setGuestHost(sde.getGuestHost());
            mainEngine.setConfiguration(sde.getConfiguration());
            mainEngine.setVersion(sde.getVersion());
        } else {
            throw new EngineExceptionI(Messages.getString("MemorySessionReportLogI.38"));
        }
        return ret;
    }

}
