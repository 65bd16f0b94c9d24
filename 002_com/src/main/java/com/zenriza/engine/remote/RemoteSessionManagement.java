/*
 * Keeps a registry of remote sessions keyed by session id and hands each one out as a dynamic
 * proxy that checks role privileges on annotated calls. A lookup returns the registered proxy or
 * builds a RemoteSession, wraps it with createPrivileged and stores it with its info in
 * activeSessions. Each proxied call stamps the info's last access time. Lookups that find an
 * existing session also run invalidateIdleSessions, which drops stale entries at most once per
 * cleanup interval.
 */
package com.zenriza.engine.remote;

import com.zenriza.engine.EngineServerI;
import com.zenriza.engine.Global;
import com.zenriza.engine.LocalService;
import com.zenriza.engine.common.security.PrivilegeException;
import com.zenriza.engine.common.security.SecurityConfiguration;
import com.zenriza.engine.core.common.RemoteSessionInfo;
import com.zenriza.engine.core.security.PrivilegeAnnotation;
import com.zenriza.engine.core.security.Role;
import com.zenriza.engine.delivery.Utils;
import com.zenriza.engine.rmi.EngineServerAPI_V1_2_temp;
import com.drarara.xdi.engine.common.IRemoteSessionV01;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RemoteSessionManagement {

	/**
	 * Both limits are milliseconds compared with Date.getTime(): 600000 ms is ten minutes between
	 * cleanup passes, and 2000 ms is the idle age after which a session is dropped.
	 */
	private static final int CLEANUP_TIME = 600000;
	private static final int IDLE_TIME = 2000;


/**
 * The info held here is the same object stored in the RemoteHolder, so last-access updates made
 * through the proxy are seen by the cleanup pass.
 */
final class RemoteSession extends EngineServerAPI_V1_2_temp implements IRemoteSessionV01
{
	private RemoteSessionInfo info = null;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		RemoteSessionManagement.INSTANCE.activeSessions.remove(info.getRemoteSessionId());
	}

	private RemoteSession(EngineServerI pEngineServer, RemoteSessionInfo info)
	{
		super(pEngineServer, true);
		this.info = info;
	}

	@Override
	protected RemoteSessionInfo getSessionInfo()
	{
		return this.info;
	}

	public void logout() throws Exception
	{
	}

	@Override
	public  Map<String, Object> getRemoteSessionInfo() throws Exception {
		return getSessionInfo() != null ? getSessionInfo().toMap() : null;
	}
}

	/**
	 * Registry entry pairing a session's info with the privilege-checking proxy given to callers.
	 */
	public class RemoteHolder
	{
		private RemoteSessionInfo sessionInfo;
		private IRemoteSessionV01 remote;
		private RemoteHolder(RemoteSessionInfo sessionInfo, IRemoteSessionV01 remote)
		{
			this.sessionInfo = sessionInfo;
			this.remote = remote;
		}
		public IRemoteSessionV01 getRemote()
		{
			return remote;
		}
		public RemoteSessionInfo getSessionInfo()
		{
			return sessionInfo;
		}
	}



	/**
	 * The map is synchronized, but iterating its views still needs a synchronized block on the map
	 * itself, as getActiveSessions and invalidateIdleSessions do.
	 */
	Map<String, RemoteHolder> activeSessions = Collections.synchronizedMap(new HashMap<String, RemoteHolder>());
	public static RemoteSessionManagement INSTANCE = new RemoteSessionManagement();
	private Date lastCleanupCheck = new Date();

	/**
	 * Returns the registered proxy if the id is known; otherwise builds the info, session and
	 * proxy and registers them under the info's id.
	 */
	private IRemoteSessionV01 createRemote(String sessionUUID, String clientHost, String principal) {
		RemoteHolder holder = activeSessions.get(sessionUUID);
		if(holder != null) {
			return holder.getRemote();
		} else {
			RemoteSessionInfo info = new RemoteSessionInfo(sessionUUID, clientHost, principal);
			RemoteSession remoteSession = new RemoteSession(Global.engineServer, info);
			IRemoteSessionV01 remote = createPrivileged(remoteSession);
			activeSessions.put(info.getRemoteSessionId(), new RemoteHolder(info, remote));
			return remote;
		}
	}

	/** Create privileged client from remote. */
	public  IRemoteSessionV01 createPrivileged(final IRemoteSessionV01 toWrapp) {
		InvocationHandler handler = new InvocationHandler() {

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// Info is read fresh on each call: directly from a RemoteSession, or otherwise by
				// parsing the map the wrapped object returns.
				RemoteSessionInfo info = null;
				if (toWrapp instanceof RemoteSession) {
					info = ((RemoteSession) toWrapp).getSessionInfo();
				} else {
					info = RemoteSessionInfo.parse(toWrapp.getRemoteSessionInfo());
				}
				info.updateLastAccess();
				// The Method passed to the handler is the interface method, so the annotation only
				// takes effect when it is declared on IRemoteSessionV01; unannotated methods run
				// with no check.
				PrivilegeAnnotation annotation = method.getAnnotation(PrivilegeAnnotation.class);
				if (annotation == null) {
					try {
						return method.invoke(toWrapp, args);
					} catch (InvocationTargetException ite) {
						// Unwrapping lets callers see the exception the target method itself
						// threw.
						throw ite.getCause();
					}
				} else {
					Role role = annotation.role();
					boolean allowed = false;

					// The scheduler's session id passes every privilege check.
					boolean isScheduler = LocalService.SCHEDULER_REMOTE_SESSION_ID.equals(info.getRemoteSessionId());
					if (isScheduler) {
						allowed = true;
					} else {

						SecurityConfiguration.User userToCheck = Global.getUser(info.getUser());
						// An unknown user falls back to the anonymous user only when the session
						// carries no user name; a named user that is not found is denied.
						if (userToCheck == null && info.getUser() == null) {
							userToCheck = Global.getAnonymousUser();
						}

						if (userToCheck != null) {
							// Admins pass any role; other users need the annotated role in their
							// role set, and a null role set denies.
							allowed = userToCheck.isAdmin()
								|| (userToCheck.getRoles() != null && userToCheck.getRoles().contains(role));
						}
					}

					if (allowed) {
						try {
							return method.invoke(toWrapp, args);
						} catch (InvocationTargetException ite) {
							throw ite.getCause();
						}
					} else {
						throw new PrivilegeException(role.name());
					}
				}
			}
		};

		IRemoteSessionV01 remote = (IRemoteSessionV01) Proxy.newProxyInstance(IRemoteSessionV01.class.getClassLoader(), new Class[] { IRemoteSessionV01.class }, handler);
		return remote;
	}

	public Collection<RemoteSessionInfo> getActiveSessions() {
		// Copies the infos into a new set under the map's lock, so later additions or removals in
		// the registry do not change the returned collection.
		synchronized(activeSessions) {
			Set<RemoteSessionInfo> res = new HashSet<RemoteSessionInfo>(activeSessions.size());
			for(RemoteHolder h : activeSessions.values()) {
				res.add(h.getSessionInfo());
			}
			return res;
		}
	}

	public IRemoteSessionV01 getRemote(String sessionUUID, String clientHost, String principal) {
		// Without a session id, the key is a checksum of the client host and principal.
		if(sessionUUID == null) {// old style sessions
			try {
				sessionUUID = Utils.checkSum("oldies|"+clientHost+"|"+principal);
			} catch(Exception ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
		RemoteHolder r = activeSessions.get(sessionUUID);
		if(r == null) {
			return createRemote(sessionUUID, clientHost, principal);
		} else {
			// Cleanup runs only when an existing session is found, not when a new one is created.
			invalidateIdleSessions();
			return r.getRemote();
		}
	}

	public RemoteSessionInfo getRemoteSessionInfo(String sessionUUID) {
		RemoteHolder r = activeSessions.get(sessionUUID);
		if(r == null) {
			return null;
		} else {
			return r.getSessionInfo();
		}
	}

	public IRemoteSessionV01 getRemote(RemoteSessionInfo info) {
		RemoteHolder r = activeSessions.get(info.getRemoteSessionId());
		if(r == null) {
			createRemote(info.getRemoteSessionId(), info.getClientHost(), info.getUser());
			r = activeSessions.get(info.getRemoteSessionId());
		} else {
			invalidateIdleSessions();
		}
		return r.getRemote();
	}

	private void invalidateIdleSessions() {
		Date cur = new Date();
		// The first check, made without the lock, skips the common case cheaply; the second check,
		// made inside the lock, lets only one of several racing threads run the pass.
		if(cur.getTime() > (lastCleanupCheck.getTime() + CLEANUP_TIME)) {
			synchronized(activeSessions) {
				cur = new Date();
				if(cur.getTime() > (lastCleanupCheck.getTime() + CLEANUP_TIME)) {
					// Ids are gathered first and removed after the loop, because removing entries
					// while iterating the values would break the iteration.
					Set<String> toRemove = new HashSet<>();
					for(RemoteHolder h : activeSessions.values()) {
						RemoteSessionInfo info = h.getSessionInfo();
						// Example: a session last accessed at 598000 ms is removed by a pass at
						// 600001 ms, since 598000 + 2000 < 600001; sessions with no last access
						// are kept.
						if(info.getLastAccess() != null &&
								(info.getLastAccess().getTime() + IDLE_TIME) < cur.getTime()) {
							toRemove.add(info.getRemoteSessionId());
						}
					}
					for(String s : toRemove) {
						activeSessions.remove(s);
					}
					lastCleanupCheck.setTime(new Date().getTime());
				}
			}
		}
	}
}
