package com.zenriza.engine;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheBuilderSpec;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.zenriza.engine.common.monitoring.DeliveryStepContent;
import com.zenriza.engine.core.common.RemoteSessionInfo;
import com.zenriza.engine.core.common.objects2.ActionDataExchange;
import com.zenriza.engine.core.common.objects2.ActionDataExchangeExt;
import com.zenriza.engine.core.common.objects2.IActionDataExchange;
import com.zenriza.engine.core.common.objects2.IActionDataExchangeExt;
import com.zenriza.engine.core.common.objects2.IEngineScheduleDetail;
import com.zenriza.engine.core.common.objects2.IIdDataExchange;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.delivery.Delivery;
import com.zenriza.engine.main.ActionGraphLinkI;
import com.zenriza.engine.main.MainEngineEnv;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.action.IAction;
import com.zenriza.engine.main.action.statics.ActionStaticCode;
import com.zenriza.engine.main.action.statics.SessionStatic;
import com.zenriza.engine.main.repository.IDeliveryRepository;
import com.zenriza.engine.main.repository.internal.MemoryDelivery;
import com.zenriza.engine.manager.Action;
import com.zenriza.engine.manager.ActionCode;
import com.zenriza.engine.manager.ActionProcess;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.zenriza.engine.rmi.EngineServerAPI_V1_2_temp;
import com.zenriza.engine.rmi.SessionFilterCriteria;
import com.zenriza.engine.scheduler.EngineSchedulerI;
import com.zenriza.engine.scheduler.impl.EngineSchedulerVersionI;
import com.zenriza.engine.service.Service;
import com.zenriza.engine.service.ServiceManager;
import com.zenriza.engine.service.ServiceState;
import com.zenriza.engine.userLog.IUserLogI;
import com.zenriza.engine.userLog.UserLogI;
import com.zenriza.engine.userLog.UserLogManagerI;
import com.zenriza.engine.userLog.reportLog.MemorySessionReportLogI;
import com.zenriza.engine.userLog.reportLog.ReportLogEngineI;
import com.zenriza.engine.wsdl.SoapService;
import com.zenriza.engine.wsdl.WsdlAPI;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.drarara.xdi.engine.common.exceptions.OtherExceptionI;
import com.drarara.xdi.engine.common.exceptions.SchedulerNotStartedExceptionI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

/**
 * Entry point for the runtime's session, delivery, scheduler and semaphore operations. A session
 * is held in one of two maps and moves between them: lstEngines for live engines, lstLogSessions
 * for sessions known only from the report log. cleanMemoryClosedSessions moves finished engines
 * out to the log map, and restartSession moves them back.
 */
public class EngineServerI {
	/**
	 * Live sessions keyed by session id. This is a concurrent map because the stopping thread, the
	 * memory cleaner and remote callers read and modify it at the same time.
	 */
	Map<String, MainEngineI> lstEngines = new ConcurrentHashMap<String, MainEngineI>();
	/**
	 * Sessions that are in the report log but not in memory, keyed by session id.
	 * loadMainEngineFromReport only loads ids found here, so this map must be filled (see
	 * getLstLogSessions) before a session can be rebuilt from the report.
	 */
	Map<String, ISessionDataExchange> lstLogSessions = new ConcurrentHashMap<String, ISessionDataExchange>();

	/**
	 * Object to manage and access report log
	 */
	ReportLogEngineI reportLogEngine = null;

	MemoryCleanerI memoryCleaner = null;
	private ThreadPoolExecutor threadPool = null;

	SemaphoreManagerI semaphoreManager = null;
	String semaphore = null;
	public Object lock = new Object();

	private final Logger logger = LogManager.getLogger(this.getClass());


	/**
	 * Guava's LoadingCache cannot hold null values, so the loader returns Optional. An empty
	 * Optional is cached like any other value, which means a miss stays a miss until the entry
	 * expires, even if lstLogSessions gains the id in the meantime.
	 */
	private CacheLoader<String, Optional<MainEngineI>> mainEngineLoader = new CacheLoader<String, Optional<MainEngineI>>() {
 		@Override
 		public Optional<MainEngineI> load(String sessionId) {
 			return loadMainEngineFromReport(sessionId);
 		}
 	};

 	/**
 	 * The default entry expires 30 seconds after its last access. Setting the system property to a
 	 * CacheBuilderSpec string such as "maximumSize=100,expireAfterAccess=10s" replaces the whole
 	 * default, so an override that omits expiry keeps entries until they are evicted.
 	 */
 	private LoadingCache<String,Optional<MainEngineI>> mainEngineCache = cacheBuilderSpecProperty(
			"xdi.runtime.mainEngineCacheSpec",
			// default value
			CacheBuilder
			.newBuilder()
			.expireAfterAccess(30, TimeUnit.SECONDS)
			)
			.build(mainEngineLoader);

	/**
	 * Returns defaultValue when the property is unset. It also returns defaultValue, after logging
	 * a warning, when CacheBuilderSpec rejects the value, so a malformed spec never stops the
	 * class from loading.
	 */
	private static CacheBuilder<Object, Object> cacheBuilderSpecProperty(String propName, CacheBuilder<Object, Object> defaultValue) {
		String propValue = System.getProperty(propName);
		if(propValue == null){
			return defaultValue;
		}
		try {
			CacheBuilderSpec cacheBuilderSpec = CacheBuilderSpec.parse(propValue);
			return CacheBuilder.from(cacheBuilderSpec);
		} catch (IllegalArgumentException e) {
			Global.dLog.write(	"EngineServerI",
					"System property "+propName+" is not a valid CacheBuilderSpec "+propValue + ". Using default value instead",
					0, 0, "WARNING");
			return defaultValue;
		}
	}

	/**
	 * Main Constructor
	 *
	 * @throws EngineExceptionI
	 */
	public EngineServerI() throws EngineExceptionI {
		// The SOAP thread pool is created only when the configured size is non-empty. Otherwise
		// threadPool stays null and that null is what each engine receives through setExecutor. A
		// non-numeric size throws NumberFormatException, which the catch below does not handle.
		super();
		try {
			semaphoreManager = new SemaphoreManagerI();

			if(Global.soapServerThreadPoolSize!=null && !Global.soapServerThreadPoolSize.isEmpty())
				this.threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(Integer.parseInt(Global.soapServerThreadPoolSize));
		} catch (OtherExceptionI e) {
			throw new EngineExceptionI("Password managment exception, contact your supplier...", e);
		}

	}

	/**
	 * Start memory cleaner
	 */
	void startMemoryCleaner() {
		// The thread is a daemon so that the cleaner alone never keeps the JVM alive after a
		// shutdown.
		memoryCleaner = new MemoryCleanerI(this);
		Thread t = new Thread(memoryCleaner);
		t.setDaemon(true);
		t.setName("MemoryCleaner");
		t.start();
	}

	/**
	 * Start the report log engine
	 * @throws EngineExceptionI
	 */
	void startReportEngine() throws EngineExceptionI {
		Global.dLog.write("EngineServerI()", "Starting report engine...", 0, 0, "INFO");
		reportLogEngine = new ReportLogEngineI();
		int ret = 0;
		try {
			// fillLstLogManager signals failure by returning a non-zero value instead of throwing,
			// so both paths must end in EngineExceptionI.
			ret = reportLogEngine.fillLstLogManager();
		} catch (Exception e) {
			throw new EngineExceptionI("Error initializing the report log manager list", e);
		}
		if (ret != 0) throw new EngineExceptionI("Error initializing the session list");
		Global.dLog.write("EngineServerI()", "Report engine started", 0, 0, "INFO");
	}

	/**
	 * This field is set once and never cleared, so any stopEngine call after the first one throws.
	 * stoppingThreadLock makes the null check and the assignment atomic for concurrent callers.
	 */
	Thread stoppingThread;
	Object stoppingThreadLock = new Object();

