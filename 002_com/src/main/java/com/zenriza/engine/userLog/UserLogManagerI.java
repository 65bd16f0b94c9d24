/*
 * Each log event is turned into a record by the shared SessionRecorder, then either handed at once
 * to the writer chain or stored in allRecords under its unique name, depending on the engine's log
 * level at the time of the call. The constructor builds the writer chain once from the configured
 * log class, the Log4SessionLog switch and the synch mode. Stored records are written, sorted by
 * offset, only when closeSession sees status -1 or -2. Read queries go to reportLog rather than to
 * the writer chain, and initLog connects uLog before any write that needs a connection.
 */
package com.zenriza.engine.userLog;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.common.objects.LinkDataExchangeI;
import com.zenriza.engine.core.common.objects2.IActionDataExchange;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.main.ActionGraphLinkI;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.action.IAction;
import com.zenriza.engine.main.repository.IMemoryDelivery;
import com.zenriza.engine.userLog.log4j.Log4SessionLog;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.lang.reflect.Method;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Entry point to the user log of a session: sends session, action, property and link records
 * to the configured record writers, or keeps them back depending on the session log level.
 */
public class UserLogManagerI implements IUserLogManager 
{
	/**
	 * With synch the writer chain is used directly on the calling thread; any other mode wraps it
	 * in an AsynchRecordWriter, and synchFirstLog sets that writer's last flag to true.
	 */
	public enum SynchMode{
		synch,
		asynch,
		synchFirstLog
	};
	/**
	 * uLog receives writes through RecordWriter; reportLog answers the read queries (session,
	 * properties, links, actions, delivery).
	 */
	private IUserLogI uLog=null;
	private IUserLogI reportLog=null;
	/**
	 * Built once in the constructor; every write, filtered or flushed, goes through it.
	 */
	private IRecordWriter writer = null;

	private MainEngineI mainEngine=null;
	boolean connectionOpened=false;
	Method initUserLog	    ;
	Method createSession    ;
	Method restartSession   ;
	Method closeSession     ;
	Method addProcess       ;
	Method finalizeProcess  ;
	Method addAction        ;
	Method finalizeAction   ;
	Method addChildSession  ;
	Method reportProperty   ;
	Method reportLinkChanges;
	Method getSession  ;
	Method getLstProperties  ;
	Method getLstLinkChanges  ;
	Method getLstChildSessions  ;
	Method getLstClosedSessions  ;
	/**
	 * Creates every record this manager writes or stores.
	 */
	SessionRecorder sr = new SessionRecorder();
	/**
	 * Keyed by record unique name, so a later record with the same name replaces the earlier one;
	 * each call on the map is synchronized.
	 */
	Map<String, SessionRecorder.CommonRecord> allRecords =  Collections.synchronizedMap(new HashMap<>());

