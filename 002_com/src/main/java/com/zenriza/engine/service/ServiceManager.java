/*
 * Keeps a registry of named services in one shared static instance. The static block registers the
 * scheduler, SOAP, listener and a do-nothing execution service under fixed ids, and callers then
 * start, stop or query them by id. A lookup of an unregistered id throws, except in getService,
 * which returns null. If any registration in the static block throws, the exception is logged and
 * the registrations after it are skipped.
 */
package com.zenriza.engine.service;

import com.zenriza.engine.main.listener.ListenerService;
import com.zenriza.engine.scheduler.EngineSchedulerI;
import com.zenriza.engine.wsdl.SoapService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;

public class ServiceManager {

	public static ServiceManager INSTANCE;
	public static final String schedulerServiceId = "scheduler";

	public static final String httpServiceId = "http";

	public static final String sessionExecutionServiceId = "execution";
	public static final String listenerServiceId = "listener";
	
	static {
		try {
			INSTANCE = new ServiceManager();
			INSTANCE.registerService(schedulerServiceId, new EngineSchedulerI());		
			INSTANCE.registerService(httpServiceId, new SoapService());		
			INSTANCE.registerService(listenerServiceId, new ListenerService());
			
			// This execution service has empty hooks, so it only tracks state and duration.
			INSTANCE.registerService(sessionExecutionServiceId, new Service() {
				
				@Override
				public String getName() {
					return sessionExecutionServiceId;
				}
				
				@Override
				protected void doStop() throws Exception {
					
				}
				
				@Override
				protected void doStart() throws Exception {				
					
				}
			});
			
		} catch (Exception e) {
			LogManager.getLogger(ServiceManager.class)
					.warn("Error while initializing service manager", e);
		}
	}

	/**
	 * Maps each id to its service, and Collections.synchronizedMap makes each single get or put
	 * synchronized.
	 */
	Map<String, Service> map = Collections.synchronizedMap(new HashMap<String, Service>());

	public Service startService(String id) throws Exception {
		Service service = map.get(id);
		if (service == null) {
			throw new Exception(
					Messages.getString("ServiceManager.0") + id + Messages.getString("ServiceManager.1")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// start throws unless the service is currently Stopped.
		service.start();
		return service;
	}

	public List<Service> getServices() {
		// The values are copied into a new list, so later registrations do not change what the
		// caller holds.
		return new ArrayList<Service>(map.values());
	}

	public void stopService(String id) throws Exception{
		Service service = map.get(id);
		if (service == null) {
			throw new Exception(
					Messages.getString("ServiceManager.2")+ id + Messages.getString("ServiceManager.3")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		service.stop();
	}

	public ServiceState getState(String id) throws Exception {
		Service service = map.get(id);
		if (service == null) {
			throw new Exception(
					Messages.getString("ServiceManager.4") + id + Messages.getString("ServiceManager.5")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return service.getState();
	}

	public void registerService(String id, Service service) throws Exception {
		// A second registration under an existing id throws instead of replacing the first
		// service.
		if (map.get(id) != null) {
			throw new Exception(Messages.getString("ServiceManager.6")); //$NON-NLS-1$
		}
		map.put(id, service);
	}

	public Service getService(String id) {
		return map.get(id);
	}

}