	/**
	 * Stop the Engine
	 *
	 * @param typeStop 0 : normal stop // 1 : immediat stop
	 * @param typeSess 0 : exit without waiting for sessions, 1 : stop running sessions, other : wait for running sessions
	 */
	public void stopEngine(int typeStop, int typeSess) throws Exception {
		// Using a lock to make sure about concurrency
		synchronized (stoppingThreadLock) {

			// Check a stopping thread is not currently running
			if(stoppingThread!=null) throw new Exception("Runtime is already stopping");

			// Prepare the runnable to be called by a separate thread
			Runnable runnable = () -> {
				try {
					// The scheduler and execution services are stopped before the wait loop so
					// that no new session is started while running ones are drained.
					if(typeSess>0){
						// Stop the scheduler and execution services
						Service service = ServiceManager.INSTANCE.getService("scheduler");
						if(service!=null && service.getState() == ServiceState.Running) service.stop();

						service = ServiceManager.INSTANCE.getService("execution");
						if(service!=null && service.getState() == ServiceState.Running) service.stop();
					}

					// Wait for (or stop) running sessions
					boolean sessionToStop = true;
					// The loop repeats until one full pass finds no engine in status 2. join()
					// waits for each such engine's thread, and with typeSess 1 the engine is asked
					// to stop first. Other values of typeSess only wait.
					while(sessionToStop){
						sessionToStop = false;
						// With typeSess 0 the JVM exits on the first pass: exit code 0 for
						// typeStop 0, -1111 for typeStop 1. Any other typeStop value falls through
						// and waits like the default mode.
						if(typeSess==0) {
							// typeSess == 0 : exit without waiting for sessions
							if(typeStop==0) System.exit(0);
							else if(typeStop==1) System.exit(-1111);
						}
						for (MainEngineI me : lstEngines.values()) {
							if (me.getSessionStatus() == 2) {
								sessionToStop = true;
								if(typeSess==1) me.stopSession(false);
								me.getThread().join();
							}
						}
					}
					// The report log is cleaned only after every running session has finished
					// writing to it.
					reportLogEngine.clean();

					Service scheduler = ServiceManager.INSTANCE.getService("scheduler");
					if(scheduler!=null && scheduler.getState() == ServiceState.Running){
						scheduler.stop();
					}

					SoapService soap = (SoapService) ServiceManager.INSTANCE
							.getService("http");
					if (soap != null && soap.getState() == ServiceState.Running) {
						soap.stop();
					}

				} catch (InterruptedException e) {
					// Restores the interrupt flag that join() cleared before logging.
					Thread.currentThread().interrupt();
					logger.warn("Unexpected", e);					
				} catch (Exception e) {
					logger.warn("Unexpected", e);
				}
				// This is reached even after an exception above, so an immediate stop always ends
				// the process. A normal stop (typeStop 0) leaves the JVM running with its services
				// stopped.
				if(typeStop==1)System.exit(-1111);
			};
			
			stoppingThread = new Thread(runnable);
			stoppingThread.setName("Stopping Runtime");
			stoppingThread.start();
		}
	}

	/**
	 * Returns true if a Delivery exists for a given location. Can received filename or it relative path in the exchange directory
	 *
	 * @param pDelivName
	 * @return
	 * @throws Exception 
	 */
	public boolean existDelivery(String pDelivName, String repo) throws Exception {
		return Global.getRepository(repo).exists(pDelivName);
	}

	/**
	 * Return a list of Delivery
	 *
	 * @param maxlastModifiedDate
	 * @return
	 * @throws Exception 
	 */
	public List<String> getLstDeliveries(String dir, Long maxlastModifiedDate) throws Exception {
		return Global.getRepository(dir).getLstDeliveries(maxlastModifiedDate);
	}

	/**
	 * Return a list of Delivery
	 *
	 * @param maxlastModifiedDate
	 * @return
	 * @throws Exception 
	 */
	public List<Delivery> getDeliveries(String dir, Long maxlastModifiedDate, List<String> ids) throws Exception {
		
		IDeliveryRepository dr = Global.getRepository(dir);
		return dr.getDeliveries(ids, maxlastModifiedDate);
	}

	/**
	 * Returns the jobDetail for the specified jobName and groupName. Null if it doesen't exists
	 *
	 * @param jobName
	 * @param jobGroup
	 * @throws EngineExceptionI
	 * @throws SchedulerException
	 * @return JobDetail
	 */
	public JobDetail getJobDetail(String jobName, String jobGroup) throws SchedulerException, EngineExceptionI {
		return getEngineScheduler().getJobDetail(jobName, jobGroup);
	}

	/**
	 * Returns true if the String name is a valid semaphore
	 *
	 * @param name
	 * @return
	 */
	public boolean getIsSemaphore(String name) {
		return this.semaphoreManager.getIsSemaphore(name);
	}

	/**
	 * Set a boolean semaphore with name.
	 *
	 * @param value
	 * @param name
	 * @return
	 * @throws OtherExceptionI
	 */
	public String setSemaphore(boolean value, String name) throws OtherExceptionI {
		return this.semaphoreManager.setSemaphore(value, name);
	}

	/**
	 * Returns for a strig semaphore value the ascii info
	 *
	 * @param name
	 * @return
	 * @throws OtherExceptionI
	 */
	public String getStringAsciiInfo(String name) throws OtherExceptionI {
		return this.semaphoreManager.getStringAsciiInfo(name);
	}

	/**
	 * Return a boolean semaphore for a given name
	 *
	 * @param name
	 * @return
	 * @throws OtherExceptionI
	 */
	public boolean getBooleanSemaphore(String name) throws OtherExceptionI {
		return this.semaphoreManager.getBooleanSemaphore(name);
	}

	/**
	 * Set a "BYTE" semaphore
	 *
	 * @param key
	 * @return
	 * @throws OtherExceptionI
	 */
	public byte[] setByteSemaphore(byte[] key) throws OtherExceptionI {
		return this.semaphoreManager.setByteSemaphore(key);
	}

	/**
	 * Unset a "BYTE" semaphore
	 *
	 * @param key
	 * @return
	 * @throws OtherExceptionI
	 */
	public byte[] unsetByteSemaphore(byte[] key) throws OtherExceptionI {
		return this.semaphoreManager.unsetByteSemaphore(key);
	}

	//This variable will contain the user and related password log
	private static Map<String, EngineServerAPI_V1_2_temp.LogRMI> mapUser = Collections.synchronizedMap(new HashMap<String, EngineServerAPI_V1_2_temp.LogRMI>());
	/**
	 * @return the user map
	 */
	public static Map<String, EngineServerAPI_V1_2_temp.LogRMI> getMapUser() {
		return mapUser;
	}

	private static String runtimeTechnicalVersion = "";
	private static String runtimeBrandingVersion = "";

	static{
		// Both version strings start as "" and are replaced from the "engineVersions" bundle for
		// Global.locale.
		ResourceBundle bundle = ResourceBundle.getBundle("engineVersions",Global.locale);
		try{
			runtimeTechnicalVersion = bundle.getString("engineVersion");
		}
		catch (NullPointerException npe){}

		try{
			runtimeBrandingVersion = bundle.getString("engineBrandingVersion");
		}
		catch (NullPointerException npe){}
	}

	/**
	 * Initialize a main engine session It means creating essentially a main
	 * thread for a specific session. It also generates a new sessionID to
	 * identify uniquely the session
	 *
	 * @param deliveryName    Name of the delivery file to be executed
	 * @param parameters      session parameters
	 * @param variables       custom variables, they keep the initial values
	 * @return the session ID (to be used to manage session)
	 * @throws EngineExceptionI
	 */
	public String initSession(String deliveryName, Map<String, Object> parameters, Map<String, String> variables) throws EngineExceptionI {

		long startTime = System.currentTimeMillis();
		String vmid = null;
		if (Global.launchExecutionEngine) {

			// "dir" takes precedence over the older "repository" key, and "sessName" over
			// "sessionName".
			String configuration = parameters != null ? (String)parameters.get("configuration") : null;
			String repoName = parameters != null ? (String)parameters.get("dir") : null;
			// if new parameter is not set take old one
			if(repoName==null) repoName = parameters != null ? (String)parameters.get("repository") : null;
			
			String fullName = deliveryName;

			String sessName = parameters != null ? (String)parameters.get("sessName") : null;

			// if new parameter is not set take old one
			if (sessName == null) {
				sessName = parameters != null ? (String)parameters.get("sessionName") : null;
			}

			String parentSessionId = parameters != null ? (String)parameters.get("parentSessionId") : null;
			// A missing parentSessionIter defaults to 1. A non-Integer value throws
			// ClassCastException here, outside any try.
			Integer parentSessionIter = parameters != null && parameters.get("parentSessionIter") != null ? (Integer) parameters.get("parentSessionIter") : 1;

			Integer logLevel=null;
			try{
				// logLevel accepts an Integer or a numeric String. Any other value is silently
				// ignored and the engine keeps its own log level.
				logLevel = parameters != null && parameters.get("logLevel") != null ? (parameters.get("logLevel") instanceof Integer ? (Integer) parameters.get("logLevel")  : Integer.parseInt((String) parameters.get("logLevel") )) : null;
			}catch(Exception e){}

			Integer parentLogLevel=null;
			try{
				parentLogLevel = parameters != null && parameters.get("parentLogLevel") != null ? (Integer) parameters.get("parentLogLevel") : null;
			}catch(Exception e){}

			// Without a session name, the delivery name is used with each backslash turned into a
			// slash ("\\\\" is a regex matching one backslash), e.g. "dir\\flow" becomes
			// "dir/flow".
			sessName = sessName == null ? fullName.replaceAll("\\\\","/") : sessName;

			// verify if delivery effectively exists
			try {
				if (!existDelivery(deliveryName,repoName)) {
					throw new EngineExceptionI("Delivery doesn't exists");
				}
			} catch (Exception e1) {
				// Only the message is kept, so the original exception type and stack trace are
				// lost to the caller.
				throw new EngineExceptionI(e1.getMessage());
			}

			MainEngineI m = new MainEngineI(sessName, false, false);
		    m.setExecutor(threadPool);

		    m.setAsynchroneLog(parameters != null ? (UserLogManagerI.SynchMode) parameters.get("synchLogMode") : null);
			m.useDeliveryConfiguration(configuration);
			if(logLevel !=null)m.setLogLevel(logLevel);
			if(parentLogLevel !=null)m.setParentLogLevel(parentLogLevel);
			m.setParentSessionId(parentSessionId);
			m.setParentSessionIter(parentSessionIter);

			Object handlers = parameters != null ? parameters.get("handlers") : null;
			// The list cast is unchecked. An element that is not an EngineHandler throws
			// ClassCastException inside the loop, after earlier handlers were already added.
			if (handlers != null && handlers instanceof List<?>) {
				for (MainEngineI.EngineHandler handler: (List<MainEngineI.EngineHandler>)handlers) {
					m.addHandler(handler);
				}
			}

			m.setLaunchMode(parameters != null ? (String)parameters.get("launchMode") : null);
			m.setExecutionMode(parameters != null ? (String)parameters.get("executionMode") : null);
			m.setGuestHost(parameters != null ? (String)parameters.get("guestHost") : null);

			// The session id is created before the delivery is loaded and is returned to the
			// caller as the handle for all later calls.
			vmid = MainEngineEnv.createId();

			IDeliveryRepository repo =  Global.getRepository(repoName);

			try {
				m.initSession(repo.getMemoryDelivery(fullName,configuration), fullName, vmid);
			} catch (Exception e) {
				if (e instanceof EngineExceptionI) {
					throw (EngineExceptionI) e;
				}
				throw new EngineExceptionI(e);
			}
			if (variables != null && variables.size() > 0) {
				m.initVariables(variables);
			}
			long endTime = System.currentTimeMillis();
			long duration = endTime - startTime;
			lstEngines.put(vmid, m);
			Global.dLog.write(sessName, "MainEngine->initSession", "Prepare duration: " + duration, 0, 0, "DEBUG");
			return vmid;
		} else {
			throw new EngineExceptionI("This engine can't execute sessions");
		}
	}