	/**
	 * constructor
	 * @param pMainEngine
	 * @throws EngineExceptionI
	 */
	public UserLogManagerI(MainEngineI pMainEngine) throws EngineExceptionI
	{
		try
		{
			mainEngine=pMainEngine;
			Global.dLog.write(mainEngine.getSessionName(),"UserLogManagerI()",Messages.getString("UserLogManagerI.0"),0,0,"INFO");

			// The class comes from the userLogClass log property and newInstance needs an
			// accessible no-argument constructor; the three reflection failures are logged and
			// wrapped below.
			@SuppressWarnings("unchecked")
			Class<IUserLogI> uLogClass = (Class<IUserLogI>) Class.forName(mainEngine.lstLogProperties.get("userLogClass"));
			uLog        = uLogClass.newInstance();
			
			// The engine's own mode wins; the property is used only when the engine has none, and
			// its text must equal an enum constant name or valueOf throws
			// IllegalArgumentException, which is not caught here.
			SynchMode synchMode = SynchMode.synch;
			if(pMainEngine.getSynchLogMode()==null) {
				String tmp = mainEngine.lstLogProperties.get("synchMode");
				if (tmp!=null) {
					synchMode = SynchMode.valueOf(tmp);
				}	
			} else {
				synchMode = pMainEngine.getSynchLogMode();
			}
			
			// One writer is used as is, two are combined in a MultiRecordWriter; with none
			// (EmptyUserLog and Log4SessionLog inactive) an empty MultiRecordWriter is built and
			// the asynch wrapper is skipped.
			List<IRecordWriter> writers = new ArrayList<>();
			if (Log4SessionLog.isActive()) {
				writers.add(new Log4SessionLog());
			}
			
			if(! (uLog instanceof EmptyUserLog)) {
				writers.add(new RecordWriter(uLog));
			}
			
			IRecordWriter rw; 
			if(writers.size() == 1) {
				rw = writers.get(0);
			} else {
				rw = new MultiRecordWriter(writers);
			}
			
			if(writers.size() > 0 && synchMode  != UserLogManagerI.SynchMode.synch) {
				writer = new AsynchRecordWriter(rw, pMainEngine.engineContext.getThreadName()+"-asynchLog",synchMode  == UserLogManagerI.SynchMode.synchFirstLog);
			} else {
				writer = rw;
			}

			// On the command line reads come from this session's own uLog; otherwise from the
			// server's shared log.
			if (Global.commandLine) {
				this.reportLog = this.uLog;
			}
			else {
				this.reportLog = Global.engineServer.getULog();
			}

			Global.dLog.write(mainEngine.getSessionName(),"UserLogManagerI()",Messages.getString("UserLogManagerI.1"),0,0,"DEBUG");

		}
		catch (ClassNotFoundException e)
		{
			Global.dLog.write(mainEngine.getSessionName(),"MainEngine -> UserLogManagerI()", Messages.getString("UserLogManagerI.2")+e.getMessage(),0,0,"ERROR");
			throw new EngineExceptionI(e);
		}
		catch(InstantiationException e)
		{
			Global.dLog.write(mainEngine.getSessionName(),"MainEngine -> UserLogManagerI()", Messages.getString("UserLogManagerI.3")+e.getMessage(),0,0,"ERROR");
			throw new EngineExceptionI(e);
		}
		catch (IllegalAccessException e)
		{
			Global.dLog.write(mainEngine.getSessionName(),"MainEngine -> UserLogManagerI()",Messages.getString("UserLogManagerI.4")+ e.getMessage(),0,0,"ERROR");
			throw new EngineExceptionI(e);
		}
	}
    /**
     * clears up internal variables and the kept records
     */
    @Override
    public void clear()
    {
    	// After this mainEngine and uLog are null, so the log-level checks and most other methods
    	// throw if called again.
    	mainEngine=null;
       	createSession    =null;
       	restartSession   =null;
       	closeSession     =null;
       	addProcess       =null;
       	finalizeProcess  =null;
       	addAction        =null;
       	finalizeAction   =null;
       	reportProperty   =null;
    	allRecords.clear();
       	if(uLog!=null){
       		uLog.cleanReportLog();
       		uLog = null;
       	}
    }

	@Override
	public IMemoryDelivery getSessionDelivery() throws EngineExceptionI {
		return reportLog.getSessionDelivery(mainEngine.getSessionID());
	}
	@Override
	public void initLog(Map<String,String>properties,String logName,String type) throws EngineExceptionI {
		// The type argument is ignored; uLog always gets "u".
		uLog.initLog(properties,logName,"u");
		uLog.connect();
		connectionOpened=true;
		Global.dLog.write(mainEngine.getSessionName(),"UserLogManagerI --> initUserLog",Messages.getString("UserLogManagerI.5"),0,0,"INFO");
	}
	/**
     * Creates a new row in the user log in order to keep track of session creation
     * @throws EngineExceptionI 
     */
	@Override
    public void createSession () throws EngineExceptionI
    {
    	Global.dLog.write(mainEngine.getSessionName(),"UserLogManagerI --> createSession",Messages.getString("UserLogManagerI.6"),0,0,"INFO");
		SessionRecorder.SessionStartRecord ssr = sr.createSessionStartRecord(this.mainEngine);
    	// True for log levels 0 to 99, where session records are kept back instead of written.
    	if (!filterSessions()){
    		writeRecord( ssr);
    	} else {
    		record(ssr);
    	}
    }

    /**
     * at session restart reset all reported records to empty list
     * @throws EngineExceptionI
     */
	@Override
    public void restartSession () throws EngineExceptionI
    {
    	// Records kept from the run before the restart are dropped so they cannot be flushed with
    	// the new run.
    	allRecords.clear();
    	SessionRecorder.SessionStartRecord ssr = sr.createSessionStartRecord(this.mainEngine);
		if (!filterSessions()){
    		writeRecord(ssr);
    	} else {
    		record(ssr);
    	}
    }

