/*
 * Wraps one user-log implementation for a named log. The constructor fetches that log's properties
 * from the repository, then loads and instantiates the class named by userLogClass by reflection.
 * It keeps the instance as uLog when it implements IUserLogI. Every other method delegates to
 * uLog, and the two session queries stamp each returned entry with this manager's log name.
 * ReportLogEngineI calls init, then connect, then updateLog before using a manager.
 */
package com.zenriza.engine.userLog.reportLog;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.rmi.SessionFilterCriteria;
import com.zenriza.engine.userLog.IUserLogI;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReportLogManagerI {

    public Class rLogClass;
    public Object rLogObject;
    public IUserLogI uLog;
    public Map<String, String> lstLogProperties;

    /**
     * Empty until the constructor assigns the name it was given.
     */
    String logName = ""; //$NON-NLS-1$

    /**
     * The implementation is cleaned through uLog first, while the references it may need are still
     * set; then the properties are cleared and all references dropped.
     */
    public void clean() {
        cleanReportLog();

        lstLogProperties.clear();

        lstLogProperties = null;
        rLogClass = null; // class is external so nothing to destroy (only reference)
        rLogObject = null;
    }

    /**
     * constructor
     * @param pName
     * @throws EngineExceptionI
     */
    public ReportLogManagerI(String pName) throws EngineExceptionI {
        super();

        logName = pName;
        lstLogProperties = Global.getLstLogParametersInRepository(logName);

        try {
            Global.dLog.write("ReportEngineServer", "ReportLogManagerI()", "Report Log Class : " + lstLogProperties.get("userLogClass"), 2, 2, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            // An unknown class name surfaces as ClassNotFoundException, which is logged and
            // rethrown as EngineExceptionI.
            rLogClass = Class.forName(lstLogProperties.get("userLogClass"));
            // The class needs an accessible no-argument constructor; otherwise
            // InstantiationException or IllegalAccessException is logged and rethrown wrapped.
            rLogObject = rLogClass.newInstance();
            // uLog is set only when the instance implements IUserLogI; otherwise it stays null,
            // and every delegating method below goes through uLog.
            if (rLogObject instanceof IUserLogI) {
                uLog = (IUserLogI) rLogObject;
            }
        } catch (ClassNotFoundException e) {
            Global.dLog.write("ReportEngineServer", "ReportLogManagerI()", "ClassNotFoundException :" + e.getMessage(), 0, 0, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            throw new EngineExceptionI("ReportLogManagerI() Exception", e); //$NON-NLS-1$
        } catch (InstantiationException e) {
            Global.dLog.write("ReportEngineServer", "ReportLogManagerI()", "InstantiationException :" + e.getMessage(), 0, 0, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            throw new EngineExceptionI("ReportLogManagerI() Exception", e); //$NON-NLS-1$
        } catch (IllegalAccessException e) {
            Global.dLog.write("ReportEngineServer", "ReportLogManagerI()", "IllegalAccessException :" + e.getMessage(), 0, 0, "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            throw new EngineExceptionI("ReportLogManagerI() Exception", e); //$NON-NLS-1$
        }

    }

    public void cleanReportLog() {
        uLog.cleanReportLog();
    }

    public int purgeLogs(Date untilDate, List<String> filters, List<Integer> statusList, boolean currentRuntime) throws EngineExceptionI {
        return uLog.purgeLogs(untilDate, filters, statusList, currentRuntime);
    }

    public int deleteSession(String sessionId, int logLevel) throws EngineExceptionI {
        return uLog.deleteSession(sessionId, logLevel);
    }

    public int init() throws EngineExceptionI {
        // Hands the repository properties, the log name and the mode "r" to the implementation.
        // The caller treats a return of 0 as success.
        return uLog.initLog(lstLogProperties, this.logName, "r"); //$NON-NLS-1$
    }

    public void updateLog(boolean force) throws EngineExceptionI {
        uLog.updateLog(force);
    }

    public String getVesion() throws EngineExceptionI {
        return uLog.getVersion();
    }

    /**
     * Stamps the log name on each session in the map the implementation returned, then returns
     * that same map.
     */
    public Map<String, ISessionDataExchange> getLstSessions(int nbSessions, List<SessionFilterCriteria> lstfilters) throws EngineExceptionI {
        ISessionDataExchange sde = null;
        Map<String, ISessionDataExchange> ret = uLog.getLstSessions(nbSessions, lstfilters);
        Iterator it = ret.values().iterator();

        while (it.hasNext()) {
            sde = (ISessionDataExchange) it.next();
            sde.setLogName(logName);
        }
        return ret;
    }

    /**
     * A null map from the implementation is passed back unchanged; otherwise every entry gets this
     * log's name.
     */
    public Map<String, ISessionDataExchange> getLstInactiveSessions() throws EngineExceptionI {
        Map<String, ISessionDataExchange> ret = null;
        ret = uLog.getLstInactiveSessions();

        if (ret != null) {
            ret.values().stream().forEach(sde -> sde.setLogName(logName));
        }
        return ret;
    }

    /**
     * Count-based purge that returns nothing, unlike the date-based overload, which passes back
     * the implementation's count.
     */
    public void purgeLogs(int nbSessions, List<String> filters, List<Integer> statusList, boolean currentRuntime) throws EngineExceptionI {
        uLog.purgeLogs(nbSessions, filters, statusList, currentRuntime);
    }

    public void connect() throws EngineExceptionI {
        uLog.connect();
    }
}
