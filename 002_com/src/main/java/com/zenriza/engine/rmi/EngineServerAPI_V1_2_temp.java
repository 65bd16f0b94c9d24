/*
 * Adapts remote client calls to the engine server: most public methods unpack their arguments,
 * often from a loosely typed Map keyed by strings, forward them to the wrapped EngineServerI, and
 * turn the engine objects it returns into plain maps through toMap. Subclasses supply
 * getSessionInfo, and its client host keys logMethod's record of the last called method in the
 * shared map from EngineServerI.getMapUser. getConnectedClient and getRemoteSessions read that map
 * back. The get method sends several diagnostic functions into one sorted result map: threads,
 * clients, JVM monitoring, delivery parameters, connection tests and host lookup. Sessions start
 * through initSession or initSessionWithStream, which can fill ${engineName} placeholders in
 * variables and then execute the new session.
 */
package com.zenriza.engine.rmi;

import com.zenriza.engine.EngineServerI;
import com.zenriza.engine.Global;
import com.zenriza.engine.command.impl.InternalEngineCommandsI;
import com.zenriza.engine.common.delivery.DeliveryBuilder;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.CommonVersion;
import com.zenriza.engine.core.common.ParameterType;
import com.zenriza.engine.core.common.RemoteSessionInfo;
import com.zenriza.engine.core.common.objects2.IActionDataExchange;
import com.zenriza.engine.core.common.objects2.IActionDataExchangeExt;
import com.zenriza.engine.core.common.objects2.IEngineScheduleDetail;
import com.zenriza.engine.core.common.objects2.IIdDataExchange;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.core.common.objects2.SessionDataExchange;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.module.classloader.TorrimexClassLoaderRegistry;
import com.zenriza.engine.delivery.Delivery;
import com.zenriza.engine.delivery.Utils;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.connections.jdbc.TestConnection;
import com.zenriza.engine.main.repository.IDeliveryRepository;
import com.zenriza.engine.remote.RemoteSessionManagement;
import com.zenriza.engine.scheduler.impl.EngineSchedulerVersionI;
import com.zenriza.engine.service.Service;
import com.zenriza.engine.service.ServiceManager;
import com.drarara.xdi.engine.common.EngineFactory;
import com.drarara.xdi.engine.common.IRemoteSessionV01;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.drarara.xdi.engine.common.exceptions.SchedulerNotStartedExceptionI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;
import org.xml.sax.SAXException;

/**
 * Abstract class which contains all methods from remote API.
 *
 */
public abstract class EngineServerAPI_V1_2_temp implements IEngineClient {
    /**
     * Logger named after the concrete runtime class, so entries show the subclass rather than this
     * abstract type.
     */
    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Remote engine server
     */
    private EngineServerI engineServer = null;
    /**
     * When false, logMethod does nothing, so no per-host access record is kept for any call.
     */
    private boolean log;

    /**
     * Constructor
     *
     * @param pEngineServer Remote engine server
     */
    public EngineServerAPI_V1_2_temp(EngineServerI pEngineServer, boolean log) {
        // Almost every remote method delegates to this server, so it must be non-null before the
        // first call.
        this.engineServer = pEngineServer;
        this.log=log;
    }

    /**
     * Supplied by the subclass for the current remote caller; executeSession and restartSession
     * pass it to the server, and logMethod reads its client host.
     */
    protected abstract RemoteSessionInfo getSessionInfo();


    @Override
    public String encryptPassword(String pPasswordToEncrypt, String pKey) throws Exception {
        return Global.c(pPasswordToEncrypt, pKey);
    }

    public boolean isConnected() throws Exception {
        logMethod("isConnected");
        // Answers true whenever the call reaches this object; nothing on the server side is
        // checked.
        return true;
    }

    public void stopEngine(boolean pImmediate) throws Exception {
        logMethod("stopEngine");
        // Maps the boolean onto the same type/mode pair the Map overload uses: type 0 with mode 0
        // for immediate, mode 1 for a soft stop.
        this.engineServer.stopEngine(0, pImmediate ? 0 : 1);
    }

    @Override
    public void stopEngine(Map<String, Object> parameters) throws Exception {
        logMethod("stopEngine");
        // Each entry is optional; explicit "type" and "mode" integers take precedence over the
        // boolean flags derived below.
        Integer _mode = (Integer) parameters.get("mode");
        Integer _type = (Integer) parameters.get("type");
        Boolean immediate = (Boolean) parameters.get("immediate");
        Boolean restart = (Boolean) parameters.get("restart");
        Boolean wait = (Boolean) parameters.get("wait");

        int type;
        // Type comes from "type" if present, otherwise from "restart" (true gives 1, false gives
        // 0), and defaults to 0 when both are absent.
        if (_type != null) {
            type = _type;
        } else if (restart != null) {

            // restart == true => type = 1
            // restart == false => type = 0
            if (!restart) {
                type = 0;
            } else {
                type = 1;
            }
        } else {
            type = 0;
        }

        int mode;
        // Mode comes from "mode" if present; otherwise "immediate" true gives 0 and false or
        // absent gives 1. For example, {immediate:false, restart:true} yields type 1, mode 1.
        if (_mode != null) {
            mode = _mode;
        } else {
            if (immediate != null) {
                if (immediate) {
                    mode = 0;
                } else {
                    mode = 1;
                }
            } else {
                // Default = soft
                mode = 1;
            }
            // "wait" is only consulted when no explicit "mode" was given, and then overrides the
            // immediate flag: {immediate:true, wait:true} ends as mode 2.
            if (wait != null) {
                if (wait) {
                    // overwrite mode to wait
                    mode = 2;
                }
            }
        }

        this.engineServer.stopEngine(type, mode);
    }

    public String getEngineVersion() throws Exception {
        logMethod("getEngineVersion");
        return EngineServerI.getEngineTechnicalVersion();
    }

    public String getVersions() throws Exception {
        logMethod("getVersions");
        return this.engineServer.getVersions();
    }