    /**
     * Reports the session end. In case of error or warning, all the records kept back
     * by the log level are written as well.
     * @throws EngineExceptionI 
     */
	@Override
    public void closeSession () throws EngineExceptionI 
    {
		try {
			// The closing flag is set for the whole method and reset in finally, even when a write
			// throws.
			mainEngine.setIsClosing(true);
			SessionRecorder.SessionEndRecord ser = sr.createSessionEndRecord(this.mainEngine);
			if (!filterSessions()){
				record(ser);
			}
			if(mainEngine.getSessionStatus() == -1 || mainEngine.getSessionStatus() == -2){
				//write all kept records, in offset order, only in case of error or warning
				if (filterSessions()){
					record(ser);// to make sure to have session end in case of error
				}
	
				// Ascending offset order, e.g. stored offsets 5, 2, 9 are written as 2, 5, 9.
				List<SessionRecorder.CommonRecord> sortedRecords = this.allRecords.values().stream().sorted(new Comparator<SessionRecorder.CommonRecord>() {
					@Override
					public int compare(SessionRecorder.CommonRecord o1, SessionRecorder.CommonRecord o2) {
						return o1.offset<o2.offset?-1:o1.offset==o2.offset?0:1;
					}
				}).collect(Collectors.toList());
	
				for (SessionRecorder.CommonRecord record : sortedRecords) {
					writeRecord( record);
				}
	
				return;
			}
			// With a level of 0 to 99 and a status other than -1 or -2 the end record is neither
			// written nor stored.
			if (!filterSessions()){
				writeRecord(ser);
			}
		}
		finally {
			mainEngine.setIsClosing(false);
		}
    }
    @Override
    public void closeConnection(){
		connectionOpened=false;
    }

    /**
     * Adds a new row to the user log with initial status when starting an action logic loop.
     * @throws EngineExceptionI 
     */
	@Override
    public void addAction (IAction action, int num) throws EngineExceptionI
    {
		SessionRecorder.ActionStartRecord record = sr.createActionStartRecord(action, num);
	    	// && binds before ||: write when a plain action is not filtered or a process is not
	    	// filtered. E.g. level 250 gives filterActions true and filterProcesses false, so
	    	// processes are written and plain actions are stored.
	    	if (!filterActions()&&!action.isProcess()||!filterProcesses()&&action.isProcess()){
	    		writeRecord(record);
	    	} else {
	    		record(record);
	    	}
    }
    @Override
    public void addActionLog (IAction action,IAction actionPath, String path, String message,int num) throws EngineExceptionI
    {
		SessionRecorder.ActionLogRecord  alr = sr.createActionLogRecord
    			(action,actionPath,path,message,num); 
    	if (!filterActions()&&!action.isProcess()||!filterProcesses()&&action.isProcess()){
    		writeRecord( alr);
    	} else {
    		record(alr);
    	}
    }

	@Override
	public void finalizeAction(IAction action,int num) throws EngineExceptionI
	{
		SessionRecorder.ActionEndRecord record = sr.createActionEndRecord(action, num);
		if (!filterActions()&&!action.isProcess()||!filterProcesses()&&action.isProcess()){
    		writeRecord( record);
    	} else {
    		record(record);
    	}
	}

    @Override
    public long getSessionActivityDelta()
    {
    	// Answered by uLog, not reportLog.
    	return uLog.getSessionActivityDelta();
    }
    /**
     * Reports the last update of the session to the user log.
     * @throws EngineExceptionI
     */
    @Override 
    public void updateSessionActivity() throws EngineExceptionI
    {
		SessionRecorder.SessionActivityRecord sar = sr.createSessionActivityRecord(this.mainEngine);
    	if (!filterSessions()){
    		writeRecord( sar);
    	} else {
    		record(sar);
    	}
    }
    @Override
	/**
    * Reports a child session of the given action.
    * @param act the dispatch or subsession-exec action
    * @param iteration the iteration in which this subsession is spawned 
    * @param sessId the subsession id 
    * @throws EngineExceptionI
    */
    public void  addChildSession (IAction act,int iteration,String sessId) throws EngineExceptionI
    {
		SessionRecorder.ChildSessionRecord csr = sr.createChildSessionRecord(act, iteration, sessId);
    	if (!filterSessions()){
    		writeRecord( csr);
    	} else {
    		record(csr);
    	}
    }

    @Override
    public void reportProperty(IAction action,Variable var,int num) throws EngineExceptionI
    {
		SessionRecorder.VariableRecord vr  = sr.createVariableRecord(mainEngine, action, var, num);
    	if (!filterProperties()){
    		writeRecord( vr);
    	} else {
    		record(vr);
    	}
    	
    }

