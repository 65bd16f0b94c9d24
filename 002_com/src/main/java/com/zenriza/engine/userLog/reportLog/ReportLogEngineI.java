/*
 * Aggregates one report-log manager per configured log name in a concurrent map keyed by that
 * name, and fans queries, purges and deletes out to those managers. fillLstLogManager must run
 * first. It builds, initializes and connects a ReportLogManagerI for each parameter entry whose
 * userLogName equals the default name and that names a userLogClass. It also keeps the first
 * manager's user log in uLog for GUI CRUD work. getAllSessions and getAllInactiveSessions merge
 * the per-manager results into one key-sorted map, logging and skipping a manager that fails.
 * clean releases every manager, then empties the map and uLog.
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
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 *Gestion de log des resultats d'execution de runtime (runtime logs)<br>
 *<br>
 *Manage runtime logs.<br>
 */
public class ReportLogEngineI {

    /**
     * Keyed by log name; a non-null result from put is how fillLstLogManager detects a name
     * registered twice.
     */
    public Map<String, ReportLogManagerI> lstLogManager = new ConcurrentHashMap<>();

    IUserLogI uLog = null; // USE TO MANAGE CRUD OPERATIONS IN GUI OF RUNTIME LOG
                           // FIRST LOG MANAGER REGISTERED

    public ReportLogEngineI() {
        super();
    }

    public void clean() {
        Iterator<ReportLogManagerI> it = lstLogManager.values().iterator();
        ReportLogManagerI rlm;
        while (it.hasNext()) {
            rlm = it.next();
            rlm.clean();
        }
        // Cleared only after each manager has released its own resources in the loop above, so no
        // manager leaves the map without its clean call.
        lstLogManager.clear();
        uLog = null; // Points on one LogManager
    }

    /**
     * The result is a TreeMap, so sessions come back ordered by key, and when two logs return the
     * same key the manager iterated later overwrites the earlier entry. nbSessions and the filters
     * go unchanged to every manager, so the limit applies per log rather than to the merged total.
     */
    public Map<String, ISessionDataExchange> getAllSessions(int nbSessions, List<SessionFilterCriteria> lstfilters) {
        Map<String, ISessionDataExchange> itRet;
        Map<String, ISessionDataExchange> ret = new TreeMap<>();
        Iterator<ReportLogManagerI> it = lstLogManager.values().iterator();
        ReportLogManagerI rLogM;
        ISessionDataExchange tempSDE = null;
        String keySDE = null;
        while (it.hasNext()) {
            rLogM = it.next();
            try {
                itRet = rLogM.getLstSessions(nbSessions, lstfilters);
                Iterator<String> it2 = itRet.keySet().iterator();
                while (it2.hasNext()) {
                    keySDE = it2.next();
                    tempSDE = itRet.get(keySDE);
                    tempSDE.setLogName(rLogM.logName);
                    ret.put(keySDE, tempSDE);
                }
            } catch (EngineExceptionI e) {
                // A failing log only produces warnings; the remaining logs are still queried and
                // whatever was gathered is returned.
                Global.dLog.write("ReportEngineServer", "ReportLogEngineI->getAllSessions", "Log :" + rLogM.logName + ", EngineExceptionI : " + e.getMessage(), 3, 0, "WARNING");
                Global.dLog.write("ReportEngineServer", "ReportLogEngineI->getAllSessions", e.getStackTraceString(), 5, 0, "WARNING");
            }
        }
        return ret;
    }

    /**
     * Unlike getAllSessions, a null map from a manager is tolerated here. Failures are logged at
     * ERROR level and that log is skipped.
     */
    public Map<String, ISessionDataExchange> getAllInactiveSessions() {
        Map<String, ISessionDataExchange> itRet;
        Map<String, ISessionDataExchange> ret = new TreeMap<>();
        ReportLogManagerI rLogM;
        Iterator<ReportLogManagerI> it = lstLogManager.values().iterator();
        while (it.hasNext()) {
            rLogM = it.next();
            try {
                itRet = rLogM.getLstInactiveSessions();
                if (itRet != null) {
                    ret.putAll(itRet);
                    // The map returned by the manager is emptied once its entries are copied into
                    // ret, so the caller only ever holds the merged copy.
                    itRet.clear();
                }
            } catch (EngineExceptionI e) {
                Global.dLog.write("ReportEngineServer", "ReportLogEngineI->getAllInactiveSessions", "Log :" + rLogM.logName + ", EngineExceptionI : " + e.getMessage(), 3, 0, "ERROR");
                Global.dLog.write("ReportEngineServer", "ReportLogEngineI->getAllInactiveSessions", e.getStackTraceString(), 5, 0, "ERROR");
            }
        }
        return ret;
    }