    @Override
    public boolean existDelivery(Map<String, Object> parameters) throws Exception {
        logMethod("existDelivery");

        String deliveryName = (String) parameters.get("name");
        String dir = (String) parameters.get("dir");

        // Both the name and the directory may be absent from the map and are passed on as null.
        return this.engineServer.existDelivery(deliveryName, dir);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getLstDeliveries(Map<String, Object> parameters) throws Exception {
        logMethod("getLstDeliveries");

        // retrieve parameters
        String dir = parameters != null ? (String) parameters.get("dir") : null;
        // A null parameter map is accepted and means no directory and no date limit; a non-Long
        // "maxLastModifiedDate" fails the cast.
        Long maxlastModifiedDate = parameters != null ? (Long) parameters.get("maxLastModifiedDate") : null;

        return this.engineServer.getLstDeliveries(dir, maxlastModifiedDate);
    }

    /**
     * Determines whether the <code>Semaphore</code> factory should be used or
     * not for engines
     *
     * @param pPassword Password used to secure this operation
     * @return <code>true</code> if <code>Semaphore</code> are activated else
     * <code>false</code>
     * @throws Exception
     */
    public boolean getIsSemaphore(String pPassword) throws Exception {
        logMethod("getIsSemaphore");
        return this.engineServer.getIsSemaphore(pPassword);
    }

    public String setSemaphore(boolean pSemaphore, String pPasword) throws Exception {
        logMethod("setSemaphore");
        return this.engineServer.setSemaphore(pSemaphore, pPasword);
    }

    public int executeSession(String pSessionId) throws Exception {
        logMethod("executeSession");
        // The caller's session info travels with the request so the server knows who launched the
        // session.
        return this.engineServer.executeSession(pSessionId, getSessionInfo());
    }

    @Override
    public int stopSession(String sessionId, boolean waitMode) throws Exception {
        logMethod("stopSession");
        // waitMode is forwarded unchanged and its handling is left to the server.
        return this.engineServer.stopSession(sessionId, waitMode);
    }

    @Override
    public int purgeLogs(Date pUntilDate) throws Exception {
        logMethod("purgeLogs");
        // Purges by date only, with empty name filters, no status restriction and currentRuntime
        // false; the Map overload of purgeLogs offers the other options.
        return this.engineServer.purgeLogs(pUntilDate, Collections.emptyList(), Collections.emptyList(), false);
    }

    @Override
    public int deleteSession(String pSessionId) throws Exception {
        logMethod("deleteSession");
        return this.engineServer.deleteSession(pSessionId, 0);
    }

    @Override
    public int restartSession(String pSessionId) throws Exception {
        logMethod("restartSession");
        return this.engineServer.restartSession(pSessionId, getSessionInfo());
    }

    @Override
    public int restartSession(Map<String, Object> parameters) throws Exception {
        logMethod("restartSession");

        // Only "sessionId" is read; the String overload it calls records the method name a second
        // time.
        String pSessionId = (String) parameters.get("sessionId");

        return restartSession(pSessionId);
    }

    @Override
    public boolean isRunningSession(String pSessionId) throws Exception {
        logMethod("isRunningSession");
        return this.engineServer.isRunningSession(pSessionId);
    }

    @Override
    @Deprecated
    public int schedulePurgeLog(String pJobName, List<Map<String, Object>> pScheduleList, Map<String, Object> rules)
            throws Exception {
        logMethod("schedulePurgeLog");
        this.engineServer.schedulePurgeLog(pJobName, pScheduleList, rules);
        // The server's result is not inspected, so any call that does not throw reports 1.
        return 1;
    }

    public int scheduleDelivery(String pJobName, String pDeliveryName, int executionMode,
                                List<Map<String, Object>> pScheduleList) throws Exception {
        logMethod("scheduleDelivery");
        // A null schedule detail from the server becomes -10, anything else 1; the same convention
        // is used by the other scheduleDelivery overloads.
        if (this.engineServer.scheduleDelivery(pJobName, pDeliveryName, executionMode, pScheduleList) != null) {
            return 1;
        } else {
            return -10;
        }
    }

    public int scheduleDelivery(String pJobName, String pDeliveryName, int executionMode, String httpHost, int httpPort,
                                List<Map<String, Object>> pScheduleList) throws Exception {
        logMethod("scheduleDelivery");
        // The two trailing nulls leave the variable map and the log level unset for this schedule.
        if (this.engineServer.scheduleDelivery(pJobName, pDeliveryName, executionMode, httpHost, httpPort, pScheduleList, null,
                null) != null) {
            return 1;
        } else {
            return -10;
        }
    }

    @Override
    public List<String> getLstTriggers() throws Exception {
        logMethod("getLstTriggers");
        return this.engineServer.getLstTriggers();
    }

    @Override
    @Deprecated
    public List<java.util.Map<String, Object>> getLstSchedules(String jobName) throws Exception {
        logMethod("getLstSchedules");

        List<java.util.Map<String, Object>> result = new java.util.ArrayList<java.util.Map<String, Object>>();

        // Each schedule detail is flattened with toMap; null entries from the server are skipped
        // rather than added as nulls.
        for (IEngineScheduleDetail key : this.engineServer.getLstSchedules(jobName)) {
            IEngineScheduleDetail tmp = key;
            if (tmp != null) {
                result.add(tmp.toMap());
            }
        }

        return result;
    }

    @Override
    @Deprecated
    public java.util.Map<String, Object> getTriggerDetail(String triggerName) throws Exception {
        logMethod("getTriggerDetail");

        // A missing trigger yields null instead of a map.
        IEngineScheduleDetail tmp = this.engineServer.getTriggerDetail(triggerName);
        if (tmp != null) {
            return tmp.toMap();
        } else {
            return null;
        }
    }

    @Override
    @Deprecated
    public int removeJobTrigger(String triggerName) throws Exception {
        logMethod("removeJobTrigger");
        return this.engineServer.removeJobTrigger(triggerName);
    }

    public java.util.Map<String, java.util.Map<String, Object>> getLstInstanciatedIds(String sessionId, String altId)
            throws Exception {
        logMethod("getLstInstanciatedIds");

        // A TreeMap, so the result is ordered by id; a null answer from the server gives null,
        // while null entries are only dropped.
        java.util.Map<String, java.util.Map<String, Object>> result = new java.util.TreeMap<String, java.util.Map<String, Object>>();

        java.util.Map<String, IIdDataExchange> map = this.engineServer.getLstInstanciatedIds(sessionId, altId);
        if (map != null) {
            for (String key : map.keySet()) {
                IIdDataExchange o = map.get(key);
                if (o != null) {
                    result.put(key, o.toMap());
                }
            }

            return result;
        } else {
            return null;
        }
    }

    public java.util.List<String> getLstChildIds(String sessionId, String actionId) throws Exception {
        logMethod("getLstChildIds");
        return this.engineServer.getLstChildIds(sessionId, actionId);
    }

    public String getEngineName(String pSessionId) throws Exception {
        logMethod("getEngineName");
        return this.engineServer.getEngineName(pSessionId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Map<String, Object>> getDeliveries(Map<String, Object> parameters) throws Exception {
        // This method does not call logMethod, so it leaves no trace in the per-host access map.
        Map<String, Map<String, Object>> map = new HashMap<>();
        String dir = parameters != null ? (String) parameters.get("dir") : null;
        List<String> list = null;
        // "ids" is used only when it is a List; any other value is ignored as if no id restriction
        // were given.
        if (parameters != null && parameters.get("ids") instanceof List) {
            list = (List<String>) parameters.get("ids");
        }
        List<Delivery> delivs = this.engineServer.getDeliveries(dir, null, list);
        // The result is keyed by delivery name, so two deliveries with the same name keep only the
        // later one.
        for (Delivery deliv : delivs) {
            map.put(deliv.getName(), Utils.deliveryToMap(deliv));
        }
        return map;
    }

    public int getActionStatus(String pSessionId, String pActionId) throws Exception {
        logMethod("getActionStatus");
        return this.engineServer.getActionStatus(pSessionId, pActionId);
    }

    public String getActionId(String pSessionId, String actionName) throws Exception {
        logMethod("getActionId");
        return this.engineServer.getActionId(pSessionId, actionName);
    }

    public String getActionCode(String sessionId, String pActionId) throws Exception {
        logMethod("getActionCode");
        return this.engineServer.getActionCode(sessionId, pActionId);
    }

    public String getActionExecutedCode(String pSessionId, String pActionId) throws Exception {
        logMethod("getActionExecutedCode");
        return this.engineServer.getActionExecutedCode(pSessionId, pActionId);
    }

    public java.util.Map<String, Object> aggregateVariable(String pSessionId, String pActionId, String pVvariableName,
                                                           int pFunction, String pStartingPath) throws Exception {
        logMethod("aggregateVariable");
        // The literal "$NO_SCRIPT$" is passed where aggregateVariables passes its valueFilter
        // argument.
        IVariable var = this.engineServer.aggregateVariable(pSessionId, pActionId, pVvariableName, pFunction,
                pStartingPath, "$NO_SCRIPT$");//$NON-NLS-1$
        if (var != null) {
            return var.toMap();
        } else {
            return null;
        }
    }

    public java.util.Map<String, java.util.Map<String, Object>> aggregateVariables(String pSessionId, String pActionId,
                                                                                   List<String> variableNames, int pFunction, String pStartingPath, String valueFilter)
            throws Exception {
        logMethod("aggregateVariable");

        java.util.Map<String, java.util.Map<String, Object>> result = new java.util.HashMap<String, java.util.Map<String, Object>>();

        // Each name is aggregated with a separate server call; names without a result are left out
        // of the map.
        for (String pVvariableName : variableNames) {
            IVariable var = this.engineServer.aggregateVariable(pSessionId, pActionId, pVvariableName, pFunction,
                    pStartingPath, valueFilter);
            if (var != null) {
                result.put(pVvariableName, var.toMap());
            }
        }

        // An empty result, including an empty name list, is reported as null rather than as an
        // empty map.
        if (result.size() > 0) {
            return result;
        } else {
            return null;
        }
    }

    public java.util.Map<String, java.util.Map<String, Object>> aggregateVariables(String pSessionId, String pActionId,
                                                                                   List<String> variableNames, int pFunction, String pStartingPath) throws Exception {
        logMethod("aggregateVariable");

        java.util.Map<String, java.util.Map<String, Object>> result = new java.util.HashMap<String, java.util.Map<String, Object>>();

        for (String pVvariableName : variableNames) {
            // Uses the server's five-argument aggregateVariable, without a value filter, unlike
            // the overload above.
            IVariable var = this.engineServer.aggregateVariable(pSessionId, pActionId, pVvariableName, pFunction,
                    pStartingPath);
            if (var != null) {
                result.put(pVvariableName, var.toMap());
            }
        }

        // As above, no aggregated variable at all yields null.
        if (result.size() > 0) {
            return result;
        } else {
            return null;
        }
    }

    @Override
    public java.util.Map<String, Object> getActionVariable(String pSessionId, String pActionId, String pVariableName)
            throws Exception {
        logMethod("getActionVariable");
        IVariable var = this.engineServer.getActionVariable(pSessionId, pActionId, pVariableName);
        if (var != null) {
            return var.toMap();
        } else {
            return null;
        }
    }

    public java.util.Map<String, Object> getActionInfo(String pSessionId, String pActionId) throws Exception {
        logMethod("getActionInfo");
        IActionDataExchange tmp = this.engineServer.getActionInfo(pSessionId, pActionId);
        if (tmp != null) {
            return tmp.toMap();
        } else {
            return null;
        }
    }

    @Override
    public java.util.Map<String, Object> getActionExtInfo(String pSessionId, String pActionId) throws Exception {
        logMethod("getActionExtInfo");
        IActionDataExchangeExt tmp = this.engineServer.getActionExtInfo(pSessionId, pActionId);
        if (tmp != null) {
            return tmp.toMap();
        } else {
            return null;
        }
    }

    @Override
    public java.util.Map<String, Object> getSessionInfo(String pSessionId) throws Exception {
        logMethod("getSessionInfo");

        // A null id returns null without asking the server.
        if (pSessionId == null) {
            return null;
        }
        ISessionDataExchange sess = this.engineServer.getSessionInfo(pSessionId);
        // A session object whose id is null is treated like a missing session.
        if (sess != null && sess.getId() != null) {
            return sess.toMap();
        } else {
            return null;
        }
    }

    public java.util.Map<String, java.util.Map<String, Object>> getActionLstVariables(String pSessionId,
                                                                                      String pActionId) throws Exception {
        logMethod("getActionLstVariables");

        // Sorted by variable name; null from the server gives null, whereas getLstSessionErrors
        // returns an empty map in that case.
        java.util.Map<String, java.util.Map<String, Object>> result = new java.util.TreeMap<String, java.util.Map<String, Object>>();

        java.util.Map<String, Variable> map = this.engineServer.getActionLstVariables(pSessionId, pActionId);
        if (map != null) {
            for (String key : map.keySet()) {
                IVariable o = map.get(key);
                if (o != null) {
                    result.put(key, o.toMap());
                }
            }

            return result;
        } else {
            return null;
        }
    }

    @Override
    public java.util.Map<String, java.util.Map<String, Object>> getLstSessionErrors(String pSessionId)
            throws Exception {
        logMethod("getLstSessionErrors");

        // Keeps null-valued entries out and returns an empty map, never null, when the server has
        // no errors.
        java.util.Map<String, java.util.Map<String, Object>> result = new java.util.TreeMap<String, java.util.Map<String, Object>>();
        java.util.Map<String, Variable> map = this.engineServer.getLstSessionErrors(pSessionId);
        if (map != null) {
            for (String key : map.keySet()) {
                Variable o = map.get(key);
                if (o != null) {
                    result.put(key, o.toMap());
                }
            }

            return result;
        }
        return result;

    }

    public java.util.Map<String, java.util.Map<String, Object>> getLstSessionWarnings(String pSessionId)
            throws Exception {
        logMethod("getLstSessionWarnings");

        if (pSessionId == null) {
            // Returns an immutable empty map for a null id rather than calling the server.
            return java.util.Collections.emptyMap();
        }
        return Variable.getVariableMap(this.engineServer.getLstSessionWarnings(pSessionId));
    }

    @Override
    public java.util.Map<String, java.util.Map<String, Object>> getLstRootSessionVariables(String pSessionId)
            throws Exception {
        logMethod("getLstRootSessionVariables");

        if (pSessionId == null) {
            return java.util.Collections.emptyMap();
        }

        return Variable.getVariableMap(this.engineServer.getLstRootSessionVariables(pSessionId));
    }


    public void setActionVariableByName(String pSessionId, String pVariableName, java.util.Map<String, Object> newVar)
            throws Exception {
        logMethod("setActionVariableByName");
        // Rebuilds a Variable from the client's map before handing it to the server; the cast
        // requires Variable.getVariable to return a Variable.
        this.engineServer.setActionVariableByName(pSessionId, pVariableName, (Variable) Variable.getVariable(newVar));
    }



    /**
     * Per-client access record kept in the shared map from EngineServerI.getMapUser;
     * getRemoteSessions reads the date field directly.
     */
    public class LogRMI{
        Date date;
        String lastMethodName;

        /**
         * Milliseconds since the epoch of the last recorded call, or null before setMethod has
         * ever run.
         */
        public Long getTime(){
            if (date!=null)
                return date.getTime();
            else
                return null;
        }

        public String getMethod(){
            return lastMethodName;
        }

        /**
         * Stamps the current time together with the name, so time and method always describe the
         * same call.
         */
        public void setMethod(String methodName){
            date=new Date();
            lastMethodName=methodName;
        }
    }

    /**
     * Records the last method called by the remote client, keyed by client host
     *
     * @param methodName Name of the called method
     */
    private  void logMethod(String methodName){
        // Records the call against the client host; any exception here is only logged, so
        // bookkeeping cannot make the remote call fail.
        if(this.log) {
            try {

                String ip=getSessionInfo().getClientHost();

                // Calls with no known client host are not recorded.
                if (ip!=null) {
                    LogRMI log = EngineServerI.getMapUser().get(ip);
                    // The first call from a host creates its record; later calls reuse and
                    // overwrite it, so only the most recent method per host is kept.
                    if (log == null) {
                        log = new LogRMI();
                        EngineServerI.getMapUser().put(ip, log);
                    }
                    log.setMethod(methodName);
                }

            } catch (Exception e) {
                logger.warn("unexpected",e);
            }
        }
    }

    @Override
    public java.util.Map<String, java.util.Map<String, Object>> getLstSession(java.util.Map<String, Object> criteria) throws Exception {
        logMethod("getLstSession");

        // The whole criteria map becomes one filter object, sent as a single-element list.
        java.util.List<SessionFilterCriteria> list = new java.util.ArrayList<SessionFilterCriteria>();
        list.add(new SessionFilterCriteria(criteria));
        // "nbSessions" must be present: the cast to int unboxes, so a missing value throws before
        // the server is asked.
        int nbSessions = (int) criteria.get("nbSessions");

        java.util.Map<String, java.util.Map<String, Object>> tmp = SessionDataExchange.getSessionMap(this.engineServer.getLstSession(nbSessions, list));

        return tmp;
    }

    @SuppressWarnings("unchecked")
    public String initSessionWithStream(Object istream, Map<String, Object> parameters) throws Exception {
        try {
            logMethod("initSessionWithStream");
            // The opaque stream argument must be an InputStream, otherwise the cast fails and the
            // exception is logged and rethrown below.
            InputStream inputStream = (InputStream) istream;

            String sessionName = (String) parameters.get("sessionName");
            String deliveryName = (String) parameters.get("fileName");
            String context = (String) parameters.get("launchMode");
            String guestHost = (String) parameters.get("guestHost");
            String parentSessionId = (String) parameters.get("parentSessionId");
            Integer parentSessionIter = (Integer) parameters.get("parentSessionIter");
            String guestRuntimeHost = (String) parameters.get("guestRuntimeHost");
            Integer guestRuntimePort = (Integer) parameters.get("guestRuntimePort");
            String sessionConfiguration = (String) parameters.get("configuration");
            Integer overrideUserLogLevel = (Integer) parameters.get("logLevel");
            Integer parentLevel = (Integer) parameters.get("parentLogLevel");


            // The delivery name comes from the "fileName" key and the context from "launchMode";
            // the literal false is forwarded unchanged.
            String sessionId = this.engineServer.initSessionWithStream(inputStream, sessionName, deliveryName, false, context, guestHost, parentSessionId, parentSessionIter,
                    guestRuntimeHost, guestRuntimePort, sessionConfiguration, overrideUserLogLevel, parentLevel);


            // The flag is expected as a String; Boolean.valueOf is true only for "true" ignoring
            // case, so anything else, including absence, skips execution.
            boolean doExecute = Boolean.valueOf((String) parameters.get("executeAfterInit"));//NOSONAR

            if (doExecute) // Call executeSession if executeAfterInit activated
            {
                // Placeholder variables are applied before execution starts, so the session
                // already sees the substituted values.
                Object o = parameters.get("executeAfterInit.variables");
                if (o instanceof Map<?,?>) {
                    handleSessionVariablesPlaceHolders(sessionId, (Map<String, Map<String, Object>>) o);
                }
                executeSession(sessionId);
            }

            return sessionId;

        } catch (Exception e) {//NOSONAR logged and rethrow
            // Failures are logged here and then rethrown unchanged so the client still receives
            // them.
            logger.warn("unexpected",e);
            throw e;
        }
    }

    @Override
    public void soapServerAction(Map<String, Object> parameters) throws Exception {
        logMethod("soapServerAction");
        if (parameters != null) {
            // Only the actions "build", "stop" and "start" are acted on; any other value, a
            // missing action or a null map does nothing.
            if (parameters.get("action") != null && parameters.get("action").equals("build"))
                engineServer.getWsdlAPI().initWSDL();
            else if (parameters.get("action") != null && parameters.get("action").equals("stop"))
                ServiceManager.INSTANCE.stopService("http");
            else if (parameters.get("action") != null && parameters.get("action").equals("start"))
                ServiceManager.INSTANCE.startService("http");

        }
    }

    public String getApiVersion() throws Exception {
        logMethod("getApiVersion");
        return com.zenriza.engine.core.common.CommonVersion.getVersion();
    }

    @SuppressWarnings("unchecked")
    public String initSession(String deliveryName, Map<String, Object> parameters) throws Exception {
        logMethod("initSession");
        // "variables" is cast to a map of strings, so the client must send string values.
        Map<String, String> variables = (Map<String, String>) parameters.get("variables");

        String sessionId = this.engineServer.initSession(deliveryName, parameters, variables);

        // Same String-based flag as in initSessionWithStream: only "true", ignoring case, triggers
        // execution.
        boolean doExecute = Boolean.valueOf((String) parameters.get("executeAfterInit"));//NOSONAR


        if (doExecute) // Call executeSession if executeAfterInit activated
        {
            Object o = parameters.get("executeAfterInit.variables");
            if (o instanceof Map<?,?>) {
                handleSessionVariablesPlaceHolders(sessionId, (Map<String, Map<String, Object>>) o);
            }
            executeSession(sessionId);
        }

        return sessionId;
    }

    @Override
    public String executeDelivery(String deliveryName, Map<String, Object> parameters) throws Exception {
        logMethod("executeDelivery");
        String sessionId = this.initSession(deliveryName, parameters);

        // The id "-1" is treated as a failed initialisation and is not executed; it is still
        // returned to the caller.
        if (!sessionId.equals("-1")) {//NOSONAR
            this.engineServer.executeSession(sessionId, getSessionInfo());
        }

        return sessionId;
    }

    @Override
    public Map<String, Object> waitSession(Map<String, Object> parameters) throws Exception {
        logMethod("waitSession");

        String sessionId = (String) parameters.get("sessionId");

        // Blocks the calling thread until the session's worker thread has finished.
        MainEngineI session = this.engineServer.getMainEngine(sessionId);
        // The worker thread may not exist yet right after launch, so waitForThread is used first
        // so that join has a thread to wait on.
        if (session.getThread() == null) {
            session.waitForThread();
        }
        session.getThread().join();
        Map<String, Object> map = new HashMap<>();
        String returnCodePath = (String) parameters.get("returnCodePath");
        String deliveryName = (String) parameters.get("deliveryName");
        // When a return code path is given, the variable it resolves to is parsed as an integer; a
        // non-numeric value throws NumberFormatException.
        if (returnCodePath != null) {
            Variable returnCodeVariable = session.getEngineContext().getExpressionVariable(returnCodePath, deliveryName);
            if (returnCodeVariable != null) {
                map.put("returnCode", Integer.parseInt(returnCodeVariable.getValue()));
            }
        }
        // Falls back to the session status only when no return code was found, e.g. no path given
        // or the variable missing; a parsed value such as "3" stays 3.
        map.computeIfAbsent("returnCode", s -> session.getSessionStatus());
        return map;
    }

    @Override
    public void putDelivery(Object delivery, Map<String, Object> parameters) throws Exception {

        logMethod("putDelivery");

        String name = (String) parameters.get("name");
        String toDir = (String) parameters.get("toDir");

        // The name is mandatory; without it nothing is written and the call fails.
        if (name != null) {

            // The delivery content must arrive as an InputStream; toDir selects the target
            // repository and is passed through even when null.
            InputStream inputStream = (InputStream) delivery;
            Global.getRepository(toDir).putDelivery(inputStream, name);

        } else {
            throw new Exception(Messages.getString("EngineServerAPI_V1_2_temp.3")); //$NON-NLS-1$
        }
    }

    public java.util.Map<String, java.util.Map<String, Object>> getLstSessionVariables(String pSessionId)
            throws Exception {
        logMethod("getLstSessionVariables");
        // Unlike the warning and root-variable methods, a null id is not checked here and goes
        // straight to the server.
        return Variable.getVariableMap(this.engineServer.getSessionLstVariables(pSessionId));
    }

    @SuppressWarnings("unchecked")
    @Override
    public int purgeLogs(Map<String, Object> parameters) throws Exception {
        logMethod("purgeLogs");

        // Both limits are optional, but at least one must be present or the call returns -1.
        Integer nbSessions = (Integer) parameters.get("nbSessions");
        java.util.Date untilDate = (java.util.Date) parameters.get("untilDate");

        Map<String, Map<String, Object>> mapSession = (Map<String, Map<String, Object>>) parameters.get("sessionName");
        List<String> filters = new ArrayList<>();
        // Collects the non-empty "filter" entries of each map under "sessionName"; the outer keys
        // are ignored and null maps are skipped.
        if (mapSession != null) {
            for (Map<String, Object> map : mapSession.values()) {
                if (map != null) {
                    String filter = (String) map.get("filter");
                    if (filter != null && !filter.isEmpty()) {
                        filters.add(filter);
                    }
                }
            }
        }

        // Missing "statusList" and "currentRuntime" default to an empty list and false.
        List<Integer> statusList = (List<Integer>) parameters.getOrDefault("statusList", Collections.emptyList());
        boolean currentRuntime = (boolean) parameters.getOrDefault("currentRuntime", false);
        // nbSessions wins when both are given: {nbSessions:10, untilDate:d} purges by count only.
        if (nbSessions != null) {
            return engineServer.purgeLogs(nbSessions.intValue(), filters, statusList, currentRuntime);
        } else if (untilDate != null) {
            return engineServer.purgeLogs(untilDate, filters, statusList, currentRuntime);
        } else {
            // must specify either nbSessions or untilDate
            return -1;
        }
    }

    @Override
    public int markInactiveSessionsAsDead() throws Exception {
        logMethod("markInactiveSessionsAsDead");
        return engineServer.markInactiveSessionsAsDead();
    }

    @SuppressWarnings("unchecked")
    public java.util.Map<String, Object> getLogProperties(Map<String, Object> criteria) throws EngineExceptionI {
        logMethod("getLogProperties");
        // The criteria are ignored; the double cast through Map<?,?> only changes the map's
        // generic type.
        return (Map<String, Object>) (Map<?,?>) Global.getLstLogParametersInRepository(Global.USERLOG_DEFAULT_NAME);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> get(Map<String, Object> parameters) throws Exception {
        logMethod("get");
        // A TreeMap, so the answer is ordered by function name; keys of the request that match no
        // known function are ignored.
        Map<String, Object> mapReturn = new TreeMap<>();
        for (Entry<String, Object> entry : parameters.entrySet()) {
            String function = entry.getKey();
            if (function.equals(EngineFactory.FUNCTION_THREAD)) {
                mapReturn.put(EngineFactory.FUNCTION_THREAD, getAllThreads());
            } else if (function.equals(EngineFactory.FUNCTION_CLIENT_RMI)) {
                mapReturn.put(EngineFactory.FUNCTION_CLIENT_RMI, getConnectedClient());
            } else if (function.equals(EngineFactory.FUNCTION_MONITORING_SUMMARY)) {
                mapReturn.put(EngineFactory.FUNCTION_MONITORING_SUMMARY, getMonitoringSummary());
            } else if (function.equals(EngineFactory.FUNCTION_GET_DELIVERY_PARAMS)) {
                // The value is either the delivery name as a String or a map with name, trigger,
                // noScheduleInfo, forceAnalyze, lastModifiedDate and dir; lastModifiedDate is
                // defaulted but not used afterwards.
                Object o = entry.getValue();
                String name = null;
                String trigger = null;
                Boolean noScheduleInfo = null;
                Boolean force = null;
                Long lastModifiedDate = null;
                String repository = null;
                if (o instanceof String) {
                    name = (String) o;
                } else if (o instanceof Map<?,?>) {
                    Map<String, Object> mapParam = (Map<String, Object>) o;
                    name = (String) mapParam.get("name");
                    trigger = (String) mapParam.get("trigger");
                    noScheduleInfo = (Boolean) mapParam.get("noScheduleInfo");
                    force = (Boolean) mapParam.get("forceAnalyze");
                    lastModifiedDate = (Long) mapParam.get("lastModifiedDate");
                    repository = (String) mapParam.get("dir");
                }

                // Handle defaults
                if (force == null) {
                    force = false;
                }
                if (noScheduleInfo == null) {
                    noScheduleInfo = false;
                }
                if (lastModifiedDate == null) {
                    lastModifiedDate = 0L;
                }


                // A null repository is passed through as is; force asks the repository to analyse
                // the delivery again.
                Delivery delivObj = Global.getRepository(repository).getDelivery(name, force);

                if (delivObj != null) {
                    Map<String, Object> map = Utils.deliveryToMap(delivObj);
                    // Unless noScheduleInfo is set, the delivery's own "parameters" are replaced
                    // by the merged schedule and file values from getDeliveryScheduleParameter.
                    if (!noScheduleInfo) {
                        map.remove("parameters");
                        map.put("parameters", getDeliveryScheduleParameter(repository, name, "Deliveries", trigger));
                    }
                    mapReturn.put(EngineFactory.FUNCTION_GET_DELIVERY_PARAMS, map);
                } else {
                    // A missing delivery throws, which abandons the whole request including
                    // results already gathered for other functions.
                    throw new Exception(Messages.getString("EngineServerAPI_V1_2_temp.4") + name + Messages.getString("EngineServerAPI_V1_2_temp.5")); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else if (function.equals(EngineFactory.FUNCTION_TEST_CONNECTION)) {
                // The warning is written on every test-connection request before the test runs.
                logger.warn(
                        "This method can return wrong results in some cases and should not be used. You should consider upgrading your Analytics installation to prevent this."); //$NON-NLS-1$
                mapReturn.put(EngineFactory.FUNCTION_TEST_CONNECTION, testConnection((Map<String, String>) entry.getValue()));
            } else if (function.equals(EngineFactory.FUNCTION_TEST_DELIVERY_CONNECTION)) {
                mapReturn.put(EngineFactory.FUNCTION_TEST_DELIVERY_CONNECTION,
                        testConfiguredDeliveryConnection((Map<String, String>) entry.getValue()));
            } else if (function.equals(EngineFactory.FUNCTION_GET_INETADDRESS)) {
                // Only the keys of this map are used, as host names or addresses to resolve.
                Map<String, Object> mapParam = (Map<String, Object>) entry.getValue();
                mapReturn.put(EngineFactory.FUNCTION_GET_INETADDRESS, getInetAddress(mapParam));
            }
        }

        return mapReturn;
    }

    /**
     * Retrieve Delivery shedule's parameter from schedule level or delivery
     * level
     *
     * @param repository
     * @param deliveryName
     * @param group
     * @param triggerName
     * @return File's variable
     * @throws Exception
     * @throws SAXException
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> getDeliveryScheduleParameter(String repository, String deliveryName, String group,
                                                                          String triggerName) throws Exception, SAXException, IOException {
        // Delivery jobs are looked up by the delivery name within the given group, "Deliveries"
        // when called from get.
        JobDetail job = engineServer.getJobDetail(deliveryName, group);
        Map<String, Object> mapVariableMemory = null;
        if (job != null && triggerName != null) {
        	// The trigger's entry in the job data map is expected to be a map holding "variables";
        	// a missing trigger entry raises NullPointerException, which falls back to no
        	// scheduled values.
        	try{
        		mapVariableMemory = (Map<String, Object>) ((Map<String, Object>) job.getJobDataMap().get(triggerName)).get("variables"); //$NON-NLS-1$
        	}
        	catch(NullPointerException e){
        		mapVariableMemory = new HashMap<>();
        	}
        } else {
            mapVariableMemory = new HashMap<>();
        }

        // The delivery is read without forcing a new analysis; its declared parameters supply
        // values that the schedule does not override.
        Delivery delivObj = Global.getRepository(repository).getDelivery(deliveryName, false);

        Map<String, Object> mapVariableFile = (Map<String, Object>) Utils.deliveryToMap(delivObj).get("parameters"); //$NON-NLS-1$

        Map<String, Map<String, Object>> mapReturn = new HashMap<>();

        // Schedule DataMap
        for (Entry<String, Object> entry : mapVariableMemory.entrySet()) {
            Map<String, Object> mapParam = new HashMap<>();

            // Scheduled variable paths are reduced to plain names, e.g. "~/LIMIT" becomes "LIMIT",
            // so they match the keys of the delivery's parameter map.
            String strip = entry.getKey().replace("/*/", "").replace("~/", ""); //$NON-NLS-1$ //$NON-NLS-2$
            mapParam.put("value", entry.getValue()); //$NON-NLS-1$
            // Values from the schedule are flagged as overrides; file values below carry only
            // "value" and no flag.
            mapParam.put("override", true); //$NON-NLS-1$
            mapReturn.put(strip, mapParam);
        }

        // File variables (retrieve variables parameters not overridden)
        for (Entry<String, Object> entry : mapVariableFile.entrySet()) {
            // Scheduled values were stored first, so a name present in both keeps the scheduled
            // value.
            if (!mapReturn.containsKey(entry.getKey())) {
                Map<String, Object> mapParam = new HashMap<>();
                mapParam.put("value", ((Map<String, Object>) entry.getValue()).get("value")); //$NON-NLS-1$ //$NON-NLS-2$
                mapReturn.put(entry.getKey(), mapParam);
            }
        }

        return mapReturn;
    }

    private Map<String, InetAddress> getInetAddress(Map<String, Object> mapParam) throws UnknownHostException {
        Map<String, InetAddress> ret = new HashMap<>();
        for (String ip : mapParam.keySet()) {
            // Resolution failures are not caught, so one unknown host throws UnknownHostException
            // and ends the whole get call.
            ret.put(ip, InetAddress.getByName(ip));
        }
        return ret;
    }

    /**
     * Test connection by variables
     * @param param Map containing connection's parameter
     * @return Exception's message if error occurred
     */
    private String testConnection(Map<String, String> param) {
        String driver = param.get(ParameterType.driver.name());
        String url = param.get(ParameterType.url.name());
        String user = param.get(ParameterType.user.name());
        String password = param.get(ParameterType.password.name());
        String moduleName = param.get(ParameterType.moduleName.name());
        try {
            // A password is first passed through getIsSemaphore with a fixed string and then
            // through getStringAsciiInfo, and the result is what the test uses.
            if (password != null) {
                engineServer.getIsSemaphore("Incorrect Semaphore"); //$NON-NLS-1$
                password = engineServer.getStringAsciiInfo(password);
            }
            TestConnection.testConnection(driver, url, user, password, moduleName);
            // Success is reported as null; any failure is returned as its localized message
            // instead of being thrown.
            return null;
        } catch (Exception e) {//NOSONAR
            return e.getLocalizedMessage();
        }
    }

    /**
     * Test connection in configured delivery
     * @param params Map containing connection's parameter
     * @return Exception's message if error occurred
     */
    private String testConfiguredDeliveryConnection(Map<String, String> params) {
        String repository = params.get("dir");
        String deliveryName = params.get(ParameterType.deliveryName.name());
        String configurationName = params.get(ParameterType.configuration.name());
        String connectionName = params.get(ParameterType.connectionName.name());
        try {
            // Reads both the raw delivery file and its parsed form from the repository selected by
            // "dir".
            File delivFile = Global.getRepository(repository).getDeliveryFile(deliveryName);
            Delivery baseDelivery = Global.getRepository(repository).getDelivery(deliveryName, false);


            DeliveryBuilder builder = new DeliveryBuilder(configurationName);
            // The raw file is rebuilt for the requested configuration and parsed against the base
            // delivery, so the connection reflects the configured values.
            InputStream newDelivery = builder.pipedBuild(new FileInputStream(delivFile));
            Delivery configuredDeliv = Utils.parseDelivery(newDelivery, null, null, null, baseDelivery);

            // Retrieve connection's parameter from connectionName
            Map<String, String> connParams = extractConnectionParams(configuredDeliv, connectionName);
            // Passes through testConnection, so the stored password takes the same
            // getStringAsciiInfo step as a client-supplied one.
            return testConnection(connParams);
        } catch (Exception e) {//NOSONAR
            return e.getLocalizedMessage();
        }
    }

    /**
     * Retrieve connection's parameter from connection name in delivery object
     * @param configuredDeliv Configured delivery
     * @param connectionName Connection's name
     * @return Connection parameters
     */
    private Map<String, String> extractConnectionParams(Delivery configuredDeliv, String connectionName) {
        Map<String, String> extracted = new HashMap<>();
        // Every connection is scanned; when several share the name the last one wins, and no match
        // leaves an empty map with null parameters.
        for (Delivery.Connection conn : configuredDeliv.getConnection()) {
            Map<String, String> connParams = conn.getConnectionParam();
            if (conn.getName().equals(connectionName)) {
                extracted.put(ParameterType.url.name(), connParams.get("JDBC.URL"));//NOSONAR can be something else than a JDBC ;-)
                extracted.put(ParameterType.driver.name(), connParams.get("JDBC.DRIVER"));//NOSONAR can be something else than a JDBC ;-)
                extracted.put(ParameterType.user.name(), connParams.get("JDBC.USER"));//NOSONAR can be something else than a JDBC ;-)
                extracted.put(ParameterType.password.name(), connParams.get("JDBC.PASSWORD"));//NOSONAR can be something else than a JDBC ;-)
                extracted.put(ParameterType.moduleName.name(), connParams.get("JDBC.MODULE"));//NOSONAR can be something else than a JDBC ;-)
            }
        }
        return extracted;
    }

    /**
     * Retrieve monitoring summary from MXBeans
     *
     * @return Map with runtime, VM, JIT compiler, OS and memory information
     */
    private Map<String, String> getMonitoringSummary() {

        NumberFormat format = NumberFormat.getNumberInstance();
        // A TreeMap, so entries come back sorted alphabetically by label rather than grouped by
        // section.
        Map<String, String> mapSummary = new TreeMap<>();

        // Monitoring of JVM
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();

        long duration = runtime.getUptime();

        // Uptime in milliseconds becomes hours:minutes:seconds, e.g. 3725000 ms gives 3725 s,
        // shown as "1:02:05"; hours are not capped at 24.
        String timeSpent = String.format("%d:%02d:%02d", duration / 1000 / 3600, (duration / 1000 % 3600) / 60, //$NON-NLS-1$
                (duration / 1000 % 60));

        mapSummary.put("Uptime", timeSpent); //$NON-NLS-1$

        mapSummary.put("Virtual Machine", runtime.getVmName()); //$NON-NLS-1$
        mapSummary.put("Vendor", runtime.getVmVendor()); //$NON-NLS-1$
        mapSummary.put("Name", runtime.getName()); //$NON-NLS-1$

        String args = ""; //$NON-NLS-1$
        for (String i : runtime.getInputArguments()) {
            // Arguments are joined with single spaces, leaving a trailing space after the last
            // one.
            args += i + " "; //$NON-NLS-1$
        }
        mapSummary.put("VM arguments", args); //$NON-NLS-1$

        mapSummary.put("Class path", runtime.getClassPath()); //$NON-NLS-1$
        mapSummary.put("Library path", runtime.getLibraryPath()); //$NON-NLS-1$
        if (runtime.isBootClassPathSupported()) {
            mapSummary.put("Boot class path", runtime.getBootClassPath()); //$NON-NLS-1$
        } else {
            mapSummary.put("Boot class path", "** Unsupported by the VM **"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // JIT
        CompilationMXBean compilation = ManagementFactory.getCompilationMXBean();
        duration = compilation.getTotalCompilationTime();
        timeSpent = String.format("%d,%02d", (duration / 1000), (duration)); //$NON-NLS-1$

        mapSummary.put("Total compile time", timeSpent); //$NON-NLS-1$
        mapSummary.put("JIT Compiler", compilation.getName()); //$NON-NLS-1$

        // Thread
        ThreadMXBean thread = ManagementFactory.getThreadMXBean();

        // getCurrentThreadCpuTime measures the thread running this call, in nanoseconds; the first
        // number printed is whole seconds.
        duration = thread.getCurrentThreadCpuTime();
        timeSpent = String.format("%d,%02d", ((duration / 1000) / 1000) / 1000, ((duration / 1000) / 1000)); //$NON-NLS-1$

        mapSummary.put("Process CPU Time", timeSpent + " seconds"); //$NON-NLS-1$ //$NON-NLS-2$

        mapSummary.put("Live threads", String.valueOf(thread.getThreadCount())); //$NON-NLS-1$
        mapSummary.put("Peak", String.valueOf(thread.getPeakThreadCount())); //$NON-NLS-1$
        mapSummary.put("Daemon threads", String.valueOf(thread.getDaemonThreadCount())); //$NON-NLS-1$
        mapSummary.put("Total threads started", //$NON-NLS-1$
                String.valueOf(thread.getTotalStartedThreadCount()));

        // Classes
        ClassLoadingMXBean classLoading = ManagementFactory.getClassLoadingMXBean();

        mapSummary.put("Current classes loaded", //$NON-NLS-1$
                String.valueOf(classLoading.getLoadedClassCount()));

        mapSummary.put("Total classes loaded", //$NON-NLS-1$
                String.valueOf(classLoading.getTotalLoadedClassCount()));
        mapSummary.put("Total classes unloaded", //$NON-NLS-1$
                String.valueOf(classLoading.getUnloadedClassCount()));

        // Memory
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();

        // Byte counts are divided by 1024 with integer truncation and formatted with the default
        // locale's grouping, e.g. 2097152 bytes shows as "2,048 kbytes" in English.
        mapSummary.put("Current heap size", //$NON-NLS-1$
                format.format(memory.getHeapMemoryUsage().getUsed() / 1024) + " kbytes"); //$NON-NLS-1$
        mapSummary.put("Maximum heap size", //$NON-NLS-1$
                format.format(memory.getHeapMemoryUsage().getMax() / 1024) + " kbytes"); //$NON-NLS-1$
        mapSummary.put("Committed memory", //$NON-NLS-1$
                format.format(memory.getHeapMemoryUsage().getCommitted() / 1024) + " kbytes"); //$NON-NLS-1$

        mapSummary.put("Pending finalization", //$NON-NLS-1$
                format.format(memory.getObjectPendingFinalizationCount()));

        // GC
        List<GarbageCollectorMXBean> listGc = ManagementFactory.getGarbageCollectorMXBeans();

        // Collectors are numbered from 1 in the order the JVM reports them, giving labels such as
        // "Garbage collector 1".
        int i = 1;
        for (GarbageCollectorMXBean bean : listGc) {
            duration = bean.getCollectionTime();
            timeSpent = String.format("%d,%02d", (duration / 1000), (duration)); //$NON-NLS-1$

            mapSummary.put("Garbage collector " + i, //$NON-NLS-1$
                    "Name=" + bean.getName() + " Collections=" //$NON-NLS-1$ //$NON-NLS-2$
                            + bean.getCollectionCount() + " Total time spent=" + timeSpent + " seconds"); //$NON-NLS-1$ //$NON-NLS-2$
            i++;
        }

        // OS
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();

        mapSummary.put("Operating system", os.getName()); //$NON-NLS-1$
        mapSummary.put("Architecture", os.getArch());//$NON-NLS-1$ 
        mapSummary.put("Number of processors", //$NON-NLS-1$
                String.valueOf(os.getAvailableProcessors()));

        // The physical memory and swap figures need the com.sun.management extension; if its class
        // is absent, the error is swallowed and these five entries are missing.
        try {
            mapSummary.put("Total physical memory", //$NON-NLS-1$
                    format.format(((com.sun.management.OperatingSystemMXBean) os).getTotalPhysicalMemorySize() / 1024)
                            + " kbytes"); //$NON-NLS-1$
            mapSummary.put("Free physical memory", //$NON-NLS-1$
                    format.format(((com.sun.management.OperatingSystemMXBean) os).getFreePhysicalMemorySize() / 1024)
                            + " kbytes"); //$NON-NLS-1$
            mapSummary.put("Total swap space", //$NON-NLS-1$
                    format.format(((com.sun.management.OperatingSystemMXBean) os).getTotalSwapSpaceSize() / 1024)
                            + " kbytes"); //$NON-NLS-1$
            mapSummary.put("Free swap space", //$NON-NLS-1$
                    format.format(((com.sun.management.OperatingSystemMXBean) os).getFreeSwapSpaceSize() / 1024)
                            + " kbytes"); //$NON-NLS-1$
            mapSummary.put("Committed virtual memory", //$NON-NLS-1$
                    format.format(((com.sun.management.OperatingSystemMXBean) os).getCommittedVirtualMemorySize() / 1024)
                            + " kbytes"); //$NON-NLS-1$
        } catch (NoClassDefFoundError e) {//NOSONAR no message required
        }
        return mapSummary;
    }

    /**
     * Retrieve map of client with additional info
     *
     * @return Map<String, Map<String, Object>> Map that contains client's
     * information
     */
    private Map<String, Map<String, Object>> getConnectedClient() {
        Map<String, LogRMI> map = EngineServerI.getMapUser();
        Map<String, Map<String, Object>> mapReturn = new HashMap<>();
        Map<String, Object> ret;
        LogRMI log;

        // Each client host maps to its last access time, in epoch milliseconds, and last called
        // method, as recorded by logMethod.
        for (Entry<String, LogRMI> entry : map.entrySet()) {
            ret = new HashMap<>();
            log = entry.getValue();
            ret.put(ParameterType.lastAccessTime.name(), entry.getValue().getTime());
            ret.put(ParameterType.lastAccessMethod.name(), entry.getValue().getMethod());
            mapReturn.put(entry.getKey(), ret);
        }

        return mapReturn;
    }

    /**
     * Retrieve all Java threads, stubs included
     *
     * @return List&lt;String&gt; List threads by this name : nameThread|cputime
     */
    private List<String> getAllThreads() {
        // Both flags ask the JVM to include locked monitors and synchronizers in the dump; only
        // the thread names and ids are used.
        ThreadInfo[] tabInfo = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);

        List<ThreadInfo> threadInfo = Arrays.asList(tabInfo);

        List<String> listRet = new ArrayList<>();

        long cputime;
        for (ThreadInfo info : threadInfo) {
            cputime = ManagementFactory.getThreadMXBean().getThreadCpuTime(info.getThreadId());

            // getThreadCpuTime returns -1 when measurement is unavailable or the thread has ended;
            // that is reported as 0, giving entries like "main|0".
            if (cputime == -1) {
                cputime = 0;
            }
            listRet.add(info.getThreadName() + "|" + cputime); //$NON-NLS-1$
        }

        return listRet;
    }

    @SuppressWarnings("unchecked")
    @Override
    public java.util.Map<String, Object> scheduleDeliv(Map<String, Object> parameters) throws Exception {
        logMethod("scheduleDelivery");

        // retrieve parameters

        String jobName = (String) parameters.get(ParameterType.jobName.name());
        Map<String, Object> mapScheduleParameter = (Map<String, Object>) parameters
                .get(ParameterType.scheduleParameters.name());
        String deliveryName = (String) parameters.get(ParameterType.deliveryName.name());
        List<Map<String, Object>> listSchedules = (List<Map<String, Object>>) parameters
                .get(ParameterType.listSchedules.name());
        String httpHost = (String) parameters.get(ParameterType.host.name());

        // The port may arrive as a String or an Integer; a missing value, another type or an
        // unparsable string all give -1.
        Object _httpPort = parameters.get(ParameterType.port.name());

        int httpPort = -1;
        if (_httpPort instanceof String) {
            try {
                httpPort = Integer.parseInt((String) parameters.get(ParameterType.port.name()));
            } catch (NumberFormatException e) {
                httpPort = -1;
            }
        } else if (_httpPort instanceof Integer) {
            try {
                httpPort = (Integer) parameters.get(ParameterType.port.name());
            } catch (NumberFormatException e) {
                httpPort = -1;
            }
        }

        // "executionType" must be present, since the cast to int unboxes it.
        int executionMode = (int) parameters.get(ParameterType.executionType.name());
        Integer logLevel = null;
        if (parameters.get(ParameterType.logLevel.name()) != null) {
            logLevel = (Integer) parameters.get(ParameterType.logLevel.name());
        }


        // call schedule method

        Map<String, Object> mapVariable = new HashMap<>();
        // A parameter map without a "variables" key is treated as the variables themselves and
        // wrapped, e.g. {A:1} becomes {variables:{A:1}}; otherwise it is passed on as given.
        if (mapScheduleParameter.get("variables") == null) {
            mapVariable.put("variables", mapScheduleParameter);
        } else {
            mapVariable = mapScheduleParameter;
        }

        return (Map<String, Object>) this.engineServer.scheduleDelivery(jobName, deliveryName, executionMode, httpHost,
                httpPort, listSchedules, mapVariable, logLevel).toMap();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> invokeCommand(Map<String, Object> parameters) throws Exception {
        // Runs one engine command and returns its console output as text instead of printing it on
        // the server.
        String command = (String) parameters.get("singleCommand");
        List<String> disableCommands = (List<String>) parameters.get("disableCommands");
        List<String> roles = (List<String>) parameters.get("roles");

        boolean disableExit = false;
        boolean disableConnect = false;
        boolean disablePut = false;
        // Only the names "exit", "connect" and "put" are recognised; other entries in the disable
        // list have no effect.
        if (disableCommands != null) {
            if (disableCommands.contains("exit")) {
                disableExit = true;
            }
            if (disableCommands.contains("connect")) {
                disableConnect = true;
            }
            if (disableCommands.contains("put")) {
                disablePut = true;
            }
        }

        // init output stream where logs are sent.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Everything the command prints goes into this in-memory buffer; baos.toString decodes it
        // with the platform default charset.
        PrintStream ps = new PrintStream(baos);

        Map<String, Object> ctx = new HashMap<>();
        // The concrete subclass must also implement IRemoteSessionV01, otherwise this cast fails;
        // the command then runs with a privileged remote session.
        InternalEngineCommandsI engineCommands = new InternalEngineCommandsI(ps, RemoteSessionManagement.INSTANCE.createPrivileged((IRemoteSessionV01) this), disableExit,
                disableConnect, disablePut, ctx);
        engineCommands.executeCommand(command);

        Map<String, Object> result = new HashMap<>();
        result.put("singleResult", baos.toString());
        // The context map is created here, may be filled by the command, and is returned to the
        // client alongside the output.
        result.put("context", ctx);

        return result;
    }

    @Override
    public Map<String, Object> getVersion() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("runtime", EngineServerI.getEngineTechnicalVersion());
        map.put("branding.engine", EngineServerI.getEngineBrandingVersion());
        map.put("scheduler", EngineSchedulerVersionI.getVersion());
        map.put("common", CommonVersion.getVersion());
        // The action-code version is loaded reflectively, so a failure there makes the whole
        // version request throw.
        map.put("action", getActionCodeVersion());
        map.put("command", Global.getCommandVersion());
        map.put("api", Global.getRMIApiVersion());

        return map;
    }

    private String getActionCodeVersion() throws ClassNotFoundException, InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException,
            IllegalArgumentException, InvocationTargetException {

        @SuppressWarnings("rawtypes")
        Class c = getClass().getClassLoader().loadClass("com.zenriza.engine.actionCodes.ActionCodeVersionI");
        Object o = c.newInstance();
        @SuppressWarnings("unchecked")
        Method m = c.getMethod("getVersion", (Class<?>[]) null);

        return (String) m.invoke(o, (Object[]) null);
    }

    public int scheduleDelivery(Map<String, Object> pParameterList) throws Exception {
        // Same 1 / -10 convention as the other scheduleDelivery overloads, here based on
        // scheduleDeliv's result map.
        if (this.scheduleDeliv(pParameterList) != null) {
            return 1;
        } else {
            return -10;
        }
    }

    public java.util.Map<String, Object> scheduleLogsPurge(String pJobName,
                                                           List<java.util.Map<String, Object>> pScheduleList, java.util.Map<String, Object> rules) throws Exception {
        logMethod("scheduleLogsPurge");
        // Unlike the deprecated schedulePurgeLog, the schedule details are returned to the client
        // as a map.
        IEngineScheduleDetail scheduleDetails = this.engineServer.schedulePurgeLog(pJobName, pScheduleList, rules);
        return scheduleDetails.toMap();
    }

    @Override
    public void pauseTrigger(Map<String, Object> parameters) throws Exception {
        logMethod("pauseTrigger");
        String triggerName = (String) parameters.get("triggerName");
        String triggerGroupName = (String) parameters.get("triggerGroupName");

        this.engineServer.pauseTrigger(triggerName, triggerGroupName);
    }

    @Override
    public void resumeTrigger(Map<String, Object> parameters) throws Exception {
        logMethod("resumeTrigger");
        String triggerName = (String) parameters.get("triggerName");
        String triggerGroupName = (String) parameters.get("triggerGroupName");

        this.engineServer.resumeTrigger(triggerName, triggerGroupName);
    }

    public java.util.Map<String, Object> getActionInfo(Map<String, Object> parameters) throws Exception {
        logMethod("getActionInfo2");

        String sessionId = (String) parameters.get("sessionId");
        String actionId = (String) parameters.get("actionId");
        Boolean getAltId = (Boolean) parameters.get("getAltIds");

        // Missing session or action ids give an empty map, not null.
        Map map = new HashMap<>();
        if (sessionId != null && actionId != null) {
            // Alternative ids are only fetched when "getAltIds" is true, and are stored under
            // "altIds" as maps keyed by id.
            if (getAltId != null && getAltId) {
                java.util.Map<String, IIdDataExchange> ex = this.engineServer.getActionAltIds(sessionId, actionId);
                if (ex != null) {
                    Map<String, Map<String, Object>> _map = new HashMap<>();
                    map.put("altIds", _map);
                    for (String id : ex.keySet()) {
                        _map.put(id, ex.get(id).toMap());
                    }
                }
            }
            IActionDataExchange iade = this.engineServer.getActionInfo(sessionId, actionId);
            if (iade != null) {
                // Merged after "altIds", so a same-named key in the action info overwrites it.
                map.putAll(iade.toMap());
            }

        }
        return map;
    }

    @Override
    public Map<String, Object> getRemoteSessions(Map<String, Object> parameters) throws Exception {
        Map<String, Object> ret = new HashMap<>();

        // Apis opened by client
        for (RemoteSessionInfo rsi : RemoteSessionManagement.INSTANCE.getActiveSessions()) {
            ret.put(rsi.getRemoteSessionId(), rsi.toMap());
        }


        // Classic remote api clients
        EngineServerI engineServer = Global.engineServer;
        for (Entry<String, LogRMI> entry : EngineServerI.getMapUser().entrySet()) {
            Map<String, Object> map  = new HashMap<>();
            // A fresh formatter per entry, set to GMT, so the last-access text does not depend on
            // the server's time zone.
            SimpleDateFormat df = new SimpleDateFormat();
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            map.put("lastAccess",df.format( entry.getValue().date));
            map.put("clientHost", entry.getKey());
            ret.put("IP:" + entry.getKey(), map);
        }

        return ret;
    }


    @Override
    public void removeDelivery(Map<String, Object> parameters) throws Exception {
        logMethod("deleteDelivery");

        String name = (String) parameters.get("name");
        String toDir = (String) parameters.get("dir");

        if (name != null) {
            IDeliveryRepository repo = Global.getRepository(toDir);

            // Only the default, non-webservice repository is checked against the engine scheduler
            // before deletion.
            if (repo.isDefault() && !repo.isWebservice()) {
                // Check if delivery is scheduled with engine scheduler
                try {
                    // A delivery that still has a job in the "Deliveries" group cannot be removed;
                    // the plain Exception thrown here is not caught by the scheduler catch below.
                    JobDetail jd = this.engineServer.getJobDetail(name, "Deliveries");
                    if (jd != null) {
                        throw new Exception(Messages.getString("EngineServerAPI_V1_2_temp.7")); //$NON-NLS-1$
                    }
                } catch (SchedulerNotStartedExceptionI e) {
                    // If the scheduler is not running, the check is skipped with a warning and the
                    // removal goes ahead.
                    logger.warn(e.getMessage());
                }
            }

            repo.removeDelivery(name);
        } else {
            throw new Exception(Messages.getString("EngineServerAPI_V1_2_temp.8")); //$NON-NLS-1$
        }
    }

    @Override
    public Map<String, Map<String, Object>> getRepositories(Map<String, Object> parameters) throws Exception {
        Map<String, Map<String, Object>> ret = new HashMap<>();
        // Each configured repository name maps to that repository's info, flattened with toMap.
        for (String name : Global.getRepositories()) {
            IDeliveryRepository repo = Global.getRepository(name);
            ret.put(name, repo.getInfo().toMap());
        }

        return ret;
    }

    private void handleSessionVariablesPlaceHolders(String sessionID, Map<String, Map<String, Object>> variablesMap) throws Exception {
        // The engine name is looked up for every variable; "${engineName}" in the variable name
        // and in each String value is replaced, e.g. with engine name E1, "${engineName}_out"
        // becomes "E1_out".
        for (String variableName : variablesMap.keySet()) {
            String engineName = getEngineName(sessionID);
            Map<String, Object> map = variablesMap.get(variableName);

            // replace var name
            variableName = variableName.replace("${engineName}", engineName);

            // Iterates over a copy of the keys so writing replaced values back cannot disturb the
            // iteration; the caller's maps are modified in place.
            for (String k : new HashSet<>(map.keySet())) {
                Object o = map.get(k);
                if (o instanceof String) {
                    map.put(k, ((String) o).replace("${engineName}", engineName));
                }
            }
            setActionVariableByName(sessionID, variableName, map);
        }
    }

    @Override
    public void reloadModules() throws Exception {
        TorrimexClassLoaderRegistry.INSTANCE.getModuleService().reloadAllModules();
    }

    @Override
    public void manageService(String operation, String serviceName) throws Exception {

        Service service = ServiceManager.INSTANCE.getService(serviceName);
        // An unknown service name and a null operation are rejected before any state changes, both
        // with the same message key.
        if (service == null) {
            throw new Exception(String.format(Messages.getString("EngineServerAPI_V1_2_temp.unknownService"), serviceName)); //$NON-NLS-1$
        }

        if (operation == null) {
            throw new Exception(String.format(Messages.getString("EngineServerAPI_V1_2_temp.unknownService"), operation)); //$NON-NLS-1$
        }
        // Only "start", "stop" and "restart" are accepted; any other operation throws with the
        // same message key as an unknown service.
        switch (operation) {

            case "start":
                service.start();
                return;
            case "stop":
                service.stop();
                return;
            case "restart":
                service.restart();
                return;
            default:
                throw new Exception(String.format(Messages.getString("EngineServerAPI_V1_2_temp.unknownService"), operation)); //$NON-NLS-1$
        }

    }

    @Override
    public List<String[]> getServicesInformations(
            String serviceName) throws Exception {
        // A null name returns one row per registered service; a named but unknown service throws.
        if (serviceName == null)
            return ServiceManager.INSTANCE.getServices().stream()
                    .map(this::getServiceInformations)
                    .collect(Collectors.toList());

        else {
            Service s = ServiceManager.INSTANCE.getService(serviceName);
            if (s == null)
                throw new Exception(
                        String.format(Messages.getString("EngineServerAPI_V1_2_temp.unknownService"), serviceName));
            return Collections.singletonList(getServiceInformations(s));
        }

    }

    private String[] getServiceInformations(Service s) {
        // Each row is name, current state and formatted duration, in that order.
        return new String[]{s.getName(), s.getState().toString(), s.getFormattedDuration()};
    }

}