    @Override
    public void reportLinkChanges(ActionGraphLinkI agl,Boolean withTxt, Date date) throws EngineExceptionI
    {
		SessionRecorder.LinkRecord lr  = sr.createLinkRecord(agl, withTxt, date);
    	if (!filterProperties()){
    		writeRecord( lr);
    	} else {
    		record(lr);
    	}
    }

	@Override
	public ISessionDataExchange getSession() throws EngineExceptionI {
		return reportLog.getSession(mainEngine);
	}

	@Override
	public Map<String, String> getLstChildSessions() throws EngineExceptionI {
		return reportLog.getLstChildSessions(mainEngine);
	}

	@Override
	public int getLstProperties(Map<String, Variable> lst) throws EngineExceptionI {
		// Passes the engine's variable count along with the map that reportLog fills; the returned
		// count comes from reportLog.
		int count = reportLog.getLstProperties(mainEngine, mainEngine.getNumVar(), lst);
		return count;
	}

	@Override
	public Map<String, LinkDataExchangeI> getLstLinkChanges()  throws EngineExceptionI {
		return reportLog.getLstLinkChanges(mainEngine);
	}
    @Override
    public int getActions(String sessionId,int sessIter, int numAction, Map<String, IActionDataExchange> lstAct) throws EngineExceptionI
    {
    	return this.reportLog.getActions(sessionId, sessIter, numAction, lstAct);
    }
    /**
     * Thresholds nest: levels 0–99 store everything, 100–199 write session records only, 200–299
     * also processes, 300–399 also plain actions, 400 and up write all. A negative level filters
     * nothing.
     */
    private boolean filterProperties() {
    	if (mainEngine.getLogLevel()>-1 && mainEngine.getLogLevel()<400) {
			return true;
		}
		return false;
	}
	private boolean filterActions() {
		if (mainEngine.getLogLevel()>-1 && mainEngine.getLogLevel()<300) {
			return true;
		}
		return false;
	}
	private boolean filterProcesses() {
		if (mainEngine.getLogLevel()>-1 && mainEngine.getLogLevel()<200) {
			return true;
		}
		return false;
	}
	private boolean filterSessions() {
		if (mainEngine.getLogLevel()>-1 && mainEngine.getLogLevel()<100) {
			return true;
		}
		return false;
	}
	/**
	 * reports the delivery record of the session
	 * @throws EngineExceptionI 
	 */
	@Override
	public void createDelivery() throws EngineExceptionI {
		SessionRecorder.DeliveryRecord dr = sr.createDeliveryRecord(this.mainEngine);
		if (!filterSessions()){
    		writeRecord(dr);
    	} else {
    		record(dr);
    	}
		
	}
	
	/**
	 * Same unique name overwrites; nothing is written until closeSession flushes on status -1 or
	 * -2.
	 */
	private void record(SessionRecorder.CommonRecord record) throws EngineExceptionI {
		this.allRecords.put(record.getUniqueName(), record);

	}	
	/**
	 * Public and not filtered by log level; every record passes through the writer chain built in
	 * the constructor.
	 */
	public void writeRecord(SessionRecorder.Record record) throws EngineExceptionI {
		writer.writeRecord(record);
	}


	/**
	 * Retries a failed write once, only when the log is an RdbmsUserLog and the cause is an
	 * SQLRecoverableException; if the retry also fails it is logged and the first exception is
	 * rethrown.
	 */
	final class RecordWriter implements IRecordWriter{
		
		IUserLogI log;
		
		public RecordWriter(IUserLogI log) {
			this.log=log;
		}
		
		@Override
		public void writeRecord(SessionRecorder.Record record) throws EngineExceptionI {
			try {
				log.writeRecord(record);
			} catch(EngineExceptionI e) {
				try {
					if(e.getCause() instanceof SQLRecoverableException && log instanceof RdbmsUserLog) {
						log.writeRecord(record);
						return;
					}
				} catch(Exception ex) {
					Global.getLogger().warn("Another exception while retrying previous failed operation",ex);
				}
				
				throw e;
			}
		}
	
	}
	/**
	 * True from initLog until closeConnection, which only resets the flag and does not disconnect
	 * uLog.
	 */
	@Override
	public boolean isConnected() {
		return connectionOpened;
	}
}
