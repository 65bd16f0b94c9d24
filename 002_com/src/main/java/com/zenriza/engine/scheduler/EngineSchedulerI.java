/*
 * Runs the engine's Quartz scheduler as a named service and schedules delivery, purge and system
 * jobs on it. doStart calls prepare, which reads the mandatory Quartz data-source properties,
 * resolves the JDBC driver through the module class loader and may set up the internal database;
 * it then calls startSchedulerThread, which builds the scheduler from that configuration, adjusts
 * trigger pause states in standby and starts it. Jobs live in the groups "Deliveries", "Purge" and
 * "system", and triggers live in "Simple Trigger" or "Cron Expression" under SMPL_ or CRON_ names.
 * Per-trigger parameters are stored in the job's data map under the trigger name, and
 * initEngineScheduleDetail reads them back. Most public methods first check that sdiScheduler has
 * been created.
 */
package com.zenriza.engine.scheduler;

import com.zenriza.engine.Global;
import com.zenriza.engine.InternalDatabase;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.objects2.EngineScheduleDetail;
import com.zenriza.engine.core.common.objects2.IEngineScheduleDetail;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.engine.main.repository.IDeliveryRepository;
import com.zenriza.engine.scheduler.impl.jobs.CommandLineDeliveryExecutionJob;
import com.zenriza.engine.scheduler.impl.jobs.PurgeLogJob;
import com.zenriza.engine.scheduler.impl.jobs.RemoteDeliveryExecutionJob;
import com.zenriza.engine.service.Service;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.Trigger.TriggerState;
import org.quartz.TriggerKey;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;

public class EngineSchedulerI extends com.zenriza.engine.service.Service {
	private static final String QUARTZ_DATASOURCE_GROUP_KEY = "org.quartz.dataSource";

	/**
	 * Together with INTERNAL_DATASOURCE_NAME and the URL suffix, this driver class decides in
	 * prepare whether the scheduler store is the internal database.
	 */
	private static final String INTERNAL_JDBC_DRIVER = "org.hsqldb.jdbcDriver";

	private static final String INTERNAL_DATASOURCE_NAME = "internal";

	/**
	 * Job group for jobs added through scheduleSystemJob and removed through
	 * removeSystemJobAndTriggers.
	 */
	public static final String GROUP_ENGINE_SYSTEM = "system";
	
	/**
	 * Passed to Quartz shutdown as its wait-for-running-jobs flag; false by default, so shutdown
	 * does not wait unless setEndBeforeStopping(true) was called.
	 */
	boolean endBeforeStopping = false;
	
	SchedulerFactory sdiSchedFactory = null;
	/**
	 * Stays null until startSchedulerThread runs; the query and remove methods return -1, an empty
	 * list or an exception in that case instead of touching it.
	 */
	Scheduler  sdiScheduler = null;
	Log sdiSchedulerLog = null;
    /**
     * Created lazily by prepare; when it is still null, startSchedulerThread falls back to the
     * factory's default configuration.
     */
    private SchedulerConfiguration schedulerConfiguration;
    private final Logger logger = LogManager.getLogger(getClass());
	