	/**
	 * Initialize a session from a delivery stream
	 */
	public String initSessionWithStream(Object inFile, String sessName, String fileName, boolean pDebugMode, String startMode, String guestHost, String parentSessionId, Integer parentSessionIter, String guestRuntimeHost, Integer guestRuntimePort , String configuration, Integer logLevel, Integer parentLogLevel) throws EngineExceptionI {
		
		boolean forceStartSession = false;
		// A child session started in ACTION mode whose guest runtime host and port are this
		// runtime's own HTTP host and port is forced to start.
		if (parentSessionId != null && startMode!= null && guestRuntimeHost!=null && guestRuntimePort!=null && startMode.equals("ACTION") && Global.HTTP_HOST.equals(guestRuntimeHost) && guestRuntimePort.equals(Global.HTTP_PORT)) {
			// The guest runtime is this runtime: force the session start
			forceStartSession = true;
		}
		
		long startTime = System.currentTimeMillis();
		String vmid = null;
		MainEngineI m;
		if (Global.launchExecutionEngine) {

			try {

				if (sessName != null) m = new MainEngineI(sessName, pDebugMode, forceStartSession);
				else m = new MainEngineI(pDebugMode, forceStartSession);

				if(logLevel!=null)m.setLogLevel(logLevel);
				if(parentLogLevel!=null)m.setParentLogLevel(parentLogLevel);
				m.setParentSessionId(parentSessionId);
				if (parentSessionIter != null) m.setParentSessionIter(parentSessionIter);
				else m.setParentSessionIter(1);
				m.setLaunchMode(startMode);
				
				m.setExecutor(threadPool);

				m.setExecutionMode("MEMORY");
				m.setGuestHost(guestHost);
				// Session ID
				m.setSessionId();
				//Filename
				m.setFileName(fileName);
				//Configuration name
				if(configuration!=null)m.useDeliveryConfiguration(configuration);

				//Get session id
				vmid = m.getSessionID();

				InputStream io = (InputStream)inFile;

				try {
					// The file name must contain ".deliv", otherwise lastIndexOf returns -1 and
					// substring throws. For example, "/a/b/flow.deliv" gives "flow". A null
					// fileName passes null as the delivery name.
					String tmp = fileName != null ? new File(fileName).getName() : null;
					if (tmp != null) {
						tmp = tmp.substring(0, tmp.lastIndexOf(".deliv"));
					}

					if (m.initSession(new MemoryDelivery(io, tmp, configuration), tmp, vmid) != 0) {
						throw new EngineExceptionI("The session couldn't be initialized");
					}

					//Set the log level
					m.getMemoryDelivery().getSessionStatic().setLogLevel(m.getLogLevel());

					lstEngines.put(vmid, m);

					long endTime = System.currentTimeMillis();
					long duration = endTime - startTime;
					Global.dLog.write(sessName, "MainEngine->initSessionWithStream", "Prepare duration: " + duration, 0, 0,
							"DEBUG");
				} finally {
					if (io != null) {
						try {
							io.close();
						} catch (IOException e) {
							logger.warn("unexpected", e);
						}
					}
				}
			}  catch (EngineExceptionI e) {
				throw new EngineExceptionI("The session couldn't be initialized ", e);
			}

			return vmid;
		} else throw new EngineExceptionI("This engine can't execute sessions");
	}

	/**
	 * Enables/disables the progressive connections mode
	 *
	 * @param sessionId
	 * @param yesOrNo
	 */
	public void setProgressivesConnections(String sessionId, boolean yesOrNo) {
		if (Global.launchExecutionEngine) {
			MainEngineI m = getMemoryEngine(sessionId);
			if (m != null) m.setProgressivesConnections(yesOrNo);
		}
	}

	/**
	 * Return the session state
	 *
	 * @param sessionId
	 * @return
	 */
	public int getSessionStatus(String sessionId) {
		// Returns -99 when the session is not in memory and -82 when this runtime does not execute
		// sessions. Sessions held only in the report log are not consulted.
		if (Global.launchExecutionEngine) {
			MainEngineI m = getMemoryEngine(sessionId);
			if (m != null) return m.getSessionStatus();
			else return -99;
		} else return -82;
	}

	/**
	 * Run the session
	 * @param sessionInfo
	 *
	 * @return the session state code
	 * @throws EngineExceptionI
	 */
	public int executeSession(String sessionId, RemoteSessionInfo sessionInfo)	throws EngineExceptionI {
		// A null sessionInfo is rejected before the execution-engine check, with an unchecked
		// exception.
		if (sessionInfo == null){
			throw new RuntimeException("Null " + RemoteSessionInfo.class + " is not allowed");
		}

		if (Global.launchExecutionEngine) {
			try {
				MainEngineI m = getMemoryEngine(sessionId);
				if (m == null) {
					throw new EngineExceptionI("the session doesn't exist");
				}
				m.setRemoteSessionInfo(sessionInfo);
				
				// XDG handlers
				if (Global.getXdgHarvestedManager().getXdgPublisher() != null) {
					m.addHandler(Global.getXdgHarvestedManager().getXdgPublisher().createSessionHandler());
				}		
				
				// Returns once runMainEngine returns, with the status read at that moment.
				m.runMainEngine(false, false);
				return m.getSessionStatus();
			} catch (NullPointerException e) {
				throw new EngineExceptionI("The session couldn't be initialized: " + e.getMessage());
			} catch (EngineExceptionI e) {
				throw new EngineExceptionI("The session couldn't be initialized: " + e.getMessage());
			}

		} else {
			throw new EngineExceptionI("This engine can't execute sessions");
		}
	}


	/**
	 * Return the versions of the differents elements
	 *
	 * @return
	 */
	public String getVersions() {
		String ret = "";
		ret += "Engine : " + getEngineTechnicalVersion() + System.getProperty("line.separator");
		ret += "Sheduler : " + EngineSchedulerVersionI.getVersion() + System.getProperty("line.separator");
		return ret;
	}

	/**
	 * Return the engine scheduler if it is started and running
	 *
	 * @return the engine scheduler
	 * @exception SchedulerNotStartedExceptionI
	 */
	public EngineSchedulerI getEngineScheduler() throws SchedulerNotStartedExceptionI {

		// Every scheduler operation below goes through this method, so each one throws
		// SchedulerNotStartedExceptionI when the service is absent or not Running.
		EngineSchedulerI scheduler = (EngineSchedulerI) ServiceManager.INSTANCE.getService("scheduler");

		if(scheduler!=null && scheduler.getState() == ServiceState.Running)
			return scheduler;
		else
			throw new SchedulerNotStartedExceptionI();

	}

	/**
	 * Schedules a delivery (path is relative to the root of the exchange
	 * directory)
	 *
	 * @param pDeliveryName
	 * @param pScheduleList
	 * @return scheduled infos
	 * @throws Exception
	 */
	public IEngineScheduleDetail scheduleDelivery(String pDeliveryName, List pScheduleList) throws Exception {
		// The delivery name doubles as the job name, and execution mode 1 is used.
		return getEngineScheduler().scheduleDelivery(pDeliveryName, pDeliveryName, 1, pScheduleList);
	}

	/**
	 * Schedule a delivery with an execution mode
	 *
	 * @param pDeliveryName
	 * @param executionMode
	 * @param pScheduleList
	 * @return
	 * @throws Exception
	 */
	public IEngineScheduleDetail scheduleDelivery(String pDeliveryName, int executionMode,
			List<Map<String, Object>> pScheduleList) throws Exception {

		return getEngineScheduler().scheduleDelivery(pDeliveryName, pDeliveryName, executionMode, pScheduleList);
	}

