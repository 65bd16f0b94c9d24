package com.zenriza.engine.userLog;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;
import com.zenriza.engine.rmi.SessionFilterCriteria;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base for user logs. It holds the property map given to setProperties and the static
 * checks that match a session against filter criteria.
 */
public abstract class UserLogI implements IUserLogI{
	private static final Logger LOGGER = LogManager.getLogger(UserLogI.class);
	Map<String,String> properties;
	/**
	 * remove the log active properties of this class
	 */
	@Override
	public void cleanReportLog() {
		// After this call, getProperty fails for every name until setProperties is called again.
		properties=null;
	}

	/**
	 * check if a session satisfies certain filter criteria
	 * @param sde
	 * @param criteria
	 * @return
	 */
public static boolean verifFilters(ISessionDataExchange sde,Map<String,Object> criteria) {
	// A session passes when criteria is null or empty. Otherwise the date bounds, the status list
	// and the name filter must all hold. Any exception leaves the result false.
	boolean sessionOK=false;
	boolean filterOK=true;
	boolean statusOK=false;
	try {
			if(criteria==null||criteria.size()==0)
			{
			   sessionOK=true;
			}else{
				String filter   = (String)       criteria.get("nameFilter");
				List<Integer> lstStatus   =(List<Integer>)    criteria.get("statusList");
				String client   =(String)       criteria.get("clientName");
				Date    beginDate=(Date)         criteria.get("beginDate");
				Date    endDate=(Date)         criteria.get("endDate");
				Boolean useComplexRegexpForFilter=(Boolean)criteria.get("useComplexRegexpForFilter");
				// A missing flag means the name filter is a wildcard pattern, which is turned into
				// groups before matching.
				useComplexRegexpForFilter=useComplexRegexpForFilter==null?false:useComplexRegexpForFilter;
				filterOK=true;
				// The begin bound rejects sessions that began strictly before it. The end bound
				// rejects sessions that ended strictly after it.
				if(beginDate!=null&&sde.getBeginDate().before(beginDate)){
					filterOK=false;
				}

				if(endDate!=null&&filterOK&&sde.getEndDate().after(endDate)){
					filterOK=false;
				}
				
				//if a status filter exists
				if(lstStatus!=null && filterOK){
					statusOK=false;	
					// The status check passes when any listed value equals the session status, so
					// an empty list rejects the session.
					Iterator<Integer> itStatus = lstStatus.iterator();
					//for each status
					while(itStatus.hasNext()&&statusOK==false){
						Integer iStatus=itStatus.next();
						//if the session has the same status as one of the filters keep
						if(sde.getStatus()==iStatus){
							statusOK=true;
						}
					}
					itStatus=null;
					filterOK=statusOK;	
				}
				//if a session's name filter exists
				if(filter!=null){
					// Both the filter and the session name are upper-cased, so matching ignores
					// case.
					String testExpression=filter.toUpperCase();
					//check if the session's name corresponds to the filter
					if(testExpression != null&&filterOK){
						if(!useComplexRegexpForFilter) {
							testExpression=StringOperations.replaceWildCharsWithGroups(testExpression);
						}
						try {
							filterOK=StringOperations.matchPattern(testExpression,sde.getName().toUpperCase());
						} catch (EngineExceptionI e) {
							filterOK=false;
						}
					}	
				}
				sessionOK=filterOK;
			}
	}catch(Exception e) {

		}
	return sessionOK;
	}

/**
 * True when the whole session lies inside the interval, and a missing bound leaves that side open.
 * Example: with an interval of 10:00-12:00, a session from 10:30 to 11:00 passes and a session
 * from 9:50 to 11:00 fails.
 */
private static boolean isDateInInterval(Date intervalDeb, Date intervalEnd,Date dateDeb, Date dateEnd){
	// A running session is measured to now, so it fails any interval end that is already past.
	dateEnd=dateEnd==null?new Date():dateEnd;// dateEnd == null means the session is running, therefore its end date is now
	//no filter or not set
	if((intervalDeb==null)&&(intervalEnd==null))
		return true;	
	//valid begin date
	if(intervalEnd==null){
		if( !(!intervalDeb.after(dateDeb)&&(dateEnd!=null)&&!intervalDeb.after(dateEnd)))
			return false;
		return true;
	}
	//valid end date
	if(intervalDeb==null){
		if(!((!intervalEnd.before(dateDeb)) && (dateEnd!=null) && (!intervalEnd.before(dateEnd))))
			return false;
		return true;	
	}
	//valid both dates
	if( (!intervalDeb.after(dateDeb) && (dateEnd!=null)&&  !intervalDeb.after(dateEnd)) 
			&& (!intervalEnd.before(dateDeb) && (dateEnd!=null) && !intervalEnd.before(dateEnd))  )
		return true;
	return false;
}

/**
 * Checks within one criteria object are all required, and the first failing check moves on to the
 * next object. The loop stops at the first object that passes every check. Null entries are
 * skipped, and a null or empty list passes.
 */
public static boolean verifFilters(ISessionDataExchange sde,List<SessionFilterCriteria> lstfilters) {
	boolean sessionOK=false;
	boolean filterOK=true;
	boolean statusOK=false;
	try {
		if(lstfilters==null){
			sessionOK=true;
		} else if (lstfilters.size()==0) {
			sessionOK=true;
		}

		if(lstfilters!=null){
			Iterator<SessionFilterCriteria> it = lstfilters.iterator();
			while(it.hasNext()&&sessionOK==false){
				filterOK=true;
				SessionFilterCriteria sfc=it.next();
				if(sfc==null)
					continue;
				//check if we need only restricted to the current engine
				if(sfc.isCurrentEngine()){
					// The current engine is compared as "host:port", ignoring case.
					String tmp  = Global.HTTP_HOST+":"+Global.HTTP_PORT.toString(); 
					String tmp2 = sde.getEngineHost()+":"+String.valueOf(sde.getEnginePort());
					if(!tmp.toUpperCase().equals(tmp2.toUpperCase())){
						filterOK=false;
						continue;
					}
				}
					
				//check guest host
				if(sfc.getGuestHost()==null){
					// A null guest host accepts any session. Otherwise the guest host must match
					// exactly, with case.
					filterOK=true;
				} else if(sde.getGuestHost() !=null && sde.getGuestHost().equals(sfc.getGuestHost())){
					filterOK=true;
				}else{
					filterOK=false;
					continue;
				}
				//check min duration
				if(!isMinDuration(sfc.getMinDuration(),sde.getBeginDate(),sde.getEndDate() )){
					filterOK=false;
					continue;
				}
				//check max duration
				if(!isMaxDuration(sfc.getMaxDuration(),sde.getBeginDate(),sde.getEndDate() )){
					filterOK=false;
					continue;
				}
				// check begin date and end date
				if(!isDateInInterval(sfc.getSessBeginDate(), sfc.getSessEndDate(),sde.getBeginDate(),sde.getEndDate())){
					filterOK=false;
					continue;
				}
				List<Integer> lstStatus = sfc.getLstStatus();			
				//if a status filter exists
				if(lstStatus!=null && filterOK){
					statusOK=false;	
					Iterator<Integer> itStatus = lstStatus.iterator();
					//for each status
					while(itStatus.hasNext()&&statusOK==false){
						Integer iStatus=itStatus.next();
						//if the session has the same status as one of the filters keep
						if(sde.getStatus()==iStatus){
							statusOK=true;
							break;
						}
					}
					itStatus=null;
					filterOK=statusOK;	
				}
				
				//if a session's name filter exists
				if(sfc.getSessName()!=null){
					String testExpression=sfc.getSessName().toUpperCase();
					//check if the session's name corresponds to the filter
					if(testExpression != null&&filterOK){
						// Here the name is always treated as a wildcard pattern, unlike the map
						// variant.
						testExpression=StringOperations.replaceWildCharsWithGroups(testExpression);
						try {
							filterOK=StringOperations.matchPattern(testExpression,sde.getName().toUpperCase());
							if(!filterOK)continue;
						} catch (EngineExceptionI e) {
							filterOK=false;
							continue;
						}
					}	
				}
				//if a configuration name filter exists
				if(sfc.getSessConfigName()!=null){
					String testExpression=sfc.getSessConfigName().toUpperCase();
					//check if the session's configuration name corresponds to the filter
					if(testExpression != null&&filterOK){
						testExpression=StringOperations.replaceWildCharsWithGroups(testExpression);
						try {
							filterOK=StringOperations.matchPattern(testExpression,sde.getConfiguration().toUpperCase());
							if(!filterOK)continue;
						} catch (EngineExceptionI e) {
							filterOK=false;
							continue;
						}
					}	
				}
				// An empty id list places no restriction on the session id.
				if(sfc.getLstSessionId() !=null && sfc.getLstSessionId().size() > 0){
					if(!sfc.getLstSessionId().contains(sde.getId())){
						filterOK = false;
						continue;
					}
				}
				sessionOK=filterOK;
			}
			it=null;
		}
		// The returned value is the outcome of the last criteria object examined.
		sessionOK=filterOK;

	}catch(Exception e) {
		LOGGER.warn("unexpected", e);
	}
	return sessionOK;
}

/**
 * A null or non-positive minimum disables the check. Values are milliseconds. Example: a minimum
 * of 60000 rejects a session that ran from 10:00:00 to 10:00:45 (45000 ms).
 */
private static boolean isMinDuration(Long minDuration, Date beginDate,Date endDate) {
	if(minDuration==null||minDuration<=0)
		return true;
	if(beginDate==null)
	return false;
	endDate=endDate==null?new Date():endDate;// dateEnd == null means the session is running, therefore its end date is now
	if(minDuration<=(endDate.getTime()-beginDate.getTime()))
		return true;
	return false;
}
/**
 * The maximum is inclusive. Example: a maximum of 60000 accepts a session lasting exactly 60000
 * ms. A missing begin date rejects the session.
 */
private static boolean isMaxDuration(Long maxDuration, Date beginDate,Date endDate) {
	if(maxDuration==null||maxDuration<=0)
		return true;
	if(beginDate==null)
	return false;

	endDate=endDate==null?new Date():endDate;// dateEnd == null means the session is running, therefore its end date is now
	if(maxDuration>=(endDate.getTime()-beginDate.getTime()))
		return true;
	return false;
}
/**
 * 
 * @param pName
 * @return
 * @throws EngineExceptionI 
 */
public String getProperty(String pName) throws EngineExceptionI {
	String ret="";
	try{
		ret = properties.get(pName);
		// This exception is itself caught by the last catch below and wrapped once more.
		if(ret==null){
			throw new EngineExceptionI("UserLogI->getProperty, Missing parameter : "+pName);
		}
		return ret;
	}
	catch( NullPointerException e)
	{
		// This path is reached when no properties map is set, either before setProperties or after
		// cleanReportLog.
		Global.dLog.write("","UserLogI->getProperty",e.getMessage(),0,0,"WARNING");
		throw new EngineExceptionI(Messages.getString("UserLogI.2")+pName,e);
	}
	catch(MissingResourceException e)
	{
		Global.dLog.write("","UserLogI->getProperty",e.getMessage(),0,0,"WARNING");
		throw new EngineExceptionI(Messages.getString("UserLogI.0")+pName,e);
	}
	catch( Exception e)
	{
		throw new EngineExceptionI(e);
	}
}


public void setProperties(Map<String, String> props) {
	properties=props;
}
}