    /**
     * Returns 0 whatever each manager purged, because the managers' counts are not added to ret.
     * An exception from one manager ends the loop, so managers after it are not purged.
     */
    public int purgeLogs(Date untilDate, List<String> filters, List<Integer> statusList, boolean currentRuntime) throws EngineExceptionI {
        int ret = 0;
        Iterator<ReportLogManagerI> it = lstLogManager.values().iterator();
        ReportLogManagerI rlm;
        while (it.hasNext()) {
            rlm = it.next();
            rlm.purgeLogs(untilDate, filters, statusList, currentRuntime);
        }
        it = null;
        rlm = null;
        return ret;
    }

    /**
     * Count-based variant of the fan-out above; it also returns 0, and an exception stops the
     * remaining managers.
     */
    public int purgeLogs(int nbSessions, List<String> filters, List<Integer> statusList, boolean currentRuntime) throws EngineExceptionI {
        int ret = 0;
        Iterator<ReportLogManagerI> it = lstLogManager.values().iterator();
        ReportLogManagerI rlm;
        while (it.hasNext()) {
            rlm = it.next();
            rlm.purgeLogs(nbSessions, filters, statusList, currentRuntime);
        }
        it = null;
        rlm = null;
        return ret;
    }

    /**
     * Purges one named log with currentRuntime forced to false, and returns that manager's count.
     * logName must be one registered by fillLstLogManager.
     */
    public int purgeLog(String logName, Date untilDate, List<String> filters, List<Integer> statusList) throws EngineExceptionI {
        int ret = 0;

        ReportLogManagerI rlm = lstLogManager.get(logName);
        ret = rlm.purgeLogs(untilDate, filters, statusList, false);

        return ret;
    }

    /**
     * Logs the manager's failure and rethrows it wrapped with a localized message; returns 0 on
     * success.
     */
    public int deleteSession(String sessionId, String pLogName, int logLevel) throws EngineExceptionI {
        int ret = 0;
        ReportLogManagerI rlm = null;

        try {
            rlm = lstLogManager.get(pLogName);
            rlm.deleteSession(sessionId, logLevel);
        } catch (EngineExceptionI e) {
            Global.dLog.write("ReportEngineServer", "ReportLogEngineI->deleteSession", "EngineExceptionI : " + e.getMessage(), 0, 0, "ERROR");
            throw new EngineExceptionI(Messages.getString("ReportLogEngineI.0"), e); //$NON-NLS-1$
        }
        return ret;

    }

    public IUserLogI getuLog() {
        return uLog;
    }

    /**
     * Returns 0 on success. Any failure, including a non-zero init code or a duplicate name, is
     * logged to the console and rethrown wrapped, so callers get an exception rather than -1.
     */
    public int fillLstLogManager() throws EngineExceptionI {
        int ret = 0;
        ReportLogManagerI rLM;
        String className;
        String userLogName;

        try {
            Global.dLog.write("ReportEngineServer", "ReportLogEngineI --> fillLstLogManager()", Messages.getString("ReportLogEngineI.4"), 0, 0, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

            for (Map<String, String> map : Global.getAllLogParameters().values()) {

                userLogName = map.get("userLogName"); //$NON-NLS-1$

                // Only entries whose userLogName equals the default name are loaded; entries
                // without a userLogClass are skipped below.
                if ((userLogName != null) && userLogName.equals(Global.USERLOG_DEFAULT_NAME)) {
                    className = map.get("userLogClass"); //$NON-NLS-1$
                    rLM = null;

                    if (className != null) {
                        rLM = new ReportLogManagerI(userLogName);
                        // init returns 0 on success; any other code aborts the whole load with an
                        // exception.
                        if (0 == rLM.init()) {

                            // Open connection with log database
                            rLM.connect();

                            // Runs after connect, with force set to false.
                            rLM.updateLog(false);

                            // A LOG NAME REGISTERED TWICE IS AN ERROR
                            if (lstLogManager.put(userLogName, rLM) != null) {
                                throw new EngineExceptionI(String.format(Messages.getString("ReportLogEngineI.duplicateName"), userLogName));
                            } else if (uLog == null) { //$NON-NLS-1$
                                // Only the first registered manager's user log is kept; later
                                // managers don't replace it.
                                uLog = rLM.uLog;
                            }

                        } else {
                            throw new EngineExceptionI(Messages.getString("ReportLogEngineI.5")); //$NON-NLS-1$
                        }
                    }
                }
            }

            Global.dLog.write("ReportEngineServer", "ReportLogEngineI --> fillLstLogManager()", Messages.getString("ReportLogEngineI.6"), 0, 0, "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$

        } catch (Exception e) {
            Global.getConsoleLogger().error(Messages.getString("ReportLogEngineI.7"), e); //$NON-NLS-1$

            ret = -1; // OPERATION IN ERROR
            throw new EngineExceptionI(e);
        }

        return ret;
    }

}