	public IEngineScheduleDetail schedulePurgeLog(String pJobName, List<Map<String, Object>> pScheduleList, Map<String, Object> rules) throws Exception {

		return getEngineScheduler().schedulePurgeLog(pJobName, pScheduleList, rules);
	}

	/**
	 * Schedule a delivery handling the job name
	 *
	 * @param pJobName
	 * @param pDeliveryName
	 * @param executionMode
	 * @param pScheduleList
	 * @return
	 * @throws Exception
	 */
	public IEngineScheduleDetail scheduleDelivery(String pJobName, String pDeliveryName, int executionMode,
			List pScheduleList) throws Exception {
		return getEngineScheduler().scheduleDelivery(pJobName, pDeliveryName, executionMode, pScheduleList);
	}

	/**
	 * Schedules a delivery (path is relative to the root of the exchange
	 * directory)
	 *
	 * @param pDeliveryName
	 * @param pScheduleList
	 * @return scheduled infos
	 * @throws Exception
	 */
	public IEngineScheduleDetail scheduleDelivery(String pDeliveryName, int executionMode, String httpHost,
			int httpPort, List pScheduleList) throws Exception {

		return getEngineScheduler().scheduleDelivery(pDeliveryName, pDeliveryName, executionMode, httpHost, httpPort,
				pScheduleList);
	}

	/**
	 * Schedules a delivery (path is relative to the root of the exchange
	 * directory)
	 *
	 *
	 * @param pJobName
	 * @param pDeliveryName
	 * @param executionMode
	 * @param httpHost
	 * @param httpPort
	 * @param pScheduleList
	 * @param mapParameters
	 * @return scheduled infos
	 * @throws Exception
	 */
	public IEngineScheduleDetail scheduleDelivery(String pJobName, String pDeliveryName, int executionMode,
			String httpHost, int httpPort, List<Map<String, Object>> pScheduleList,
			Map<String, Object> mapParameters, Integer logLevel) throws Exception {
		Global.getLogger().info("schedule delivery: "+pDeliveryName+" host: "+httpHost+" port: "+httpPort+" parameters: "+mapParameters+" logLevel: "+logLevel);
		if (mapParameters != null) {

			return getEngineScheduler().scheduleDelivery(pJobName, pDeliveryName, executionMode, httpHost, httpPort,
					pScheduleList, mapParameters, logLevel);
		} else {
			return getEngineScheduler().scheduleDelivery(pJobName, pDeliveryName, executionMode, httpHost, httpPort,
					pScheduleList, null, logLevel);

		}

	}

	/**
	 * Return a list of triggers
	 *
	 * @return
	 * @throws EngineExceptionI
	 */
	public List<String> getLstTriggers() throws EngineExceptionI {
		return getEngineScheduler().getLstTriggers();
	}

	/**
	 * Return the shedule detail for a specified trigger
	 *
	 * @param triggerName
	 * @return
	 * @throws EngineExceptionI
	 */
	public IEngineScheduleDetail getTriggerDetail(String triggerName) throws EngineExceptionI {
		return getEngineScheduler().getTriggerDetail(triggerName);
	}

	/**
	 *
	 * @param triggerName
	 *            the name of the trigger to delete
	 * @return
	 * @throws EngineExceptionI
	 */
	public int removeJobTrigger(String triggerName) throws EngineExceptionI {
		return getEngineScheduler().removeJobTrigger(triggerName);
	}

	/**
	 *
	 * @param jobName
	 *            the name of the job to delete
	 * @return
	 * @throws EngineExceptionI
	 */
	public int removeJobAndTriggers(String jobName) throws EngineExceptionI {
		return getEngineScheduler().removeJobAndTriggers(jobName);
	}

	/**
	 * Return a list of IScheduleDetail for a given job name (Delivery)
	 *
	 * @param jobName
	 * @return
	 * @throws EngineExceptionI
	 */
	public List<IEngineScheduleDetail> getLstSchedules(String jobName) throws EngineExceptionI {
		return getEngineScheduler().getLstSchedules(jobName);
	}

	//Obsolete
	/**
	 * Does nothing, always returns 0
	 *
	 * @param logName
	 *            The name of the delivery
	 * @param untilDate
	 *            the archive sessions until this date arrives
	 * @return engine status code
	 */
	public int deleteLog(String logName, Date untilDate) {
		// Kept for callers of the old API; the arguments are ignored.
		int ret = 0;
		return ret;
	}

	//Obsolete
	/**
	 * Does nothing, always returns 0
	 *
	 * @param untilDate
	 *            the archive sessions until this date arrives
	 * @return engine status code
	 */
	public int deleteLogs(Date untilDate) {
		int ret = 0;
		return ret;
	}

