/*
 * Produces session ids for the whole VM from a UUID32 built from the local host, the random-secure
 * setting, a timestamp and an optional salt. Both generators hold one lock and record the last id
 * and timestamp, so consecutive ids never share a timestamp. Both return null when the local host
 * cannot be resolved.
 */
package com.zenriza.engine.main;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.common.UUID32;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MainEngineEnv {

	static Map<String, WaitMainEngine> pileHandler = Collections.synchronizedMap(new HashMap<String, WaitMainEngine>()) ; 

	/**
	 * The last session id calculated in this VM. 
	 */
	static String lastSessionId ; 
	
	static long lastTstamp = -1 ; 
	final static Object idSemaphore = new Object(); 
	public static String createId2(String sessionIdSalt){
		synchronized ( idSemaphore ) {
			String vmid = null; 
			long ts = -1; 
			int lastlog = 0 ; 
			Global.getLogger().info("Calculating session id..."); 
			do{
				
				// Each kind of retry message is logged at most once per call.
				if ( vmid != null && lastlog < 2 )
				{
					Global.getLogger().info("Calculating session id: {} id is already used", vmid );
					lastlog = 2; 
					
				}else if ( ts > -1 && ts == lastTstamp && lastlog < 1 )
				{
					Global.getLogger().info("Calculating session id: {} timestamp is already used", ts );
					lastlog = 1; 
				}
				
				
					ts = System.currentTimeMillis() ; //we want be sure a next one is not in the same msec
		
					// A timestamp equal to the last one skips generation, so the loop spins until
					// the clock moves, and it also retries if the id repeats the last one.
					if ( ts != lastTstamp )
						try {
							vmid = UUID32.randomUUID(Global.getLocalHost(), Global.isRandomSecure(), ts, sessionIdSalt).toString();
						} catch (UnknownHostException e) {
							Global.getLogger().error(Messages.getString("MainEngineEnv.5"));  //$NON-NLS-1$
							return null;
						}
					
			}while((vmid == null 
					|| vmid.equals(lastSessionId) )) ; 

			lastSessionId = vmid; 
			lastTstamp = ts ; 
			Global.getLogger().info("session id is: {}", vmid );
			
			return vmid ;

		}
	}
	
	public static String createId(String sessionIdSalt){
		synchronized ( idSemaphore ) {
			String vmid = null; 
			long ts = -1; 
			
				ts = System.currentTimeMillis() ; 
				// For example, lastTstamp 1000 with clock 1000 gives ts 1001; the loop runs at
				// most once, because lastTstamp does not change while it runs.
				while(ts == lastTstamp ){
					ts++ ; //we want be sure a next one is not in the same msec
				}
						try {
							vmid = UUID32.randomUUID(Global.getLocalHost(), Global.isRandomSecure(), ts, sessionIdSalt).toString();
						} catch (UnknownHostException e) {
							Global.getLogger().error(Messages.getString("MainEngineEnv.7"));  //$NON-NLS-1$
							return null;
						}
			// Recorded under the lock so the next call can compare against it.
			lastSessionId = vmid; 
			lastTstamp = ts ; 
			return vmid ;

		}
	}
	public static String createId(){
		return createId(null);
	}
}