	public EngineSchedulerI(){
		sdiSchedulerLog = LogFactory.getLog(EngineSchedulerI.class);
	}



	
	/**
	 * Must run before startSchedulerThread, because the properties it loads are the ones the
	 * scheduler factory is built from. All three lookups are mandatory, so a missing key fails
	 * here before any scheduler exists.
	 */
	private void prepare() throws com.drarara.xdi.engine.common.exceptions.EngineExceptionI {
		if (schedulerConfiguration == null) {
			schedulerConfiguration = new SchedulerConfiguration(Global.XML_ENGINE_REPOSITORY);
		}
		
		try {
			String datasource = schedulerConfiguration.getMandatoryConfigurationProperty("org.quartz.jobStore.dataSource");
			String driver = schedulerConfiguration.getMandatoryConfigurationProperty("org.quartz.dataSource."+datasource+".driver");
			String url = schedulerConfiguration.getMandatoryConfigurationProperty("org.quartz.dataSource."+datasource+".URL");

			// The internal database is used only when all three match: the data-source name, the
			// driver class and a URL ending in the scheduler path; any other combination is
			// treated as an external store and left alone.
			boolean internalDatasource = INTERNAL_DATASOURCE_NAME.equals(datasource) && INTERNAL_JDBC_DRIVER.equals(driver) && url.endsWith("internalDb/scheduler/scheduler");

			// Asks for the class loader of the module named by the data source's .module property,
			// with the driver class name, before the internal database is prepared or Quartz opens
			// a connection.
			ClassLoaderServiceProvider.instance().getClassLoader(schedulerConfiguration.getMandatoryConfigurationProperty("org.quartz.dataSource."+datasource+".module"), driver);
			
			if (internalDatasource) {
				// The user property is mandatory here, while the password is optional and defaults
				// to an empty value.
				InternalDatabase.prepareSystemSchedulerDatabase(
						url, 
						schedulerConfiguration.getMandatoryConfigurationProperty("org.quartz.dataSource."+datasource+".user"), 
						schedulerConfiguration.getProperty("org.quartz.dataSource."+datasource+".password", ""));
			}		
		} catch (EngineExceptionI e) {
			// Engine exceptions pass through unchanged; any other failure from the configuration
			// or class loading is wrapped so callers see a single exception type.
			throw e;
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
	}
	
	/**
	 * Order matters: the scheduler is put in standby first so no trigger fires while pause states
	 * are rebuilt, and it starts only after every job group has been processed.
	 */
	public void startSchedulerThread() throws Exception {
		
		if (schedulerConfiguration != null) {
			// The properties loaded by prepare replace the factory's default configuration lookup.
			sdiSchedFactory = new StdSchedulerFactory(schedulerConfiguration.getProperties());
		} else {
			sdiSchedFactory = new StdSchedulerFactory();	
		}
		sdiScheduler = sdiSchedFactory.getScheduler();
		sdiScheduler.standby();
		// before starting, keep paused triggers paused and pause triggers of deliveries that no longer exist
		IDeliveryRepository repo = Global.getRepository(null);
		for (String jobGroupName : sdiScheduler.getJobGroupNames()) {
		     for (JobKey jobKey : sdiScheduler.getJobKeys(GroupMatcher.jobGroupEquals(jobGroupName))) {
		    	JobDetail jd =  sdiScheduler.getJobDetail(jobKey);
		    	 List<Trigger> triggerToPause = new ArrayList<>();
		        for (Trigger trigger : sdiScheduler.getTriggersOfJob(jobKey)) {
		        	// A trigger that is already paused is recorded and skipped, so a manual pause
		        	// survives the resume step below.
		        	if( sdiScheduler.getTriggerState(trigger.getKey()) == TriggerState.PAUSED) {
		        		//is paused so must be kept in paused state
		        		triggerToPause.add(trigger);
		        		continue;
		        		}
		        	// Only delivery triggers are checked against the repository; purge and system
		        	// triggers are kept in their current state.
		        	if( jobGroupName.equals("Deliveries")) {
	        			String deliveryName=null;
	        			JobDataMap  data  = jd.getJobDataMap();
	        			
						// Per-trigger parameters are stored under the trigger's own name; the
						// job-level deliveryName is the fallback for triggers scheduled without
						// parameters.
						Map<String,Object> parameters	= (Map<String, Object>) data.get(trigger.getKey().getName());
						if( parameters != null) {
							 deliveryName=(String) parameters.get("deliveryName");
						}
						if( deliveryName == null) {
							deliveryName=data.getString("deliveryName");
						}
						if(!repo.exists(deliveryName)){
		        			triggerToPause.add(trigger);
		        		}
	        		}
		        }		        
		        // Pausing and then resuming the job returns every trigger of the job to the
		        // resumed state, which is why the recorded triggers have to be paused again right
		        // after.
		        sdiScheduler.pauseJob(jobKey);
		        sdiScheduler.resumeJob(jobKey);
		        if(!triggerToPause.isEmpty()) {
		        	//reapply pause state.
		        	for (Trigger trigger : triggerToPause) {
						sdiScheduler.pauseTrigger(trigger.getKey());
					}
		        }
		    }
		}
		sdiScheduler.start();
		Global.getConsoleLogger().info(Messages.getString("EngineSchedulerI.0")); //$NON-NLS-1$
		
	}
	
	/**
	 * Synchronized so two stop requests cannot enter Quartz shutdown at the same time;
	 * endBeforeStopping decides whether running jobs are awaited.
	 */
	public synchronized void shutdown() throws SchedulerException {
		sdiScheduler.shutdown(this.endBeforeStopping);
		
		Global.getConsoleLogger().info(Messages.getString("EngineSchedulerI.1"));		 //$NON-NLS-1$
	}
	
	/**
	 * Takes effect only for the next call to shutdown.
	 */
	public void setEndBeforeStopping(boolean endBefore){
		this.endBeforeStopping = endBefore;
	}
		
	/**
	 * Returns simple trigger names first, then cron trigger names, from any job group. The result
	 * is empty when the scheduler has not been created or when the lookup fails.
	 */
	public List<String> getLstTriggers(){
		if(sdiScheduler == null){
			return Collections.emptyList();
		}
		try {
			Set<TriggerKey> lstSimpleTrig = sdiScheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals("Simple Trigger"));
			Set<TriggerKey> lstCronTrig = sdiScheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals("Cron Expression"));
			
			ArrayList<String> list =  new ArrayList<>(lstSimpleTrig.stream().map(t -> t.getName()).collect(Collectors.toList()));
			list.addAll(lstCronTrig.stream().map(t -> t.getName()).collect(Collectors.toList()));			
			return list;
		} catch (SchedulerException e) {
			logger.warn("unexpected",e); //should ne happen
		}
		return Collections.emptyList();
	}
	
	
	/**
	 * Turns the Quartz state into the label stored on schedule details; any enum value not listed
	 * yields null.
	 */
	private static String getQuartzTriggerState(TriggerState triggerState) {
		switch (triggerState) {
			case NONE : return "None"; //$NON-NLS-1$
			case NORMAL : return "Normal"; //$NON-NLS-1$
			case PAUSED : return "Paused"; //$NON-NLS-1$
			case COMPLETE : return "Complete"; //$NON-NLS-1$
			case ERROR : return "Error"; //$NON-NLS-1$
			case BLOCKED : return "Blocked"; //$NON-NLS-1$
		}		
		return null;
	}
	
	
	/**
	 * A name starting with "CRON" is returned as it is. Any other name, including an SMPL_ trigger
	 * name, is taken as a schedule name and matched against the scheduleName of each schedule map
	 * from engineAPI. The method returns that map's triggerName, or null when nothing matches.
	 */
	public static String getTriggerNameFromScheduleOrTriggerName(IEngineClient engineAPI, String name) throws Exception {
		if (name.startsWith("CRON")) { //$NON-NLS-1$
			return name;
		}
		
		for (Map<String, Object> schedules : engineAPI.getLstSchedules(null)) {
			if (schedules.containsKey("scheduleName") && schedules.get("scheduleName").equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				return (String) schedules.get("triggerName"); //$NON-NLS-1$
			}
		}
		
		return null;		
	}
	
	/**
	 * Builds the detail from the trigger's times and state, then from its job. The job is always
	 * looked up in the Deliveries group by the trigger's job name, so for a purge trigger the
	 * detail usually keeps only trigger data and the execution type passed in.
	 */
	private EngineScheduleDetail initEngineScheduleDetail(int pExecutionType,Trigger trigger)
	{
		EngineScheduleDetail esd=new EngineScheduleDetail(pExecutionType);
		esd.setStartTime(trigger.getStartTime());
		esd.setEndTime(trigger.getEndTime());
		esd.setJobName(trigger.getJobKey().getName());	
		esd.setTriggerName(trigger.getKey().getName());
		esd.setLastExecution(trigger.getPreviousFireTime());
		esd.setNextExecution(trigger.getNextFireTime());
		try {
			// A failed state lookup is logged and the state is left unset; the rest of the detail
			// is still filled.
			esd.setTriggerState(getQuartzTriggerState(sdiScheduler.getTriggerState(trigger.getKey())));
		} catch (SchedulerException e) {
			sdiSchedulerLog.warn(Messages.getString("EngineSchedulerI.37"), e); //$NON-NLS-1$
		}
		Trigger candidate = trigger;
		// Simple triggers carry repeat data and cron triggers carry an expression; the detail gets
		// only the fields for its kind.
		if (candidate instanceof SimpleTrigger) {
			SimpleTrigger simpleTrigger = (SimpleTrigger)candidate;
			esd.setRepeatCount(simpleTrigger.getRepeatCount());
			esd.setRepeatInterval(simpleTrigger.getRepeatCount());			
		} else {
			Trigger cronCandidate = trigger;
			if (cronCandidate instanceof CronTrigger) {
				CronTrigger cronTrigger = (CronTrigger)cronCandidate;
				esd.setCronExpression(cronTrigger.getCronExpression());
			}
		}
		try {
			JobDetail jd = sdiScheduler.getJobDetail(new JobKey(trigger.getJobKey().getName(), "Deliveries")); //$NON-NLS-1$
			if (jd != null) {
				// The job class overrides the execution type given by the caller: 1 for remote
				// delivery jobs, 2 for command-line delivery jobs, otherwise unchanged.
				if (jd.getJobClass() == RemoteDeliveryExecutionJob.class) {
					esd.setExecutionType(1);	
				} else if (jd.getJobClass() == CommandLineDeliveryExecutionJob.class) {
					esd.setExecutionType(2);	
				}
				
				JobDataMap data = jd.getJobDataMap();
				if (data != null) {
					Map<String, Object> mapJob = (Map<String, Object>) data.get(trigger.getKey().getName());
					if (mapJob == null) {
						// schedules created without parameters have no per-trigger entry
						mapJob = new HashMap<>();
					}
					String deliveryName=(String)mapJob.get("deliveryName");//$NON-NLS-1$
					if( deliveryName == null) {
						deliveryName=data.getString("deliveryName"); //$NON-NLS-1$
					}
					esd.setDeliveryName(deliveryName);					
					esd.setSessionName((String)mapJob.get("sessName")); //$NON-NLS-1$
					esd.setScheduleName((String)mapJob.get("scheduleName")); //$NON-NLS-1$
					esd.setConfiguration((String)mapJob.get("configuration")); //$NON-NLS-1$
					esd.setHost((String)mapJob.get("httpHost")); //$NON-NLS-1$
					// The port comes back as the Integer stored by scheduleDelivery, or null when
					// no port was stored.
					esd.setPort((Integer)mapJob.get("httpPort")); //$NON-NLS-1$
					// A missing logLevel becomes empty text instead of null, and a stored Integer
					// level is turned into its decimal text.
					esd.setLogLevel(mapJob.getOrDefault("logLevel", "").toString()); //$NON-NLS-1$ //$NON-NLS-2$
					
					// The variables map is passed on as stored, with no copy made here.
					Map<String, Object> mapParam = (Map<String, Object>) mapJob
							.get("variables"); //$NON-NLS-1$
					esd.setMapParameters(mapParam);
					}
			}
		} catch (SchedulerException e) {
			sdiSchedulerLog.warn(Messages.getString("EngineSchedulerI.37"), e); //$NON-NLS-1$
		}
		
	
		return esd;
		
	}
	
	/**
	 * Searches the simple trigger group first and the cron group only when no simple trigger has
	 * that name. Simple triggers are reported only for Deliveries jobs, and cron triggers for
	 * Deliveries or Purge jobs. Anything else, a missing trigger or a scheduler error yields null.
	 */
	public IEngineScheduleDetail getTriggerDetail(String triggerName){
		IEngineScheduleDetail esd = null;
		SimpleTrigger sTrig = null;
		CronTrigger sCron = null;
		
		try {
			sTrig = (SimpleTrigger) sdiScheduler.getTrigger(new TriggerKey(triggerName, "Simple Trigger")); //$NON-NLS-1$
			if(sTrig != null){
				if(sTrig.getJobKey().getGroup().equals("Deliveries")){
					esd=initEngineScheduleDetail(2, sTrig);
				}
			} else {
				sCron = (CronTrigger) sdiScheduler.getTrigger(new TriggerKey(triggerName, "Cron Expression")); //$NON-NLS-1$
				if(sCron != null && ( sCron.getJobKey().getGroup().equals("Deliveries") || sCron.getJobKey().getGroup().equals("Purge"))){
					esd= initEngineScheduleDetail(1, sCron);
					// Purge settings live on the job's data map, not on a per-trigger entry, so
					// they are read from the job and added to the detail here.
					if(sCron.getJobKey().getGroup().equals("Purge")) {
						JobDetail job = sdiScheduler.getJobDetail(sCron.getJobKey());
						JobDataMap data = job.getJobDataMap();
						esd.setPurgeSize(data.getString("size"));
						esd.setPurgeUnit(data.getString("unit"));
						
						Map<String,Object> map = new HashMap<>();
						Map<String,Object> statusList = new HashMap<>();
						
						// The status list is re-keyed by position, so [3, 5] becomes {"0": 3, "1":
						// 5} under purgeStatusList.
						List<Integer> lst = (List<Integer>) data.get("purgeStatusList");
						if( lst != null) {
							int i =0;
							for (Integer k : lst) {
								statusList.put(String.valueOf(i++), k);
							}
						}
						map.put("purgeStatusList", statusList);
						map.put("purgeSessionName", data.get("purgeSessionName"));
						
						esd.setMapParameters(map);
					}
				}
				
			} 
		} catch (SchedulerException e) {
			sdiSchedulerLog.warn(Messages.getString("EngineSchedulerI.37"), e); //$NON-NLS-1$
		}
		return esd;
	}
	
	/**
	 * jobName is compared with each detail's delivery name, not the Quartz job name; null returns
	 * every delivery schedule. Simple triggers are listed before cron triggers, only Deliveries
	 * jobs are included, and a scheduler error returns null rather than a partial list.
	 */
	public List<IEngineScheduleDetail> getLstSchedules(String jobName)
	{
		
		List<IEngineScheduleDetail>  lst=new ArrayList<IEngineScheduleDetail>();
		if(sdiScheduler != null){
			try {
				Set<TriggerKey> lstTrigs = sdiScheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals("Simple Trigger")); //$NON-NLS-1$
				Iterator<TriggerKey>  it=lstTrigs.iterator();
				TriggerKey triggerKey=null;
				while(it.hasNext()){
					triggerKey=it.next();
					SimpleTrigger sTrig = (SimpleTrigger) sdiScheduler.getTrigger(triggerKey);
					if(sTrig.getJobKey().getGroup().equals("Deliveries")){ //$NON-NLS-1$
						IEngineScheduleDetail esd=initEngineScheduleDetail(2, sTrig);
						if(jobName == null || esd.getDeliveryName().equals(jobName)){
							lst.add(esd);	
						}
					}
				}
				lstTrigs = sdiScheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals("Cron Expression")); //$NON-NLS-1$
				it=lstTrigs.iterator();
				while(it.hasNext()){
					triggerKey=it.next();
					CronTrigger sTrig = (CronTrigger) sdiScheduler.getTrigger(triggerKey);
					if(sTrig.getJobKey().getGroup().equals("Deliveries")){ //$NON-NLS-1$
						IEngineScheduleDetail esd=initEngineScheduleDetail(1, sTrig);
						if(jobName == null || esd.getDeliveryName().equals(jobName)){
							lst.add(esd);	
						}
					}
				}
			} catch (SchedulerException e) {
				return null;
			}
		}
		return lst;				
	}
	
	/**
	 * Chooses the removal by name prefix; a name with neither prefix removes nothing. The result
	 * is -1 when there is no scheduler and 1 otherwise.
	 */
	public int removeJobTrigger(String triggerName){
		int ret = 1;
		if(sdiScheduler != null){
			if (triggerName.startsWith("SMPL_")){ //$NON-NLS-1$
				removeSimpleJobTrigger(triggerName);
			} else if(triggerName.startsWith("CRON_")){ //$NON-NLS-1$
				removeCronJobTrigger(triggerName);
			}
		} else {
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Removes the trigger's parameter entry from its job's data map before unscheduling it.
	 * Returns 1 on success, -10 on a scheduler error and -1 when there is no scheduler.
	 */
	public int removeCronJobTrigger(String triggerName){
		int ret = 1;
		if(sdiScheduler != null){
			try {				
				String jobName = sdiScheduler.getTrigger(new TriggerKey(triggerName, "Cron Expression")).getJobKey().getName(); //$NON-NLS-1$
				String jobGroup = sdiScheduler.getTrigger(new TriggerKey(triggerName, "Cron Expression")).getJobKey().getGroup(); //$NON-NLS-1$
				JobDetail job = sdiScheduler.getJobDetail(new JobKey(jobName,jobGroup ));
				job.getJobDataMap().remove(triggerName);
				
				sdiScheduler.unscheduleJob(new TriggerKey(triggerName, "Cron Expression")); //$NON-NLS-1$
			} catch (SchedulerException e) {
				sdiSchedulerLog.warn(Messages.getString("EngineSchedulerI.37"), e); //$NON-NLS-1$
				ret = -10;
			}
		} else {
			ret = -1;
		}
		return ret;
		
	}
	
	/**
	 * Unlike the cron variant, this leaves any per-trigger entry in the job's data map as it is.
	 */
	public int removeSimpleJobTrigger(String triggerName){
		int ret = 1;
		if(sdiScheduler != null){
			try {				
				sdiScheduler.unscheduleJob(new TriggerKey(triggerName, "Simple Trigger")); //$NON-NLS-1$
			} catch (SchedulerException e) {
				sdiSchedulerLog.warn(Messages.getString("EngineSchedulerI.37"), e); //$NON-NLS-1$
				ret = -10;
			}
		} else {
			ret = -1;
		}
		return ret;
		
	}
	
	/**
	 * Deletes the Deliveries job of that name, and Quartz deletes every trigger of the job with
	 * it. Return codes match the trigger removals: 1, -10 or -1.
	 */
	public int removeJobAndTriggers(String jobName){
		int ret = 1;
		if(sdiScheduler != null){
			try {
				sdiScheduler.deleteJob(new JobKey(jobName,"Deliveries")); //$NON-NLS-1$
			} catch (SchedulerException e) {
				sdiSchedulerLog.warn(Messages.getString("EngineSchedulerI.37"), e); //$NON-NLS-1$
				ret = -10;
			}
		} else {
			ret = -1;
		}
		return ret;		
	}

	public IEngineScheduleDetail scheduleDelivery(String jobName,String pDeliveryName,int executionMode,List<Map<String,Object>> pScheduleList) throws  Exception{
		// A null host and port -1 mean that no HTTP endpoint is stored for the schedule.
		return scheduleDelivery(jobName, pDeliveryName, executionMode, null, -1,pScheduleList);
	}
	
	/**
	 * Uses a single name for both the Purge job and its cron trigger. An existing cron trigger
	 * name is reused, and otherwise a fresh name with the current time in milliseconds is built.
	 * The rules are merged into the job's data map, the job is stored with replacement, then
	 * addTrigger schedules it and the stored detail is returned.
	 */
	public IEngineScheduleDetail schedulePurgeLog(String triggerName,List<Map<String,Object>> pScheduleList,Map<String,Object> rules) throws  Exception{
		if(pScheduleList == null || pScheduleList.isEmpty()){
			throw new EngineExceptionI("Schedule List is Empty"); //$NON-NLS-1$
		}
		if(sdiScheduler != null){
			JobDetail delivJob = null;
			
			String pJobName = null;
			try {
				boolean existTrigger = false;
				
				if(triggerName != null) {
					Set<TriggerKey> triggersCron = sdiScheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals("Cron Expression")); //$NON-NLS-1$
					Set<TriggerKey> triggersSimple = sdiScheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals("Simple Trigger")); //$NON-NLS-1$
					// Cron trigger names are searched first; only a match there sets the job name
					// to the given trigger name.
					for (TriggerKey triggerKey : triggersCron) {
						if( triggerKey.getName().equals(triggerName)) {
							existTrigger=true;
							pJobName=triggerName;
							break;
						}
					}
					
					if(!existTrigger) {
						for (TriggerKey triggerKey : triggersSimple) {
							if( triggerKey.getName().equals(triggerName)) {
								existTrigger=true;
								break;
							}
						}
					}
					if( !existTrigger) {
						pJobName =	"CRON_SystemPurgeOperation."+System.currentTimeMillis();//$NON-NLS-1$
	
					}
				}else {
					pJobName =	"CRON_SystemPurgeOperation."+System.currentTimeMillis();//$NON-NLS-1$
				}
				
				triggerName = pJobName;
				
				String jobName = pJobName;
				Set<JobKey> jobKeys =sdiScheduler.getJobKeys(GroupMatcher.groupEquals("Purge")); //$NON-NLS-1$
				
				Optional<JobKey> optionalJobKey = jobKeys.stream().filter(j -> jobName.equals(j.getName())).findFirst();

				JobDetail jobDetail;

				if (!optionalJobKey.isPresent()) {
					jobDetail = new JobDetailImpl(pJobName, "Purge", PurgeLogJob.class); //$NON-NLS-1$
				}else{
					jobDetail = sdiScheduler.getJobDetail(optionalJobKey.get());
				}
				// putAll overwrites rule keys already on an existing purge job and keeps any other
				// keys it had.
				jobDetail.getJobDataMap().putAll(rules);
				
				// Replace is true so an existing purge job is overwritten with the merged data,
				// and storing without a trigger is allowed because the trigger is added only
				// afterwards.
				sdiScheduler.addJob(jobDetail,true,true);
				
				addTrigger(triggerName,"Purge",jobDetail,pScheduleList);
				
				return getTriggerDetail(triggerName);
			} catch (SchedulerException e) {
				sdiSchedulerLog.warn(Messages.getString("EngineSchedulerI.37"), e); //$NON-NLS-1$
				throw new EngineExceptionI(Messages.getString("EngineSchedulerI.2"),e); //$NON-NLS-1$
			} catch (Exception e) {
				sdiSchedulerLog.warn(Messages.getString("EngineSchedulerI.37"), e); //$NON-NLS-1$
				throw new EngineExceptionI(Messages.getString("EngineSchedulerI.3"),e); //$NON-NLS-1$
			}
			
		} else {
			throw new EngineExceptionI(Messages.getString("EngineSchedulerI.4")); //$NON-NLS-1$
		}

	}
	/**
	 * Thin pass-through; Quartz returns null when no job has that name in that group.
	 */
	public JobDetail getJobDetail( String jobName , String group) throws SchedulerException {
		return 	sdiScheduler.getJobDetail( new JobKey(jobName,group));
	}

	
	
	@SuppressWarnings("deprecation")
	private int addTrigger(String pJobName,String type, JobDetail delivJob, List<Map<String, Object>> pScheduleList) throws Exception {
		Iterator<Map<String,Object>>  it = pScheduleList.iterator();
		if( !it.hasNext()) {
			return -3;
		}		
		IEngineScheduleDetail esd=null;
		int i = 0;
		while (it.hasNext()) {
			
			esd=EngineScheduleDetail.getEngineScheduleDetail(it.next());
			boolean isCronType = esd.getCronExpression() != null;
			if (!isCronType) {
				SimpleTrigger simpleTrigger = null;
				if (esd.getStartTime() != null){
					SimpleTriggerImpl impl;
					if(esd.getEndTime()==null){
						Date endDt=new Date();
						// far-future end date, effectively no end
						endDt.setTime(9223372036854775806l);
						// The simple trigger takes pJobName as its own name and gets its job
						// through setJobKey, because this constructor has no job arguments.
						impl=new SimpleTriggerImpl(pJobName, "Simple Trigger", esd.getStartTime(), endDt, esd.getRepeatCount(), esd.getRepeatInterval());
					} else{
						impl=new SimpleTriggerImpl(pJobName, "Simple Trigger", esd.getStartTime(), esd.getEndTime(), esd.getRepeatCount(), esd.getRepeatInterval());
					}
					impl.setJobKey(delivJob.getKey());
					sdiScheduler.scheduleJob(impl);
				}				
			} else {
				if (esd.getCronExpression().isEmpty()) {
					return -4;
				}
				else {
					CronTriggerImpl cronTrigger = null;
					// An entry that carries a trigger name is treated as an update, but the
					// trigger rescheduled is the one named pJobName in the cron group.
					boolean update = esd.getTriggerName() != null;
					String triggerName=pJobName;
					  
					try {
						if (esd.getStartTime() != null) {
							if(esd.getEndTime()==null){
								Date endDt=new Date();
								endDt.setTime(9223372036854775806l);
								cronTrigger = new CronTriggerImpl(triggerName, "Cron Expression", pJobName, type, esd.getStartTime(), endDt, esd.getCronExpression()); //$NON-NLS-1$
							} else {
								cronTrigger = new CronTriggerImpl(triggerName, "Cron Expression", pJobName, type,  esd.getStartTime(), esd.getEndTime(), esd.getCronExpression()); //$NON-NLS-1$
							}
						}
						else {
							cronTrigger = new CronTriggerImpl(triggerName, "Cron Expression", pJobName, type,  esd.getCronExpression()); //$NON-NLS-1$	
						}
						if( cronTrigger != null) {
							// With this misfire setting, fire times missed while the scheduler was
							// down are dropped and the trigger waits for its next regular time.
							cronTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
						}
						if (update) {
							sdiScheduler.rescheduleJob(new TriggerKey(triggerName, cronTrigger.getGroup()), cronTrigger);
						} else {
							sdiScheduler.scheduleJob(cronTrigger);
						}
						
						
					} catch (ParseException e) {
						throw new EngineExceptionI(e);
					}
				}
			}
			i++;
		}
		return i;
	}

	/**
	 * Delegates with no per-trigger parameters.
	 */
	public IEngineScheduleDetail scheduleDelivery(String pJobName,String pDeliveryName,int executionMode,String httpHost,int httpPort,List<Map<String,Object>> pScheduleList) throws  Exception{
	
		return scheduleDelivery(pJobName,pDeliveryName,executionMode,httpHost,httpPort,pScheduleList,null);
	}
	/**
	 * Delegates with no log level.
	 */
	public IEngineScheduleDetail scheduleDelivery(String pJobName,String pDeliveryName,int executionMode,String httpHost,int httpPort,List<Map<String,Object>> pScheduleList,Map<String,Object> parameters) throws  Exception{
		return scheduleDelivery(pJobName,pDeliveryName,executionMode,httpHost,httpPort,pScheduleList,parameters,null);
	}
		
	
	/**
	 * Validates the schedule list and the delivery before touching the scheduler; a failed
	 * existence check is always rethrown wrapped. Each schedule map then becomes a simple or cron
	 * trigger on the Deliveries job named pJobName, and the method returns the detail of the last
	 * trigger created, or null if none was.
	 */
	public IEngineScheduleDetail scheduleDelivery(String pJobName,String pDeliveryName,int executionMode,String httpHost,int httpPort,List<Map<String,Object>> pScheduleList,Map<String,Object> parameters,Integer logLevel) throws  Exception{
		if(pScheduleList == null || pScheduleList.isEmpty()){
			throw new EngineExceptionI(Messages.getString("EngineSchedulerI.5")); //$NON-NLS-1$
		}
		try {
			if (!Global.engineServer.existDelivery(pDeliveryName, null)) {
				throw new EngineExceptionI(Messages.getString("EngineSchedulerI.6")); //$NON-NLS-1$
			}
		} catch (Exception e1) {
			throw new EngineExceptionI(e1);
		}
		if(sdiScheduler != null){
			JobDetail delivJob = null;
			try {
				Set<JobKey> jobKeys =sdiScheduler.getJobKeys(GroupMatcher.jobGroupEquals("Deliveries")); //$NON-NLS-1$
				
				Optional<JobKey> optionalJobKey = jobKeys.stream().filter(j -> pJobName.equals(j.getName())).findFirst();

				JobDetail jobDetail;				 

				if (!optionalJobKey.isPresent()) {
					// The class is chosen only when the job is new; an existing job keeps the
					// class it was created with, whatever executionMode is now.
					if(executionMode == 1 ){
						jobDetail = new JobDetailImpl(pJobName, "Deliveries", RemoteDeliveryExecutionJob.class); //$NON-NLS-1$
					} else {
						jobDetail = new JobDetailImpl(pJobName, "Deliveries", CommandLineDeliveryExecutionJob.class); //$NON-NLS-1$
					}
				}
				else{
					jobDetail = sdiScheduler.getJobDetail(optionalJobKey.get());
				}
				
				// The job-level deliveryName is the fallback that startSchedulerThread and
				// initEngineScheduleDetail use for triggers with no parameter entry.
				jobDetail.getJobDataMap().put("deliveryName", pDeliveryName);						 //$NON-NLS-1$

				Iterator<Map<String,Object>>  it = pScheduleList.iterator();
				IEngineScheduleDetail esd=null;
				List<? extends Trigger> lstSimpleTrig = sdiScheduler.getTriggersOfJob(new JobKey(pJobName,"Deliveries")); //$NON-NLS-1$
				
				// new trigger indexes follow the highest numeric suffix of the existing trigger names
				int last = lstSimpleTrig.stream().mapToInt(t->{
					// For example, with existing triggers CRON_nightly-0 and SMPL_nightly-3, the
					// max is 3 and the new triggers become -4, -5 and so on. A name with no dash
					// counts as -1, and a non-numeric suffix throws NumberFormatException, which
					// is rethrown as an engine exception.
					int index =  t.getKey().getName().lastIndexOf("-"); //$NON-NLS-1$
					if( index > -1) {
						String num = t.getKey().getName().substring(index+1);
						return Integer.parseInt(num);
					}
					return -1;
				}).max().orElse(-1);
				
				int i = last + 1;
				IEngineScheduleDetail lastDetail = null;
				
				while(it.hasNext()){
					esd=EngineScheduleDetail.getEngineScheduleDetail(it.next());
					String triggerName = esd.getTriggerName();
					// An entry with its own trigger name keeps that name, but it still uses up an
					// index value.
					boolean update = triggerName != null;
					boolean isCronType = esd.getCronExpression() != null;
					
					if (!isCronType) {
						triggerName = !update ? "SMPL_" + pJobName + "-" + i : triggerName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

						SimpleTrigger simpleTrigger = null;
						// A simple entry with no start time creates no trigger and leaves
						// lastDetail unchanged.
						if (esd.getStartTime() != null){
							SimpleTriggerImpl impl;
							if(esd.getEndTime()==null){
								
								impl=new SimpleTriggerImpl(triggerName, "Simple Trigger", esd.getStartTime(), null, esd.getRepeatCount(), esd.getRepeatInterval());
							} else{
								impl=new SimpleTriggerImpl(triggerName, "Simple Trigger", esd.getStartTime(), esd.getEndTime(), esd.getRepeatCount(), esd.getRepeatInterval());
							}
							// The caller's parameters map is changed in place and then copied, so
							// each trigger keeps its own snapshot. Simple triggers get only
							// configuration, session and schedule name in that snapshot.
							if( parameters != null){
								
								parameters.put("configuration", esd.getConfiguration());
								parameters.put("sessName", esd.getSessionName());
								parameters.put("scheduleName", esd.getScheduleName());
								jobDetail.getJobDataMap().put(impl.getKey().getName(), new HashMap<>(parameters));						
							}
							
							// The job is stored, replacing the old one, before the trigger is
							// scheduled, so the new parameter entry is saved and the trigger's job
							// already exists.
							sdiScheduler.addJob(jobDetail,true,true);
							impl.setJobKey(jobDetail.getKey());
							// The simple path always calls scheduleJob, even when the entry named
							// an existing trigger.
							sdiScheduler.scheduleJob(impl);
							lastDetail = getTriggerDetail(triggerName);
						}
					} else {
						triggerName = !update ? "CRON_" + pJobName + "-" + String.valueOf(i) : triggerName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

						if (esd.getCronExpression().isEmpty()) {
							throw new EngineExceptionI(Messages.getString("EngineSchedulerI.7")); //$NON-NLS-1$
						}
						else {
							CronTriggerImpl cronTrigger = null;
							try {
								if (esd.getStartTime() != null) {
									if(esd.getEndTime()==null){
										cronTrigger = new CronTriggerImpl(triggerName, "Cron Expression", pJobName, "Deliveries", esd.getStartTime(), null, esd.getCronExpression()); //$NON-NLS-1$
									} else {
										cronTrigger = new CronTriggerImpl(triggerName, "Cron Expression", pJobName, "Deliveries", esd.getStartTime(), esd.getEndTime(), esd.getCronExpression()); //$NON-NLS-1$
									}
								}
								else {
									cronTrigger = new CronTriggerImpl(triggerName, "Cron Expression", pJobName, "Deliveries",  esd.getCronExpression()); //$NON-NLS-1$ 
									// Without a start time the end time is applied afterwards, and
									// it may be null, which leaves the trigger without an end.
									cronTrigger.setEndTime(esd.getEndTime());
								}
								if( cronTrigger != null) {
									cronTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
								}
								if( parameters != null){
									
									parameters.put("configuration", esd.getConfiguration());
									parameters.put("sessName", esd.getSessionName());
									parameters.put("scheduleName", esd.getScheduleName());
									// The host and port are kept only for remote execution. When
									// they are absent they are removed, so values left in the
									// shared map by an earlier call or entry do not carry over.
									// Port -1 means absent.
									if(executionMode == 1 ){
										if( httpHost != null) {
											parameters.put("httpHost", httpHost);
										}else {
											parameters.remove("httpHost");
										}
										if( httpPort > -1) {
											parameters.put("httpPort", httpPort);
										}
										else {
											parameters.remove("httpPort");
										}	
									}
									if(logLevel != null) {
										parameters.put("logLevel", logLevel);
									}
									// The delivery name is stored per trigger as well, and it
									// takes precedence over the job-level value when details are
									// read back.
									parameters.put("deliveryName", pDeliveryName);							
									jobDetail.getJobDataMap().put(cronTrigger.getName(), new HashMap<>(parameters));
								}
								sdiScheduler.addJob(jobDetail,true,true);
								if (update) {
									// An update replaces the existing trigger with that name in
									// the cron group; otherwise a new trigger is added.
									sdiScheduler.rescheduleJob(new TriggerKey(triggerName, cronTrigger.getGroup()), cronTrigger);
								} else {
									sdiScheduler.scheduleJob(cronTrigger);
								}
								lastDetail = getTriggerDetail(triggerName);
							} catch (Exception e) {
								throw new EngineExceptionI(e);
							}
							
						}
					}
					i++;
				}
				return lastDetail;
			} catch (SchedulerException e) {
				sdiSchedulerLog.error(Messages.getString("EngineSchedulerI.8"), e); //$NON-NLS-1$
				throw new EngineExceptionI(Messages.getString("EngineSchedulerI.8"),e); //$NON-NLS-1$
			} catch (Exception e) {
				sdiSchedulerLog.error(Messages.getString("EngineSchedulerI.9"), e); //$NON-NLS-1$
				throw new EngineExceptionI(Messages.getString("EngineSchedulerI.9"),e); //$NON-NLS-1$
			}
		} else {
			throw new EngineExceptionI(Messages.getString("EngineSchedulerI.10")); //$NON-NLS-1$
		}
		
	}
	

	
	/**
	 * Adds or extends a job in the system group using the given job class, copies every entry of
	 * lstParams into its data map, stores it with replacement, then adds one trigger per detail.
	 * It always returns null on success; failures surface as engine exceptions.
	 */
	public IEngineScheduleDetail scheduleSystemJob(String pJobName,List<IEngineScheduleDetail> pScheduleList,Class jobClass,Map<String,Object> lstParams) throws Exception{
		if(pScheduleList == null || pScheduleList.isEmpty()){
			throw new EngineExceptionI(Messages.getString("EngineSchedulerI.11")); //$NON-NLS-1$
		}
		if(sdiScheduler != null){
			sdiSchedulerLog.debug(Messages.getString("EngineSchedulerI.12"));  //$NON-NLS-1$
			JobDetail job = null;
			try {
				Set<JobKey> jobKeys =sdiScheduler.getJobKeys(GroupMatcher.jobGroupEquals(GROUP_ENGINE_SYSTEM));
				
				Optional<JobKey> optionalJobKey = jobKeys.stream().filter(j -> pJobName.equals(j.getName())).findFirst();

				JobDetail jobDetail;
				if (!optionalJobKey.isPresent()) {
					sdiSchedulerLog.debug(Messages.getString("EngineSchedulerI.13") + pJobName);  //$NON-NLS-1$
					jobDetail = new JobDetailImpl(pJobName, GROUP_ENGINE_SYSTEM, jobClass);
				}
				else{
					JobKey jobKey = optionalJobKey.get();
					jobDetail = sdiScheduler.getJobDetail(jobKey);
				}
				sdiSchedulerLog.debug(Messages.getString("EngineSchedulerI.14"));  //$NON-NLS-1$
				JobDataMap jobMap = jobDetail.getJobDataMap();
				Iterator<String> itParams = lstParams.keySet().iterator();
				String pName=null;
				while(itParams.hasNext()){
					pName=itParams.next();
					jobMap.put(pName, lstParams.get(pName));
				}
			
				sdiScheduler.addJob(jobDetail,true,true);				
				Iterator<IEngineScheduleDetail>  it = pScheduleList.iterator();
				IEngineScheduleDetail esd=null;
				List<? extends Trigger> lstSimpleTrig = sdiScheduler.getTriggersOfJob(new JobKey(pJobName, GROUP_ENGINE_SYSTEM));
				// New indexes start at the current trigger count, not at the highest suffix, so
				// with two existing triggers the next names end in -2.
				int i = lstSimpleTrig == null ? 0 : lstSimpleTrig.size();
				
				sdiSchedulerLog.debug(Messages.getString("EngineSchedulerI.15"));  //$NON-NLS-1$
				while(it.hasNext()){
					esd=it.next();
					boolean isCronType = esd.getCronExpression() != null;
					if (!isCronType){
						SimpleTrigger simpleTrigger = null;
						if (esd.getStartTime() != null){
							SimpleTriggerImpl impl;
							if(esd.getEndTime()==null){
								Date endDt=new Date();
								endDt.setTime(9223372036854775806l);
								impl=new SimpleTriggerImpl("SMPL_" + pJobName + "-" + String.valueOf(i), "Simple Trigger", esd.getStartTime(), endDt, esd.getRepeatCount(), esd.getRepeatInterval()); //$NON-NLS-1$
							} else{
								impl=new SimpleTriggerImpl("SMPL_" + pJobName + "-" + String.valueOf(i), "Simple Trigger", esd.getStartTime(), esd.getEndTime(), esd.getRepeatCount(), esd.getRepeatInterval()); //$NON-NLS-1$
							}
							
							sdiSchedulerLog.debug(Messages.getString("EngineSchedulerI.22") + jobDetail.getKey().getName());  //$NON-NLS-1$
							impl.setJobKey(jobDetail.getKey());
							sdiScheduler.scheduleJob(impl);
						}
					} else {
						if (esd.getCronExpression().isEmpty()) {
							throw new EngineExceptionI(Messages.getString("EngineSchedulerI.25"));  //$NON-NLS-1$
						}
						else {
							// No misfire instruction is set on system cron triggers, so the Quartz
							// default applies to them.
							CronTrigger cronTrigger = null;
							try {
								if (esd.getStartTime() != null) {
									CronTriggerImpl impl;
									if(esd.getEndTime()==null){
										Date endDt=new Date();
										endDt.setTime(9223372036854775806l);
										impl = new CronTriggerImpl("CRON_" + pJobName + "-" + String.valueOf(i), "Cron Expression", pJobName, GROUP_ENGINE_SYSTEM, esd.getStartTime(), endDt, esd.getCronExpression()); //$NON-NLS-1$
									} else {
										impl = new CronTriggerImpl("CRON_" + pJobName + "-" + String.valueOf(i), "Cron Expression", pJobName, GROUP_ENGINE_SYSTEM, esd.getStartTime(), esd.getEndTime(), esd.getCronExpression()); //$NON-NLS-1$
									}	
									sdiScheduler.scheduleJob(impl);
								}
								else {
									sdiScheduler.scheduleJob(new CronTriggerImpl("CRON_" + pJobName + "-" + String.valueOf(i), "Cron Expression", pJobName, GROUP_ENGINE_SYSTEM,  esd.getCronExpression())); //$NON-NLS-1$ 
								}
							} catch (ParseException e) {
								throw new EngineExceptionI(Messages.getString("EngineSchedulerI.16"),e);  //$NON-NLS-1$
							}
						}
					}
					i++;
				}
				return null;
			} catch (SchedulerException e) {
				sdiSchedulerLog.error(Messages.getString("EngineSchedulerI.17"), e);  //$NON-NLS-1$
				throw new EngineExceptionI(Messages.getString("EngineSchedulerI.17"),e);  //$NON-NLS-1$
			} catch (Exception e) {
				sdiSchedulerLog.error(Messages.getString("EngineSchedulerI.17"), e);  //$NON-NLS-1$
				throw new EngineExceptionI(Messages.getString("EngineSchedulerI.18"),e);  //$NON-NLS-1$
			}
		} else {
			throw new EngineExceptionI(Messages.getString("EngineSchedulerI.19"));  //$NON-NLS-1$
		}
	}
	
	/**
	 * Same prefix dispatch as removeJobTrigger: -1 without a scheduler and 1 otherwise, whatever
	 * the chosen removal returns.
	 */
	public int removeSystemJobTrigger(String triggerName){
		int ret = 1;
		if(sdiScheduler != null){
			if (triggerName.startsWith("SMPL_")){ //$NON-NLS-1$
				removeSystemSimpleJobTrigger(triggerName);
			} else if(triggerName.startsWith("CRON_")){ //$NON-NLS-1$
				removeSystemCronJobTrigger(triggerName);
			}
		} else {
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Only unschedules; system jobs keep no per-trigger entries in their data map to clean up.
	 */
	public int removeSystemCronJobTrigger(String triggerName){
		int ret = 1;
		if(sdiScheduler != null){
			try {																				
				sdiScheduler.unscheduleJob(new TriggerKey(triggerName, "Cron Expression")); //$NON-NLS-1$
			} catch (SchedulerException e) {
				sdiSchedulerLog.warn(Messages.getString("EngineSchedulerI.37"), e); //$NON-NLS-1$
				ret = -10;
			}
		} else {
			ret = -1;
		}
		return ret;
		
	}
	
	/**
	 * Returns 1 on success, -10 on a scheduler error and -1 when there is no scheduler.
	 */
	public int removeSystemSimpleJobTrigger(String triggerName){
		int ret = 1;
		if(sdiScheduler != null){
			try {				
				sdiScheduler.unscheduleJob(new TriggerKey(triggerName, "Simple Trigger")); //$NON-NLS-1$
			} catch (SchedulerException e) {
				sdiSchedulerLog.error(Messages.getString("EngineSchedulerI.24") + triggerName, e); //$NON-NLS-1$
				ret = -10;
			}
		} else {
			ret = -1;
		}
		return ret;
		
	}
	
	/**
	 * Deletes the system job of that name together with all its triggers; return codes match the
	 * other removals.
	 */
	public int removeSystemJobAndTriggers(String jobName){
		int ret = 1;
		if(sdiScheduler != null){
			try {
				sdiScheduler.deleteJob(new JobKey(jobName,GROUP_ENGINE_SYSTEM));
			} catch (SchedulerException e) {
				sdiSchedulerLog.error(Messages.getString("EngineSchedulerI.23") + jobName, e); //$NON-NLS-1$
				ret = -10;
			}
		} else {
			ret = -1;
		}
		return ret;		
	}
	/**
	 * prepare has to come before startSchedulerThread, because the configuration it loads is the
	 * one the scheduler factory is built from.
	 */
	@Override
	protected void doStart() throws Exception {
		Global.dLog.write("EngineServerI()", Messages.getString("EngineSchedulerI.20"), 0, 0, "INFO"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		prepare();
		
		startSchedulerThread();
		
		Global.dLog.write("EngineServerI()", Messages.getString("EngineSchedulerI.21"), 0, 0, "INFO"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	protected void doStop() throws Exception {
		shutdown();
	}

	/**
	 * The fixed name under which this service is known to the engine's service framework.
	 */
	@Override
	public String getName() {
		return "scheduler"; //$NON-NLS-1$
	}
	
	/**
	 * The group must be "Simple Trigger" or "Cron Expression" to match the triggers created here,
	 * and the scheduler must already be started.
	 */
	public void  pauseTrigger(String triggerName,String triggerGroup) throws SchedulerException{
		sdiScheduler.pauseTrigger(new TriggerKey(triggerName, triggerGroup));
	}
	/**
	 * Same key rules as pauseTrigger; it does not check whether the trigger's delivery still
	 * exists, unlike the checks at startup.
	 */
	public void  resumeTrigger(String triggerName,String triggerGroup) throws SchedulerException{
		sdiScheduler.resumeTrigger(new TriggerKey(triggerName, triggerGroup));
	}



	
}