	/**
	 * Purge sessions for a Delivery until a specific date (included)
	 *
	 * @param logName
	 *            The name of the delivery
	 * @param untilDate
	 *            the archive sessions until this date arrives
	 * @return engine status code
	 */
	public int purgeLog(String logName, Date untilDate, List<String> filters, List<Integer> statusList) {
		// Only EngineExceptionI maps to -1; other exceptions reach the caller.
		int ret = 0;
		try {
			reportLogEngine.purgeLog(logName, untilDate, filters, statusList);
		} catch (EngineExceptionI e) {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Purge sessions for a Delivery until a specific date (included)
	 *
	 * @param untilDate
	 *            the archive sessions until this date arrives
	 * @return engine status code
	 */
	public int purgeLogs(Date untilDate, List<String> filters, List<Integer> statusList, boolean currentRuntime) {
		int ret = 0;
		SimpleDateFormat sdf = new SimpleDateFormat(Global.GLOBAL_DATE_FORMAT);
		try {
			reportLogEngine.purgeLogs(untilDate, filters, statusList, currentRuntime);
		} catch (EngineExceptionI e) {
			System.out.println("PurgeLogs : " + e.getMessage());
			System.out.println(e.getStackTraceString());
			ret = -1;
		}
		return ret;
	}

	/**
	 * Purge sessions, keeping a number of sessions
	 *
	 * @param nbSessions
	 * @param filters
	 * @param statusList
	 * @param currentRuntime
	 * @return
	 */
	public int purgeLogs(int nbSessions, List<String> filters, List<Integer> statusList,boolean currentRuntime) {
		int ret = 0;
		SimpleDateFormat sdf = new SimpleDateFormat(Global.GLOBAL_DATE_FORMAT);
		try {
			reportLogEngine.purgeLogs(nbSessions, filters, statusList, currentRuntime);
		} catch (EngineExceptionI e) {
			System.out.println("PurgeLogs : " + e.getMessage());
			System.out.println(e.getStackTraceString());
			ret = -1;
		}
		return ret;
	}

	/**
	 * Verification and destroy
	 *
	 * @param sessionId
	 * @return status
	 */
	@SuppressWarnings("unused")
	int deleteMemorySession(String sessionId) {
		// Sessions in status 9, 2 or 6 are left in memory, and the method still returns 0 for
		// them. Any other session is removed from the map before clear() so that no caller finds a
		// cleared engine.
		int ret = 0;
		MainEngineI m = null;
		try {
			if (sessionId != null) {
				if (lstEngines.containsKey(sessionId)) {
					m = getMemoryEngine(sessionId);
					if ((m.getSessionStatus() == 9 || m.getSessionStatus() == 2 || m.getSessionStatus() == 6) == false) {
						lstEngines.remove(sessionId);
						m.clear();
						m = null;
					}
				}
			}
		} catch (Exception e) {
			logger.info("deleteMemorySession : ", e);
			ret = -1;
		}
		return ret;
	}

	/**
	 * Destroy log session
	 *
	 * @param sessionId
	 * @return
	 */
	@SuppressWarnings("unused")
	int deleteLogSession(String sessionId, int logLevel) {
		int ret = 0;
		ISessionDataExchange sde = null;
		try {
			// The report entry is deleted first. If that throws, the session stays in
			// lstLogSessions and -1 is returned.
			if (lstLogSessions.containsKey(sessionId)) {
				sde = lstLogSessions.get(sessionId);
				reportLogEngine.deleteSession(sessionId, sde.getLogName(), logLevel);
				lstLogSessions.remove(sessionId);
			}
		} catch (Exception e) {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Run through the memory session and delete them
	 *
	 * @param sessionId Understand that the session ID is the name of the specific memory
	 * delivery instance of the delivery
	 * @return
	 */
	public int deleteSession(String sessionId, int logLevel) {
		// Memory first, then the log. The return codes of the two calls are not checked, so this
		// returns 0 even when one of them fails.
		int ret = 0;
		try {
			//First destroy memory
			deleteMemorySession(sessionId);
			//Destroy log session
			deleteLogSession(sessionId, logLevel);
		}  catch (Exception e) {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Clean the memory sessions
	 *
	 * @return
	 */
	public int cleanMemoryClosedSessions() {
		// Always returns 1, including when the catch below is taken.
		int ret = 1;
		List<String> toDel = new ArrayList<String>();

		Iterator<MainEngineI> it;
		try {
			it = lstEngines.values().iterator();
			while (it.hasNext()) {
				MainEngineI me = it.next();
				// First pass only collects ids, so the map is not modified while its values are
				// iterated. Closing engines, debug engines and sessions in status 6, 2, 9 or 10
				// stay in memory.
				if (!me.isClosing() && me.getSessionStatus() != 6 && me.getSessionStatus() != 2 && me.getSessionStatus() != 9 && me.getSessionStatus() != 10 && me.getDebugMode() == false) {
					toDel.add(new String(me.getSessionID()));
				}
			}

			it = null;
			Iterator<String> it2 = toDel.iterator();
			while (it2.hasNext()) {
				String strME = it2.next();
				MainEngineI me = lstEngines.get(strME);
				lstEngines.remove(strME);
				// The engine's log properties, configuration, launch data and host are copied onto
				// its exchange object before it moves to lstLogSessions, because the engine itself
				// is no longer reachable after the removal above.
				ISessionDataExchange sde = me.getSessionDataExchange();
				sde.setLogType("log");
				sde.setLogClassName(me.lstLogProperties.get("userLogClass"));
				sde.setLogName(me.lstLogProperties.get("userLogName"));
				sde.setConfiguration(me.getConfiguration());
				sde.setGuestHost(me.getGuestHost());
				sde.setLaunchMode(me.getLaunchMode());
				sde.setLaunchUser(me.getLaunchUser());
				this.lstLogSessions.put(strME, sde);
			}
			it2 = null;
			toDel.clear();
			toDel = null;
		} catch (Exception e) {
			return ret;
		}
		return ret;
	}

	/**
	 * Restart the engine
	 *
	 * @return
	 * @throws EngineExceptionI
	 */
	public int restartSession(String sessionId, RemoteSessionInfo remoteSessionInfo) throws EngineExceptionI {
		MainEngineI m = null;
		if (Global.launchExecutionEngine) {
			try {
				m = getMemoryEngine(sessionId);
			} catch (NullPointerException e) {
				m = null;
			}
			// Not in memory: the session is rebuilt from the report log.
			if (m == null) { //Memory session is free or not exists
				try {
					if (lstLogSessions != null) {
						// A one-session query through getLstSession fills lstLogSessions, which
						// loadMainEngineFromReport requires before it can find the id.
						if (!lstLogSessions.containsKey(sessionId)) {
							List<SessionFilterCriteria> list = new ArrayList<SessionFilterCriteria>();
							List<String> sessionList = new ArrayList<String>();
							sessionList.add(sessionId);
							Map<String, Object> criteria = new HashMap<String,Object>();
							criteria.put("sessionList", sessionList);
							list.add(new SessionFilterCriteria(criteria));
							getLstSession(1, list);
						}
					}

					// This goes through mainEngineCache, so an absence cached within the expiry
					// window is returned again here. A null result makes the m.uLog access below
					// throw. That NullPointerException is swallowed, m stays null, and the "Could
					// not retrieve session" exception follows.
					m = getMainEngineFromReport(sessionId); // Retrieve the session from the report

					if(!m.uLog.isConnected()) {
						try {
							if (m.uLog != null) {
								m.uLog.initLog(m.lstLogProperties, Global.USERLOG_DEFAULT_NAME, "u"); // Connect to the user log
							}
						} catch (EngineExceptionI e) {
							return -1;
						}
					}

					// Moves the session from the log map back into memory, keeping the
					// one-map-per-session rule.
					lstEngines.put(sessionId,m); // Add the session to the memory sessions
					lstLogSessions.remove(sessionId);
				} catch (NullPointerException e) {
				}
			} else { //Session is in memory
				try {
					// An in-memory session always has its user log reconnected before restart.
					m.uLog.initLog(m.lstLogProperties, Global.USERLOG_DEFAULT_NAME, "u");
				} catch (EngineExceptionI e) {
					return -1;
				}
			}

			// if session is found either in memory or in userlog
			if (m != null) {
				// restart is refused when the session status is 1
				if (m.getSessionStatus() != 1) {
					try {
						// Status 10 is set before runMainEngine(true, ...). A successful restart
						// returns 2; a failure to reconnect the log or to run returns -1.
						m.setSessionStatus(10);
						m.setRemoteSessionInfo(remoteSessionInfo);
						m.runMainEngine(true, false);
						return 2;
					} catch (EngineExceptionI e) {
						logger.warn("unexpected", e);
						return -1;
					}
				} else {
					throw new EngineExceptionI("This session can't be restart by engine");
				}
			} else { // If the session doesn't exist
				throw new EngineExceptionI("Could not retrieve session " + sessionId + " (session does not exist or there was an issue while retrieving it)");
			}
		} else {
			throw new EngineExceptionI("This engine can't execute sessions");
		}
	}

	/**
	 * Stop a session, removing its control file
	 *
	 * @param sessionId
	 * @param waitMode
	 * @return status, -1 if the session is not in memory
	 * @throws InterruptedException
	 */
	public int stopSession(String sessionId, boolean waitMode) throws InterruptedException {
		int ret = 0;
		// The control file sessions/<id>.session is removed even when this runtime does not
		// execute sessions, and in that case the method returns 0.
		File sessionsDir = new File("sessions");
		File ctrlFile = new File(sessionsDir, sessionId + ".session");
		// The canonical-path check keeps an id such as "../x" from deleting a file outside the
		// sessions folder.
		if (isInsideFolder(sessionsDir, ctrlFile) && ctrlFile.exists()) ctrlFile.delete();
		if (Global.launchExecutionEngine) {
			MainEngineI m = getMemoryEngine(sessionId);
			if (m != null) ret = m.stopSession(waitMode);
			else ret = -1;
		}
		return ret;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. For
	 * example, "sessions/../conf/a.session" resolves outside the base and gives false. The base
	 * folder itself also gives false, and any IOException gives false.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			Path basePath = base.getCanonicalFile().toPath();
			Path filePath = file.getCanonicalFile().toPath();
			return filePath.startsWith(basePath) && !filePath.equals(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Return true if the memory session is running
	 *
	 * @param sessionId
	 * @return
	 */
	public boolean isRunningSession(String sessionId) {
		Boolean ret = false;
		if (Global.launchExecutionEngine) {
			MainEngineI m = getMemoryEngine(sessionId);
			if (m != null) ret = m.getIsRunning();
			else ret = false;
		}
		return ret;
	}

	/**
	 * Mark the inactive log sessions which are not in memory as dead
	 *
	 * @return number of sessions marked as dead
	 */
	public int markInactiveSessionsAsDead() {
		int inactiveSessionsCounter = 0;
		Map<String, ISessionDataExchange> sessionDataExchangeMap = reportLogEngine.getAllInactiveSessions();
		if (sessionDataExchangeMap != null) {
			Iterator<String> it = sessionDataExchangeMap.keySet().iterator();
			while (it.hasNext()) {
				String sessionId = it.next();
				if (!existsSessionInMemoryEngine(sessionId)) {
					ISessionDataExchange sde = sessionDataExchangeMap.get(sessionId);
					// Only report sessions that are not in memory, have no end date and have
					// status 0 are marked. A throwaway engine writes status -4 and the current
					// time as end date through closeLogSession. A failure is logged and the loop
					// continues with the next session.
					if (sde != null && sde.getEndDate() == null && sde.getStatus() == 0) {
						try {
							MainEngineI mEngine = new MainEngineI(0, sde.getLogName(), false, sde.getName(), sessionId);
							mEngine.setSessionStatic(new SessionStatic());
							mEngine.setBeginDate(sde.getBeginDate());
							mEngine.setEndDate(new Date());
							mEngine.setSessionStatus(-4);
							mEngine.setSessionMsg("Session is DEAD");
							mEngine.closeLogSession();
							mEngine.clear();
							mEngine = null;
							inactiveSessionsCounter++;
						} catch (Exception e) {
							Global.dLog.write(sde.getName(), "EngineServerI::markInactiveSessionsAsDead()", "EngineExceptionI : " + e.getMessage(), 0, 0, "ERROR");
						}
					}
				}
			}
		}
		return inactiveSessionsCounter;
	}

	/**
	 * Retrieve the mainEngineI from the report or from DataBase
	 * @param sessionId
	 * @return
	 */
	protected MainEngineI getMainEngineFromReport(String sessionId) {
		// Guava rejects null keys, so a null id returns null before the cache is touched.
		if (sessionId == null) {
			return null;
		}
		return mainEngineCache.getUnchecked(sessionId).orElse(null);
	}

	/**
	 * Cache loader. It returns empty for ids absent from lstLogSessions, and for any load failure,
	 * which is logged.
	 */
	private Optional<MainEngineI> loadMainEngineFromReport(String sessionId) {
		MainEngineI m = null;
		MemorySessionReportLogI mSRL = null;
		ISessionDataExchange sde = null;

		if (sessionId == null) {
			return Optional.ofNullable(m);
		}
		try {
			if (lstLogSessions == null || !lstLogSessions.containsKey(sessionId)) {
				return Optional.ofNullable(m);
			}
			sde = lstLogSessions.get(sessionId);

			try {
				Global.dLog.write("ReportEngineServer", "ReportLogEngineI->loadReportSession", "Loading session report : " + sessionId, 0, 0, "DEBUG");
				mSRL = new MemorySessionReportLogI(sessionId);
				try {
					mSRL.loadSession(sessionId, sde.getLogName(), sde.getName());
				} catch (Throwable t) {
					// The report object is marked as failed before the error is rethrown, so that
					// it does not look like a loaded session.
					mSRL.setStatus(-1);
					mSRL.setMainEngine(null);
					mSRL.setLastAccess(new Date());
					throw t;
				}
				Global.dLog.write("ReportEngineServer", "ReportLogEngineI->loadReportSession", "Session report : " + sessionId + " loaded", 0, 0, "DEBUG");
				if (mSRL != null) {
					m = mSRL.getMainEngine();

					//Prepare the session to be closed
					if (sde.getStatus() == -4 /*DEAD*/) {
						m.setEndDate(new Date());
						m.setSessionStatus(sde.getStatus());
						m.setSessionMsg("Session is DEAD");
						m.closeLogSession();
					}

				}
			} catch (Throwable e) {
				Global.getLogger().error("getMainEngineFromReport, sessionId: " + sessionId, e);
				m = null;
			}

		} catch (NullPointerException e) {
			Global.getLogger().error("Error", e);
			m = null;
		}


		return Optional.ofNullable(m);
	}

	/**
	 * Get the map of instanciated ids for the specific session Will return
	 * null if the session doesn't exist
	 *
	 * @param sessionId
	 *            The convinient session identifier
	 * @return The map of IID exchange objects
	 */
	public Map<String, IIdDataExchange> getLstInstanciatedIds(String sessionId, String altId) {
		MainEngineI m = getMainEngine(sessionId);
		if (m != null) {
			return m.getLstIds(altId);
		}
		m = null;
		return null;
	}

	/**
	 * Return the engine name that launched the session
	 *
	 * @param sessionId
	 *            key value of the session
	 * @return process name
	 */
	public String getEngineName(String sessionId) {
		MainEngineI m = getMainEngine(sessionId);
		if (m != null) {
			return m.getMainEngineName();
		}
		return null;
	}

	/**
	 * Return the date of the engine that launched the session
	 *
	 * @param sessionId
	 *            key value of the session
	 * @return engine date
	 */
	public Date getEngineDate(String sessionId) {
		Date ret = null;
		MainEngineI m = getMainEngine(sessionId);
		if (m != null) return m.getMainEngineDate();
		return ret;
	}

	/**
	 * Return the status of the action
	 *
	 * @param sessionId
	 *            key value of the session
	 * @param actionId
	 *            key value for the action to return the status
	 * @return action status
	 */
	public int getActionStatus(String sessionId, String actionId) {
		// Returns 0 when the session is found nowhere. An unknown actionId throws
		// NullPointerException from the map lookup.
		int retCode = 0;
		MainEngineI m = getMainEngine(sessionId);
		if (m != null) {
			retCode = m.lstActionsId.get(actionId).getActionState();
			// States 3 and 4 are both reported as 2.
			if ((retCode == 4) || (retCode == 3)) {
				retCode = 2;
			}
			String aName = null;
			m = null;
		}
		return retCode;
	}

	/**
	 * test if a session is in memory
	 *
	 * @param sessionId
	 *            key value for the session
	 * @return
	 */
	private boolean existsSessionInMemoryEngine(String sessionId) {
		return lstEngines.containsKey(sessionId);
	}

	/**
	 * simple get
	 * @param sessionId
	 * @return
	 */
	private MainEngineI getMemoryEngine(String sessionId) {
		if(sessionId==null)return null;

		MainEngineI me = lstEngines.get(sessionId);;
		return me;
	}

	/**
	 * Return the name of the action
	 *
	 * @param sessionId
	 *            key value of the session
	 * @param actionId
	 *            key value for the action to return the status
	 * @return name
	 */
	public String getActionName(String sessionId, String actionId) {
		MainEngineI m = getMainEngine(sessionId);

		String aName = null;
		if (m != null) {
			aName = m.lstActionsId.get(actionId).getActionName();
			m = null;
		}
		return aName;
	}

	/**
	 * Return the action ID
	 *
	 * @param sessionId
	 *            key value of the session
	 * @param actionName
	 *            Action name
	 * @return ID
	 */
	public String getActionId(String sessionId, String actionName) {
		MainEngineI m = getMainEngine(sessionId);
		String aID = null;
		if (m != null) {
			aID = m.getActionId(actionName);
			m = null;
		}
		return aID;
	}

	/**
	 * Return the action ID list
	 *
	 * @param sessionId
	 *            key value of the session
	 * @param actionId
	 *            Action ID
	 * @return List of children IDs
	 */
	public List getLstChildIds(String sessionId, String actionId) {
		MainEngineI m = getMainEngine(sessionId);
		List tm = null;
		if (m != null) {
			if (actionId != null) {
				IAction act = m.lstActionsId.get(actionId);
				if (act != null && act.isProcess()) tm = ((ActionProcess) act).getLstChildIds();
				m = null;
			}
		}
		return tm;
	}

	/**
	 * get the mainEngine from memory or from the report
	 * @param sessionId
	 * @return
	 */
	public MainEngineI getMainEngine(String sessionId) {
		// Memory takes precedence. The report fallback is cached, so repeated reads of a finished
		// session within the expiry window do not reload it.
		MainEngineI m= getMemoryEngine(sessionId);
		if (m == null) {
			m=getMainEngineFromReport(sessionId); //retrieve session from the report
		}
		return m;
	}

	/**
	 * Return the father ID
	 *
	 * @param sessionId
	 *            key value of the session
	 * @param actionId
	 *            Action ID
	 * @return father ID
	 */
	public String getActionFatherId(String sessionId, String actionId) {
		MainEngineI m = getMainEngine(sessionId);
		String aId = null;
		if (m != null) {
			aId = m.lstActionsId.get(actionId).getActionFatherId();
			m = null;
		}
		return aId;
	}

	/**
	 * Return the code of the action
	 *
	 * @param sessionId
	 *            key value of the session
	 * @param actionId
	 *            key value for the action to return the code
	 * @return the code
	 */
	public String getActionCode(String sessionId, String actionId) {
		String aName = null;
		String ret = null;
		MainEngineI m = getMainEngine(sessionId);

		if (m != null) {
			ret = ((ActionCode) m.lstActionsId.get(actionId)).getActionTxtCode();
			aName = null;
			m = null;
		}
		return ret;
	}

	/**
	 * Return the executed code of the action
	 *
	 * @param sessionId
	 *            key value of the session
	 * @param actionId
	 *            key value for the action to return the code
	 * @return the executed code
	 */
	public String getActionExecutedCode(String sessionId, String actionId) {
		MainEngineI m = getMainEngine(sessionId);
		String aName = null;
		String ret = null;
		if (m != null) {
			ret = ((ActionCode) m.lstActionsId.get(actionId)).getActionExecutedCode();
			aName = null;
			m = null;
		}
		return ret;
	}

	/**
	 * Return the code of the action
	 *
	 * @param sessionId
	 *            key value of the session
	 * @param actionId
	 *            key value for the action to return the code
	 * @return the code
	 */
	@Deprecated
	public String getActionTxtCode(String sessionId, String actionId) {
		return getActionCode(sessionId, actionId);
	}

	/**
	 * Return the duration of the action
	 *
	 * @param sessionId
	 *            key value of the session
	 * @param actionId
	 *            key value for the action to return the status
	 * @return duration in milliseconds s
	 */
	public long getActionDuration(String sessionId, String actionId) {
		MainEngineI m = getMainEngine(sessionId);
		String aName = null;
		Date deb = null;
		Date fin = null;
		long ret = -1;
		if (m != null) {
			IAction act = m.lstActionsId.get(actionId);
			deb = act.getBeginDate();
			fin = act.getEndDate();
			if (deb != null && fin != null) {
				ret = fin.getTime() - deb.getTime();
				deb = null;
				fin = null;
				aName = null;
				m = null;
			}
		}
		return ret;
	}

	/**
	 * Return an action variable
	 *
	 * @param sessionId
	 *            key value of the session
	 * @return the variable
	 */
	public Variable getActionVariable(String sessionId, String actionId, String variableName) {
		Variable aVariable = null;
		MainEngineI m = getMainEngine(sessionId);

		if (m != null) {
			IAction act = m.lstActionsId.get(actionId);
			if (act != null) aVariable = act.getActionVariable(variableName);
		}
		return aVariable;
	}

	/**
	 * Return an action parameter
	 *
	 * @param sessionId
	 *            key value of the session
	 * @return the parameter
	 */
	@Deprecated
	public Variable getActionParameter(String sessionId, String actionId, String variableName) {
		return getActionVariable(sessionId, actionId, variableName);
	}

	/**
	 * Return the ActionDataExchange object corresponding to the action
	 *
	 * @param sessionId
	 *            key value of the session
	 * @return info for the action ,null the session doesn't exist/action still not in memory
	 */
	public IActionDataExchange getActionInfo(String sessionId, String actionId) {
		IActionDataExchange ade = null;
		MainEngineI m = getMainEngine(sessionId);

		IAction act = null;
		if (m != null) {
			try {
				act = m.lstActionsId.get(actionId);
				ade = new ActionDataExchange(act.getActionName(), act.getActionRuntimeName(), act.getActionId(), act.getActionState(), act.getBeginDate(), act.getEndDate(), new Date());
			} catch (NullPointerException e) {
				ade = null;
			}
		}
		return ade;
	}

	/**
	 * Return the content (steps and links) of a process action
	 *
	 * @param sessionId
	 *            key value of the session
	 * @return content of the process, null if the session or the process was not found
	 */
	public DeliveryStepContent getProcessContent(String sessionId, String processId) throws Exception {
		MainEngineI m = getMainEngine(sessionId);
		if(m == null) {
			// If session is not in memory session, it was stopped : trying to get it from log:
			getLstSession(-1,Collections.emptyList());
			mainEngineCache.invalidate(sessionId);
			m = getMainEngine(sessionId);
			if(m == null){
				return null;
			}
		}

		IAction act = m.lstActionsId.get(processId);

		String mainIterationGroup = null;
		// The alt id whose value is "iterationGroup" belongs to the process itself. Its key is
		// removed from every child's alt ids below.
		for (Object t : act.getActionStatic().getAltIds().keySet()) {
			String v = (String) act.getActionStatic().getAltIds().get(t);
			if (v.equals("iterationGroup")) {
				mainIterationGroup = (String) t;
				break;
			}
		}

		if (act instanceof ActionProcess) {
			DeliveryStepContent content = new DeliveryStepContent(sessionId, act.getActionId(), act.getActionName());
			List<DeliveryStepContent.Link> links = new ArrayList<>();
			for (Action a : ((ActionProcess) act).getChildren().values()) {
				DeliveryStepContent.Step s = null;
				// Every non-Process child must carry an ActionStaticCode, otherwise the cast
				// throws.
				content.getSteps().add(s = new DeliveryStepContent.Step(a.getActionName(), a.getActionId(), "Process".equals(a.getActionType()), !"Process".equals(a.getActionType()) ? ((ActionStaticCode) a.getActionStatic()).getActionTechnology() : null, a.getActionState()));
				s.getAltIds().putAll((Map) a.getActionStatic().getAltIds());
				if (mainIterationGroup != null) {
					s.getAltIds().remove(mainIterationGroup);
				}
				try {
					if (a.getBeginDate() != null) {
						// Dates are sent as epoch milliseconds in string form. A failure on either
						// date only drops that property.
						s.getProperties().put("beginDate", "" + a.getBeginDate().getTime());
					}
				} catch (Exception e) {
				}
				try {
					if (a.getEndDate() != null) {
						s.getProperties().put("endDate", "" + a.getEndDate().getTime());
					}
				} catch (Exception e) {
				}

				// Links are taken from each child's own graph links, so a link appears once per
				// source step.
				Enumeration<ActionGraphLinkI> e = a.getActionChildGraphLink();
				while (e.hasMoreElements()) {
					ActionGraphLinkI link = e.nextElement();
					links.add(new DeliveryStepContent.Link(link.getActionSource().getActionId(), link.getActionTarget().getActionId(), link.getState()));
				}
			}
			content.getLinks().addAll(links);
			return content;
		}

		// An action that is not a process yields null, as does a session that was never found. An
		// unknown processId throws NullPointerException above.
		return null;
	}


	/**
	 * Return the ActionDataExchange object corresponding to the action
	 *
	 * @param sessionId
	 *            key value of the session
	 * @return info for the action, null if action was not yet in memory
	 */
	public IActionDataExchangeExt getActionExtInfo(String sessionId, String actionId) {
		IActionDataExchangeExt ade = null;
		MainEngineI m = getMainEngine(sessionId);

		IAction act = null;
		if (m != null) {
			try {
				act = m.lstActionsId.get(actionId);

				ade = new ActionDataExchangeExt(act.getActionName(), act.getActionId());

				ade.setState(act.getActionState());
				ade.setBeginDate(act.getBeginDate());
				ade.setEndDate(act.getEndDate());
				ade.setModifDate(new Date());

				//Set iteration number
				if (act.getEndDate() != null) {
					ade.setIter(act.getNbExecution());
				} else ade.setIter(act.getNbExecution() + 1);

				ade.setTolerated(act.getActionStatic().getToleratedError());
				ade.setType(act.getActionStatic().getActionType());
			} catch (NullPointerException e) {
				ade = null;
			}
		}
		return ade;
	}

	/**
	 * Return the ISessionDataExchange object corresponding to the action
	 *
	 * @param sessionId
	 *            key value of the session
	 * @return info for the session
	 */
	public ISessionDataExchange getSessionInfo(String sessionId) {
		ISessionDataExchange sde = null;
		MainEngineI m = null;
		String lType = "Memory"; //or Log

		try {
			m = getMemoryEngine(sessionId);
		} catch (NullPointerException e) {
			m = null;
		}
		// Log-only sessions are returned as stored, without host or port enrichment. This may be
		// null when the id is unknown.
		if (m == null) {
			try {
				sde = lstLogSessions.get(sessionId);
				lType = "Log";
			} catch (NullPointerException e) {
				sde = null;
			}
		} else {
			// The exchange object of a live engine is updated in place with this runtime's host,
			// port and process id.
			sde = m.getSessionDataExchange();
			sde.setEngineHost(Global.HTTP_HOST);
			sde.setEnginePort(Global.HTTP_PORT);
			sde.setLogClassName(m.lstLogProperties.get("userLogClass"));

			sde.setProcessId(m.getSessionStatic().getProcId());
			sde.setLogType(lType);
		}
		return sde;
	}

	/**
	 * Return a map of ISessionDataExchange objects comming from the
	 *
	 * @return info for sessions
	 */
	Map<String, ISessionDataExchange> getLstLogSessions(int nbSessions, List<SessionFilterCriteria> lstfilters) {
		Global.dLog.write("EngineServerI::getLstLogSessions()", "Getting LOG sessions with criteria...", 0, 0, "DEBUG");
		Map<String, ISessionDataExchange> sessionMap = reportLogEngine.getAllSessions(nbSessions,lstfilters);
		for (Map.Entry<String, ISessionDataExchange> entry : sessionMap.entrySet()) {
			// Only sessions absent from memory are copied into lstLogSessions, so the two maps
			// never share an id.
			if (!existsSessionInMemoryEngine(entry.getKey())) {
				ISessionDataExchange sde = entry.getValue();
				//If the session ran on this runtime (same host and port), was not started by command (nor its root session),
				//has no end date and is still marked as active, set its status as dead
				if (sde.getEngineHost().equals(Global.HTTP_HOST) && sde.getEnginePort().intValue() == Global.HTTP_PORT.intValue() && !sde.isStartByCommand() && !isRootSessiontStartByCommand(sessionMap, sde.getParentSessionId()) && sde.getEndDate() == null && (sde.getStatus() == 2 || sde.getStatus() == 9)) {
					sde.setStatus(-4); //SessionStatus.DEAD)
				}
				lstLogSessions.put(entry.getKey(), entry.getValue());
			}
		}
		Global.dLog.write("EngineServerI::getLstSessions()", "LOG Sessions OK", 0, 0, "DEBUG");
		return sessionMap;
	}


	/**
	 * Return true if the root session of the given session has been started by command
	 * 
	 * @param sessionMap
	 * @param sessionId
	 * @return
	 */
	private boolean isRootSessiontStartByCommand(Map<String, ISessionDataExchange> sessionMap, String sessionId) {
		// Walks the parent chain inside sessionMap. A parent missing from the map ends the walk
		// with false.
		if(sessionId!=null){
			ISessionDataExchange currentSession = sessionMap.get(sessionId);
			if(currentSession!=null){
				if(currentSession.isStartByCommand() || isRootSessiontStartByCommand(sessionMap, currentSession.getParentSessionId()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Return a map of ISessionDataExchange objects comming from the
	 *
	 * @param nbSessions max number of sessions to retrieve. If -1, the default number is used; if -2, there is no limit.
	 * @param lstfilters A list of filters (SessionFilterCriteria) that will be used to filter the results.
	 * For more info, @see SessionFilterCriteria.getCriteriaNames() to get the list of criteria names.
	 *
	 * @return info for sessions
	 */
	public  Map<String, ISessionDataExchange> getLstSession(int nbSessions, List<SessionFilterCriteria> lstfilters) {

		// -1 means Global.DEFAULT_SESSION_REPORT_NUMBER. -2 means Integer.MAX_VALUE - 1, which is
		// effectively no limit.
		if (nbSessions == -1) { //If -1 : default number of sessions
			nbSessions = Global.DEFAULT_SESSION_REPORT_NUMBER;
		}
		if (nbSessions == -2) { //If -2 : no limit
			nbSessions = Integer.MAX_VALUE - 1; //maxint
		}

		boolean realTimeOnly = false; //IF true only the memory sessions are returned

		//Work out weather or not real time is only needed (RUNNING sessions on the current runtime)
		if (lstfilters != null && !lstfilters.isEmpty()) { // If there are some filters check if it is real time only
			// The report log is skipped only when every filter asks for the current engine with
			// exactly status 2. A null or empty filter list always reads the report.
			realTimeOnly = true;
			for (SessionFilterCriteria sfc : lstfilters) {
				if (!(sfc.isCurrentEngine() && sfc.getLstStatus() != null && sfc.getLstStatus().size() == 1 && sfc.getLstStatus().contains(2/* running */))) {
					realTimeOnly = false;
					break;
				}
			}
		}

		Global.dLog.write("EngineServerI::getLstSessions()", "Getting sessions with criteria...", 0, 0, "DEBUG");



		// Sorted by session id. The keys are copied first because engines can be removed
		// concurrently. An id whose engine is gone by the time of the read is dropped from the
		// map.
		Map<String, ISessionDataExchange> result = new TreeMap<String, ISessionDataExchange>();

		Set<String> sessions = new HashSet<String>(lstEngines.keySet());
		for (String sess : sessions) {
			MainEngineI m = getMemoryEngine(sess);
			if (m != null) {
				ISessionDataExchange sde = m.getSessionDataExchange();
				sde.setLogType("Memory");
				sde.setLogClassName(m.lstLogProperties.get("userLogClass"));
				sde.setEngineHost(Global.HTTP_HOST);
				sde.setEnginePort(Global.HTTP_PORT);
				sde.setLogName(m.lstLogProperties.get("userLogName"));
				if (UserLogI.verifFilters(sde, lstfilters)) {
					result.put(m.getSessionID(), sde);
				}
			} else {
				lstEngines.remove(sess);
			}
		}



		//If not a only RUNNING on the current runtime search in report
		if (!realTimeOnly) {
			Map<String, ISessionDataExchange> sessions2 = getLstLogSessions(nbSessions,lstfilters);
			for (String key2 : sessions2.keySet()) {
				ISessionDataExchange sde2 = sessions2.get(key2);
				if(key2!=null && sde2!=null){
					try{
						// A live entry is never replaced by its report entry. A session whose
						// filter check throws is logged and left out.
						if (!result.containsKey(key2) && UserLogI.verifFilters(sde2, lstfilters)) {
							result.put(key2, sde2);
						}
					}catch(Exception e){
						Global.dLog.write("EngineServerI::getLstSessions()", "Error during verifing filters for the session " + key2, 0, 0, "DEBUG");
					}
				}
			}
			sessions2.clear();
		}
		Global.dLog.write("EngineServerI::getLstSessions()", "Lst Sessions with criteria OK", 0, 0, "DEBUG");
		return result;
	}

	/**
	 * Aggregate variables
	 *
	 * @param sessionId
	 * @param actionId
	 * @param variableName
	 * @param function
	 * @param startingPath
	 * @return
	 */
	public Variable aggregateVariable(String sessionId, String actionId, String variableName, int function, String startingPath, String valueFilter) {
		Variable var = null;
		MainEngineI m = getMainEngine(sessionId);

		if (m != null) {
			try {
				var = m.aggregateVariable(m.lstActionsId.get(actionId).getActionName(), variableName, function, startingPath, valueFilter);
			} catch (NullPointerException e) {
				var = null;
			}
		}
		return var;
	}

	/**
	 * Return the Vector of root session variables
	 *
	 * @param sessionId
	 *            key value of the session
	 * @return root session variables vector
	 */
	public Map<String, Variable> getLstRootSessionVariables(String sessionId) {
		Map<String, Variable> lstVar = null;
		MainEngineI m = getMainEngine(sessionId);

		if (m != null) {
			try {
				lstVar = m.getLstRootSessionVariables();
			} catch (NullPointerException e) {
				lstVar = null;
			}
		}
		return lstVar;
	}

	/**
	 * Return the Vector of root session errors
	 *
	 * @param sessionId
	 *            key value of the session
	 * @return root session errors vector
	 */
	public Map<String, Variable> getLstSessionErrors(String sessionId) {
		Map<String, Variable> lstVar = null;
		MainEngineI m = getMainEngine(sessionId);

		if (m != null) {
			try {
				lstVar = m.getLstSessionErrors();
			} catch (NullPointerException e) {
				lstVar = null;
			}
		}
		return lstVar;
	}

	/**
	 * Return the Vector of root session warnings
	 *
	 * @param sessionId
	 *            key value of the session
	 * @return root session warnings vector
	 */
	public Map<String, Variable> getLstSessionWarnings(String sessionId) {
		Map<String, Variable> lstVar = null;
		MainEngineI m = getMainEngine(sessionId);

		if (m != null) {
			try {
				lstVar = m.getLstSessionWarnings();
			} catch (NullPointerException e) {
				lstVar = null;
			}
		}
		return lstVar;
	}

	/**
	 * Return the Vector of local variables
	 *
	 * @param sessionId
	 *            key value of the session
	 * @return local variables vector for the given action
	 */
	public Map<String, Variable> getActionLstVariables(String sessionId, String actionId) {
		MainEngineI m = getMainEngine(sessionId);
		String aName = null;
		Map<String, Variable> lstVar = null;

		if (m != null) {
			try {
				lstVar = m.lstActionsId.get(actionId).getActionLstVariables();
			} catch (NullPointerException e) {
				lstVar = null;
			}
		}
		return lstVar;
	}

	/**
	 * Return the variables of the session root container
	 *
	 * @param sessionId
	 *            key value of the session
	 * @return session variables, null if the session does not exist
	 */
	public Map<String, Variable> getSessionLstVariables(String sessionId) {
		MainEngineI m = getMainEngine(sessionId);

		if (m != null) {
			return (Map<String, Variable>) m.getEngineContext().getRootContainer().getAllCopiedVariables(null);
		} else {
			return null;
		}
	}

	/**
	 * Return the list of connected action instances belonging to the session if
	 * the session is in memory or not.
	 *
	 * @param sessionId
	 * @return null if the session does not exist
	 */
	public Map<String, String> getLstChildSession(String sessionId) {
		Map<String, String> tm = null;
		String sess = null;
		MainEngineI m = getMainEngine(sessionId);
		if (m != null) {
			tm = new TreeMap<String, String>();
			try {
				Iterator<String> it = m.lstChildSessions.keySet().iterator();
				while (it.hasNext()) {
					sess = it.next();
					tm.put(sess, m.lstChildSessions.get(sess));
				}
				it = null;
			} catch (NullPointerException e) {
				tm = null;
			}
		}
		return tm;
	}

	/**
	 * Set up a new status for an action
	 *
	 * @param sessionId
	 *            Number of the session to which the existing action belong
	 * @param actionId
	 *            Action ID
	 * @param actionStatus
	 *            Action status to set
	 */
	public void setActionStatus(String sessionId, String actionId, int actionStatus) {
		MainEngineI m = getMainEngine(sessionId);
		if (m != null) {
			m.lstActionsId.get(actionId).setActionState(actionStatus);
		}
	}

	/**
	 * Set the value of an existing or new variable
	 *
	 * @param sessionId
	 *            Number of the session to which the existing action belong
	 * @param variableName
	 *            Variable name
	 * @param actionVariable
	 *            Variable value
	 */
	public void setActionVariableByName(String sessionId, String variableName, Variable actionVariable) {
		MainEngineI m = getMainEngine(sessionId);
		if (m != null) {
			m.engineContext.addVariable(actionVariable);
		}
	}

	/**
	 * Aggregate the variables
	 *
	 * @param actionId
	 *            Action ID
	 * @param variableName
	 *            Variable name
	 * @param pFunction
	 *            Aggregation function code
	 * @param pStartingPath
	 *            Starting path
	 * @return a filtered variable
	 */
	public Variable aggregateVariable(String pSessionId, String actionId, String variableName, int pFunction, String pStartingPath) {
		// Passes the "$NO_SCRIPT$" marker as value filter to the six-argument overload.
		return aggregateVariable(pSessionId, actionId, variableName, pFunction, pStartingPath, "$NO_SCRIPT$");
	}

	public SoapService getSoapService() throws EngineExceptionI {
		SoapService service = (SoapService) ServiceManager.INSTANCE.getService("http");
		if (service != null && service.getState() == ServiceState.Running) {

			return service;
		}
		// Thrown with code -180 whenever the http service is absent or not Running.
		throw new EngineExceptionI("Scheduler is not started" ,-180);
	}

	public WsdlAPI getWsdlAPI() {;
	return SoapService.getWsdlApi();
	}

	public void pauseTrigger(String triggerName, String triggerGroup) throws Exception {
		getEngineScheduler().pauseTrigger(triggerName, triggerGroup);
	}

	public void resumeTrigger(String triggerName, String triggerGroup) throws Exception {
		getEngineScheduler().resumeTrigger(triggerName, triggerGroup);
	}

	public Map<String, IIdDataExchange> getActionAltIds(String sessionId, String actionId) {
		MainEngineI m = getMainEngine(sessionId);
		Map<String, IIdDataExchange> map;
		if (m != null) {
			map = m.getSessionStatic().getAltIds(actionId);
		} else
			map = null;
		return map;
	}

	public IUserLogI getULog() {
		return this.reportLogEngine.getuLog();
	}

	public static String getEngineBrandingVersion() {
		return runtimeBrandingVersion;
	}

	public static String getEngineTechnicalVersion() {
		return runtimeTechnicalVersion;
	}
}
