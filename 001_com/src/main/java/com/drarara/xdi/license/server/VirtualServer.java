/*
 * Hands out license tokens to client hosts, keyed by host id, drawing them from the designers of
 * the group given to setGroup. acquireOrRefreshToken is the main path: it sweeps stale sessions
 * and hosts, registers the host and the client session, keeps the host's token if it still passes
 * isTokenValid, and otherwise takes a free STATIC designer that matches the client's identity
 * before falling back to a CONCURRENT one. Tokens, hosts, sessions and the designer-to-host links
 * live in shared maps, and the Sessions and Hosts lists mirror the session and host maps for
 * callers. setGroup must run before any method that reads the group, such as the credential checks
 * and getPermission.
 */
package com.drarara.xdi.license.server;

import com.drarara.xdi.license.server.model.Designer;
import com.drarara.xdi.license.server.model.Group;
import com.drarara.xdi.license.server.model.Host;
import com.drarara.xdi.license.server.model.Hosts;
import com.drarara.xdi.license.server.model.Message;
import com.drarara.xdi.license.server.model.MessageCode;
import com.drarara.xdi.license.server.model.Permission;
import com.drarara.xdi.license.server.model.Session;
import com.drarara.xdi.license.server.model.SessionStatus;
import com.drarara.xdi.license.server.model.Sessions;
import com.drarara.xdi.license.server.model.Token;
import com.drarara.xdi.license.server.plugin.IDesignerFilterPlugin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.springframework.util.AlternativeJdkIdGenerator;

/**
 * Virtual server that manage the tokens / designers / group / sessions
 */
public class VirtualServer {
	/**
	 * Time of the last setGroup call; refreshToken recopies designer data into a token whose last
	 * refresh is older than this.
	 */
	long updateDate;
	/**
	 * One token per host id; createToken replaces any token already stored for the host.
	 */
	Map<String, Token> tokens = new HashMap<String, Token>();
	Map<String, Host> hostsMap = new HashMap<String, Host>();
	/**
	 * Records which host currently holds each designer; getToken uses it to see whether a designer
	 * is taken, and isTokenValid rejects a token whose designer now points at another host.
	 */
	Map<String, String> designerIdToHostId = new HashMap<String, String>();

	Map<String, Designer> designers = new HashMap<String, Designer>();
	Map<String, Session> sessionsMap = new HashMap<String, Session>();
	/**
	 * Maps a generated UUID to the set of MAC addresses it was issued for; filled only by
	 * getUUIDFromMacAddressSet.
	 */
	Map<String, Set<String>> macAdressSetMap = new HashMap<String, Set<String>>();
	/**
	 * These lists hold the same sessions and hosts as sessionsMap and hostsMap, so every add or
	 * remove has to touch both the map and its list.
	 */
	Sessions sessions = new Sessions();
	Hosts hosts = new Hosts();
	String lock = new String("");

	/**
	 * One week in milliseconds, 7*24*60*60*1000 = 604,800,000, which still fits in int arithmetic
	 * before widening to long.
	 */
	long week = 7 * 24 * 60 * 60 * 1000;
	AlternativeJdkIdGenerator alternativeJdkIdGenerator = new AlternativeJdkIdGenerator();

	/**
	 * Optional user filter; while it is null, checkUser accepts every user name.
	 */
	IDesignerFilterPlugin filter;

	// A voir si on invalide les sessions ??
	private void clearTokenAndSession() {
		// Recomputes the status of each session that is not REFUSED from isSessionActive, then
		// drops sessions that have been INACTIVE or REFUSED for at least a week since their last
		// access; a host is dropped only when none of its sessions survive.
		synchronized (lock) {
			// Both loops walk over copies because sessions and hosts are removed from the
			// underlying collections during the sweep.
			for (Host host : new ArrayList<>(this.hostsMap.values())) {
				boolean removeHost = true;
				for (Session session : new ArrayList<>(host.getSession())) {

					if (session.getStatus() != SessionStatus.REFUSED) {
						if (!isSessionActive(session)) {
							if (session.getStatus() != SessionStatus.INACTIVE) {
								session.setStatus(SessionStatus.INACTIVE);
							}
						} else {
							if (session.getStatus() != SessionStatus.ACTIVE) {
								session.setStatus(SessionStatus.ACTIVE);
							}
						}
					}
					// Example: a REFUSED session last accessed 8 days ago gives t + week <= now,
					// so it is removed; one accessed 3 days ago keeps its host alive.
					if (session.getStatus() == SessionStatus.INACTIVE || session.getStatus() == SessionStatus.REFUSED) {
						long t = session.getLastAccessDate().toGregorianCalendar().getTimeInMillis();
						// Un session inactive ou refusé de plus de une semaine
						// supprimé
						if (t + week <= System.currentTimeMillis()) {
							this.sessions.getSession().remove(session);
							this.sessionsMap.remove(session.getUuid());
						} else {
							removeHost = false;
						}
					} else {
						removeHost = false;
					}
				}
				// removeHost starts true, so a host that has no sessions at all is dropped as
				// well.
				if (removeHost) {
					this.hostsMap.remove(host.getHostId());
					this.hosts.getHost().remove(host);
					host.getSession().clear();
				}
			}
		}

	}

	/**
	 * Returns the token granted to hostId, or null when none is available, and records the outcome
	 * on the session: ACTIVE with TOKEN_AVAILABLE, or REFUSED with the collected error codes. A
	 * null hostId returns null before any state is touched.
	 */
	public Token acquireOrRefreshToken(String uuid, String hostId, Set<String> macAddresses, String groupCode,
			String hostName, String hostAddress, String userName, String stbVersion, String jvm) {
		if (hostId == null) {
			return null;
		}
		synchronized (lock) {
			// Sweeping first means statuses and the week-old cleanup are current before this
			// request is judged.
			clearTokenAndSession();

			Host host = this.hostsMap.get(hostId);
			if (host == null) {
				host = new Host();
				host.setHostId(hostId);
				host.setGroupCode(groupCode);
				this.hostsMap.put(hostId, host);
				this.hosts.getHost().add(host);

			}
			// Sessions are keyed by the client uuid; for a known uuid only the last access date
			// moves, and the host, version and JVM recorded at creation stay as they were.
			Session session = this.sessionsMap.get(uuid);

			if (session == null) {
				session = new Session();
				session.setSessionDate(now());

				session.setLastAccessDate(session.getSessionDate());
				session.setUuid(uuid);
				session.setHostId(host.getHostId());
				session.setDesignerVersion(stbVersion);
				session.setDesignerJvm(jvm);
				this.sessionsMap.put(uuid, session);
				this.sessions.getSession().add(session);
				host.getSession().add(session);

			} else {
				session.setLastAccessDate(now());
			}

			// Messages are cleared on every call, so the session only carries the outcome of the
			// latest request.
			session.getMessage().clear();
			List<Message> errorMessages = new ArrayList<>();
			// On verifie si un token existe
			Token currentToken = tokens.get(hostId);
			if (currentToken != null) {
				Log.getServerLogger().debug(Messages.getString("VirtualServer.1") + tokenString(currentToken) + Messages.getString("VirtualServer.2")); //$NON-NLS-1$ //$NON-NLS-2$
				// A token that fails isTokenValid is dropped and reported as MISS_REFRESH_TIME;
				// the host can still receive a new token in the search below.
				if (!isTokenValid(currentToken)) {
					removeToken(currentToken);
					Message mess = new Message();
					mess.setCode(MessageCode.MISS_REFRESH_TIME);
					errorMessages.add(mess);
					currentToken = null;
				} else {
					Log.getServerLogger().debug(Messages.getString("VirtualServer.3") + tokenString(currentToken) + Messages.getString("VirtualServer.4")); //$NON-NLS-1$ //$NON-NLS-2$

					// on test si on ne viens pas de supprimer le designer
					// on prend le designer associer
					Designer designer = this.designers.get(currentToken.getDesignerId());
					if (designer == null) {
						Log.getServerLogger().info(Messages.getString("VirtualServer.5") + tokenString(currentToken) + Messages.getString("VirtualServer.6") + currentToken.getDesignerId()); //$NON-NLS-1$ //$NON-NLS-2$

						currentToken = null;
					} else if (!hasDesignerDateValid(designer)) {
						Log.getServerLogger().info(Messages.getString("VirtualServer.7") + tokenString(currentToken) + Messages.getString("VirtualServer.8") + currentToken.getDesignerId()); //$NON-NLS-1$ //$NON-NLS-2$

						removeToken(currentToken);
						Message mess = new Message();
						errorMessages.add(mess);
						mess.setCode(MessageCode.EXPIRED);
						currentToken = null;

					} else {
						Log.getServerLogger().debug(Messages.getString("VirtualServer.9") + tokenString(currentToken) + Messages.getString("VirtualServer.10") + currentToken.getDesignerId()); //$NON-NLS-1$ //$NON-NLS-2$
					}

				}
			} else {
				Log.getServerLogger().debug(Messages.getString("VirtualServer.11") + uuid + Messages.getString("VirtualServer.12") + hostId); //$NON-NLS-1$ //$NON-NLS-2$
				Log.getServerLogger().debug(Messages.getString("VirtualServer.13")); //$NON-NLS-1$
				for (Token t : tokens.values()) {
					Log.getServerLogger().info(tokenString(t));
				}
			}

			// The static search runs first, so a designer bound to this client's MAC, host name,
			// address or user takes priority over the shared CONCURRENT pool.
			if (currentToken == null) {
				boolean isStatic = true;
				Designer designer = searchStaticDesigner(macAddresses, groupCode, hostName, hostAddress, userName);
				if (designer == null) {
					isStatic = false;
					designer = searchConcurrentDesigner(groupCode);
				}

				if (designer != null) {
					currentToken = createToken(hostId, designer);
					Log.getServerLogger().debug(Messages.getString("VirtualServer.14") + tokenString(currentToken) + Messages.getString("VirtualServer.15") //$NON-NLS-1$ //$NON-NLS-2$
							+ (isStatic ? Messages.getString("VirtualServer.16") : Messages.getString("VirtualServer.17")) //$NON-NLS-1$ //$NON-NLS-2$
							+ Messages.getString("VirtualServer.18") + hostId); //$NON-NLS-1$
				} else {
					Log.getServerLogger().debug(Messages.getString("VirtualServer.19") + uuid); //$NON-NLS-1$
					Message mess = new Message();
					mess.setCode(MessageCode.NO_TOKEN_AVAILABLE);
					errorMessages.add(mess);
				}
			}

			if (currentToken != null) {
				session.setStatus(SessionStatus.ACTIVE);
				Message mess = new Message();
				mess.setCode(MessageCode.TOKEN_AVAILABLE);
				session.getMessage().add(mess);
				// refreshToken stamps the last refresh date, which is what lets the next call pass
				// the validity window in isTokenValid.
				refreshToken(currentToken);
			} else {
				session.setStatus(SessionStatus.REFUSED);
				session.getMessage().addAll(errorMessages);
			}

			return currentToken;

		}

	}

	/**
	 * Always stamps the last refresh time, but copies the refresh delay, dates and tolerances from
	 * the designer only when the token was never refreshed or setGroup ran after its last refresh.
	 * Missing values default to 30000 ms (CONCURRENT) or 60000 ms (any other mode) for the delay
	 * and to 0 for each tolerance.
	 */
	private void refreshToken(Token token) {
		// on rafraichi le token : on recupere les données de la license
		boolean toRefresh = (token.getLastRefreshDate() == null
				|| updateDate > token.getLastRefreshDate().toGregorianCalendar().getTimeInMillis());
		token.setLastRefreshDate(now());
		if (toRefresh) {
			Designer designer = this.designers.get(token.getDesignerId());
			Integer refreshDelay = designer.getRefreshDelay();
			if (refreshDelay == null) {
				if (designer.getMode().equals("CONCURRENT")) { //$NON-NLS-1$
					refreshDelay = 30000;
				} else {
					refreshDelay = 60000;
				}
			}
			token.setRefreshDelay(refreshDelay);
			XMLGregorianCalendar startDate = designer.getStartDate();
			token.setStartDate(startDate);
			XMLGregorianCalendar endDate = designer.getEndDate();
			token.setEndDate(endDate);
			Long toleranceLevel1Duration = designer.getToleranceLevel1Duration();
			if (toleranceLevel1Duration == null) {
				toleranceLevel1Duration = 0l;
			}
			token.setToleranceLevel1Duration(toleranceLevel1Duration);
			Long toleranceLevel2Duration = designer.getToleranceLevel2Duration();
			if (toleranceLevel2Duration == null) {
				toleranceLevel2Duration = 0l;
			}
			token.setToleranceLevel2Duration(toleranceLevel2Duration);
			Long toleranceKillDuration = designer.getToleranceKillDuration();
			if (toleranceKillDuration == null) {
				toleranceKillDuration = 0l;
			}
			token.setToleranceKillDuration(toleranceKillDuration);
		}

	}

	/**
	 * A token is valid only if its designer still exists, that designer is still linked to the
	 * token's host, a STATIC designer's MAC equals the token's MAC, and the last refresh lies
	 * within the validity window.
	 */
	private boolean isTokenValid(Token token) {
		Designer designer = this.designers.get(token.getDesignerId());
		if (designer == null) {
			Log.getServerLogger()
					.info(Messages.getString("VirtualServer.20") + tokenString(token) + Messages.getString("VirtualServer.21") + token.getDesignerId()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		// pb de quand le designer de life a changer de poste (il y avait
		// un autre designerID on verifie que notre real DesignerID
		// existe encore)
		String verif = this.designerIdToHostId.get(designer.getId());
		// A null link also fails here, which is the case once removeToken has dropped the
		// designer's entry.
		if (!(verif != null && verif.equals(token.getHostId()))) {
			Log.getServerLogger().info(Messages.getString("VirtualServer.22") + tokenString(token) + Messages.getString("VirtualServer.23") + verif //$NON-NLS-1$ //$NON-NLS-2$
					+ Messages.getString("VirtualServer.24") + token.getHostId()); //$NON-NLS-1$
			return false;
		}
		// pb quand on a changer le mode STATIC en Concurrent on verifie que
		// la macAdress match
		if (designer.getMode().equals("STATIC")) { //$NON-NLS-1$
			if (designer.getMacAddress() == null || token.getMacAddress() == null) {
				Log.getServerLogger().info(Messages.getString("VirtualServer.26") + tokenString(token) + Messages.getString("VirtualServer.27") //$NON-NLS-1$ //$NON-NLS-2$
						+ designer.getMacAddress() + Messages.getString("VirtualServer.28") + token.getMacAddress() //$NON-NLS-1$
						+ Messages.getString("VirtualServer.29")); //$NON-NLS-1$
				return false;
			} else {
				if (!token.getMacAddress().equals(designer.getMacAddress())) {
					Log.getServerLogger().info(Messages.getString("VirtualServer.30") + tokenString(token) + Messages.getString("VirtualServer.31") //$NON-NLS-1$ //$NON-NLS-2$
							+ designer.getMacAddress() + Messages.getString("VirtualServer.32") + token.getMacAddress() //$NON-NLS-1$
							+ Messages.getString("VirtualServer.33")); //$NON-NLS-1$
					return false;
				}
			}
		}

		// Without a configured validity the window is the refresh delay plus 10 seconds, e.g.
		// 30000 + 10000 = 40000 ms for a default CONCURRENT token.
		Integer deltaValidity = designer.getValidityDuration();
		if (deltaValidity == null) {
			deltaValidity = token.getRefreshDelay() + 10000;// 10 secondes de
															// plus
		}
		if (!isDateValid(token.getLastRefreshDate(), deltaValidity)) {
			Log.getServerLogger()
					.info(Messages.getString("VirtualServer.34") + tokenString(token) + Messages.getString("VirtualServer.35") //$NON-NLS-1$ //$NON-NLS-2$
							+ token.getLastRefreshDate().toGregorianCalendar().getTimeInMillis()
							+ Messages.getString("VirtualServer.36") + System.currentTimeMillis()); //$NON-NLS-1$
			return false;
		}

		return true;
	}

	/**
	 * A session counts as active only if its host holds a token whose designer still exists and
	 * the session was accessed within the same validity window that isTokenValid uses.
	 */
	private boolean isSessionActive(Session session) {
		Token token = this.tokens.get(session.getHostId());
		if (token != null) {
			Designer designer = this.designers.get(token.getDesignerId());
			if (designer == null) {
				return false;
			}
			Integer deltaValidity = designer.getValidityDuration();
			if (deltaValidity == null) {
				deltaValidity = token.getRefreshDelay() + 10000;// 10 secondes de
																// plus
			}
			return isDateValid(session.getLastAccessDate(), deltaValidity);
		} else {
			return false;
		}
	}

	/**
	 * Strict comparison: with a 40000 ms window, an access 39999 ms ago is valid and one 40000 ms
	 * ago is not; a null date is never valid.
	 */
	private static boolean isDateValid(XMLGregorianCalendar lastDate, int deltaValidity) {
		if (lastDate == null) {
			return false;
		}
		boolean ret = (System.currentTimeMillis() - lastDate.toGregorianCalendar().getTimeInMillis()) < deltaValidity;
		return ret;

	}

	/**
	 * compare returns 1 when the start is after now (not yet valid) and -1 when the end is before
	 * now (expired); equal dates and indeterminate comparisons are accepted.
	 */
	private boolean hasDesignerDateValid(Designer designer) {
		XMLGregorianCalendar startDate = designer.getStartDate();

		XMLGregorianCalendar endDate = designer.getEndDate();
		if (startDate != null) {
			if (startDate.compare(now()) == 1) {
				// La license n'est pas valide
				return false;
			}

		}
		if (endDate != null) {
			if (endDate.compare(now()) == -1) {
				// La license n'est pas valide
				return false;
			}

		}

		return true;
	}

	/**
	 * Every identity field set on the designer must match the client; null or empty designer
	 * fields are ignored, so a designer with none of them set matches any client. The MAC test
	 * passes if the client's set contains the designer's address.
	 */
	private boolean hasDesignerMatchMacAdressOrOther(Designer designer, Set<String> macAddresses, String hostName,
			String hostAddress, String userName) {
		boolean retour = true;
		// verification de la Macadress, du host et de l'utilisateur

		if (designer.getMacAddress() != null && !designer.getMacAddress().isEmpty()) {
			if (macAddresses == null || !macAddresses.contains(designer.getMacAddress())) {
				// La license n'est pas valide
				retour = false;
			}
		}
		if (retour && designer.getHostName() != null && !designer.getHostName().isEmpty()) {
			if (hostName == null || !hostName.equals(designer.getHostName())) {
				// La license n'est pas valide
				retour = false;
			}
		}
		if (retour && designer.getHostAddress() != null && !designer.getHostAddress().isEmpty()) {
			if (hostAddress == null || !hostAddress.equals(designer.getHostAddress())) {
				// La license n'est pas valide
				retour = false;
			}
		}
		if (retour && designer.getUserName() != null && !designer.getUserName().isEmpty()) {
			if (userName == null || !userName.equals(designer.getUserName())) {
				// La license n'est pas valide
				retour = false;
			}
		}

		return retour;
	}

	/**
	 * Builds the current instant through the shared DatatypeFactory initialised in the static
	 * block.
	 */
	private XMLGregorianCalendar now() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(System.currentTimeMillis());
		return df.newXMLGregorianCalendar(gc);
	}

	/**
	 * Links the designer to the host and stores the new token under the host id, replacing any
	 * earlier token for that host; the MAC is copied only when the designer has one.
	 */
	private Token createToken(String hostId, Designer designer) {
		this.designerIdToHostId.put(designer.getId(), hostId);
		Token token = new Token();
		if (designer.getMacAddress() != null) {
			token.setMacAddress(designer.getMacAddress());
		}
		this.tokens.put(hostId, token);
		token.setDesignerId(designer.getId());
		token.setTokenDate(now());
		token.setHostId(hostId);
		token.setMode(designer.getMode());
		token.setIsTrial(designer.getIsTrial());

		return token;
	}

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"); //$NON-NLS-1$

	/**
	 * Token date and host id are concatenated with no separator and are used only in log lines.
	 */
	private String tokenString(Token token) {
		return this.sdf.format(new Date(token.getTokenDate().toGregorianCalendar().getTimeInMillis()))
				+ token.getHostId();
	}

	/**
	 * The designer link is removed only while it still points at this token's host, so a designer
	 * already handed to another host keeps its new link.
	 */
	private void removeToken(Token token) {
		Log.getServerLogger().info(Messages.getString("VirtualServer.0") + tokenString(token)); //$NON-NLS-1$
		String hostId = this.designerIdToHostId.get(token.getDesignerId());
		if (hostId != null && hostId.equals(token.getHostId())) {
			this.designerIdToHostId.remove(token.getDesignerId());
		}
		this.tokens.remove(token.getHostId());
	}

	/**
	 * Returns the token held by the host recorded for the designer, or null when the designer has
	 * no link or that host has no token.
	 */
	private Token getToken(Designer designer) {
		String hostId = this.designerIdToHostId.get(designer.getId());
		if (hostId != null) {
			for (Token token : this.tokens.values()) {
				if (hostId.equals(token.getHostId())) {
					return token;
				}
			}

		}
		return null;
	}

	/**
	 * Set by setGroup; the credential checks, checkUser and getPermission dereference it.
	 */
	private Group group;
	/**
	 * Last user list fetched from the filter; checkUser reloads it once the filter's refresh
	 * interval has passed.
	 */
	List<String> userCacheList;

	/**
	 * Returns the first CONCURRENT designer in its date range that is either free or held by a
	 * token that no longer passes isTokenValid, removing that token. Tokens on out-of-date
	 * designers are removed along the way. Choice among several candidates follows HashMap
	 * iteration order, and any exception is printed and yields null.
	 */
	private Designer searchConcurrentDesigner(String groupCode) {
		if (groupCode == null) {
			groupCode = "default";
		}
		try {
			for (Designer designer : this.designers.values()) {
				if (designer.getMode().equals("CONCURRENT")) { //$NON-NLS-1$
					boolean valid = hasDesignerDateValid(designer);
					Token token = getToken(designer);
					if (token != null) {
						if (!valid) {
							removeToken(token);
						} else {
							if (!isTokenValid(token)) {
								removeToken(token);
								return designer;
							}
						}
					} else {
						if (valid) {
							return designer;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same search for STATIC designers, except that out-of-date designers are skipped without
	 * touching their tokens and a designer is only taken when it matches the client's identity. A
	 * matching designer held by a token that still passes isTokenValid is skipped.
	 */
	private Designer searchStaticDesigner(Set<String> macAddresses, String groupCode, String hostName,
			String hostAddress, String userName) {
		if (groupCode == null) {
			groupCode = "default";
		}
		try {
			for (Designer designer : this.designers.values()) {
				if (designer.getMode().equals("STATIC")) { //$NON-NLS-1$
					if (hasDesignerDateValid(designer)) {

						boolean valid = hasDesignerMatchMacAdressOrOther(designer, macAddresses, hostName, hostAddress,
								userName);
						// on recherche si il y a un token assigne au designer
						Token token = getToken(designer);
						if (token != null) {
							if (valid && !isTokenValid(token)) {
								removeToken(token);
								return designer;
							}
						} else {
							if (valid) {
								return designer;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Session getSession(String uuid) {
		return this.sessionsMap.get(uuid);
	}

	/**
	 * Runs the sweep so statuses are current, then returns the live list rather than a copy.
	 */
	public Sessions getSessions() {
		clearTokenAndSession();

		return this.sessions;
	}

	/**
	 * Stamping updateDate forces the next refresh of every token to recopy designer data;
	 * designers are merged by id, so ones missing from the new group stay in the map.
	 */
	public void setGroup(Group group) {
		this.updateDate = System.currentTimeMillis();
		synchronized (lock) {
			this.group = group;
			for (Designer designer : group.getDesigner()) {
				this.designers.put(designer.getId(), designer);
			}
		}
	}

	long lastRefresh = 0;

	private static DatatypeFactory df = null;

	File file;
	
	static {
		try {
			df = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException dce) {
			throw new IllegalStateException("Exception while obtaining DatatypeFactory instance", dce); //$NON-NLS-1$
		}
	}

	/**
	 * Reloads the user list when it was never loaded or the filter's interval has elapsed, e.g. an
	 * interval of 60000 with the last load 30000 ms ago keeps the cache. lastRefresh is set before
	 * the fetch, so after a failed load the next attempt waits a full interval.
	 */
	public boolean checkUser(String userName) {
		if (this.filter != null) {
			long currentTime = System.currentTimeMillis();
			synchronized (lock) {

				if (this.lastRefresh == 0 || (currentTime - this.lastRefresh) > this.filter.getRefreshInterval()) {
					Log.getServerLogger().info(Messages.getString("VirtualServer.40") + this.group.getCode()); //$NON-NLS-1$
					this.lastRefresh = currentTime;
					try {
						this.userCacheList = this.filter.getUserNames();
						Log.getServerLogger().info(Messages.getString("VirtualServer.41") + this.userCacheList.size() //$NON-NLS-1$
								+ Messages.getString("VirtualServer.42") + this.group.getCode()); //$NON-NLS-1$
					} catch (Exception e) {
						Log.getServerLogger()
								.error(Messages.getString("VirtualServer.43") + this.userCacheList.size() //$NON-NLS-1$
										+ Messages.getString("VirtualServer.44"), e); //$NON-NLS-1$
					}

				}
			}
			return this.userCacheList.contains(userName);
		}
		return true;
	}

	/**
	 * Both today's date and the permission dates are cut to midnight with a zero offset, so a
	 * permission is granted on its start day and on its end day inclusive.
	 */
	public List<String> getPermission() {
		List<String> permissionNameList = new ArrayList<>();
		List<Permission> permissionList = this.group.getPermission();
		XMLGregorianCalendar currentDate = now();
		keepYearMonthDayInformation(currentDate);
		for (Permission permission : permissionList) {
			if (hasPermissionDateValid(permission, currentDate)) {
				permissionNameList.add(permission.getValue());
			}
		}
		return permissionNameList;
	}

	/**
	 * keepYearMonthDayInformation changes the permission's own start and end calendars in place,
	 * not copies.
	 */
	private boolean hasPermissionDateValid(Permission permission, XMLGregorianCalendar currentDate) {
		XMLGregorianCalendar startDate = permission.getStartDate();
		XMLGregorianCalendar endDate = permission.getEndDate();
		if (startDate != null) {
			keepYearMonthDayInformation(startDate);
			if (startDate.compare(currentDate) == 1) {
				// La permission n'est pas valide
				return false;
			}

		}
		if (endDate != null) {
			keepYearMonthDayInformation(endDate);
			if (endDate.compare(currentDate) == -1) {
				// La permission n'est pas valide
				return false;
			}

		}

		return true;
	}

	/**
	 * setTimezone only replaces the offset field without shifting the other fields, so the
	 * calendar keeps its own day and loses its time of day.
	 */
	private void keepYearMonthDayInformation(XMLGregorianCalendar date) {
		date.setHour(0);
		date.setMinute(0);
		date.setSecond(0);
		date.setMillisecond(0);
		date.setTimezone(0);
	}

	/**
	 * Each value must equal the group's via equalsNull, so a group with a null key only accepts a
	 * null key from the caller.
	 */
	public boolean check(String key, String login, String password) {
		return equalsNull(key, this.group.getKey()) && equalsNull(login, this.group.getLogin())
				&& equalsNull(password, this.group.getPassword());
	}

	public boolean keyIsMatched(String key) {
		return equalsNull(key, this.group.getKey());
	}

	public boolean loginIsMatched(String login) {
		return equalsNull(login, this.group.getLogin());
	}

	public boolean passwordIsMatched(String password) {
		return equalsNull(password, this.group.getPassword());
	}

	/**
	 * A key is required only when the group's key is non-null and non-empty.
	 */
	public boolean keyIsRequired() {
		return this.group.getKey() != null && !this.group.getKey().isEmpty();
	}

	public boolean loginIsRequired() {
		return (this.group.getLogin() != null && !this.group.getLogin().isEmpty());
	}

	/**
	 * True whenever the group has a login, even an empty one.
	 */
	public boolean passwordIsRequired() {
		return this.group.getLogin() != null;
	}

	/**
	 * Two nulls are equal and a single null is not; e.g. (null, null) gives true, (null, "a")
	 * gives false.
	 */
	public static boolean equalsNull(final Object first, final Object second) {
		if (first == null && second == null) {
			return true;
		}
		if (first == null || second == null) {
			return false;
		}
		return first.equals(second);

	}

	/**
	 * Returns the UUID of the first stored set sharing any address with the given set; otherwise
	 * generates a new UUID and stores the given set under it. Runs without the lock, and which
	 * UUID wins among several matches depends on set iteration order.
	 */
	public String getUUIDFromMacAddressSet(Set<String> macAddressSet) {
		for (String mac : macAddressSet) {
			for (String uuid : this.macAdressSetMap.keySet()) {
				if (this.macAdressSetMap.get(uuid).contains(mac)) {
					return uuid;
				}
			}

		}
		String newUuid = this.alternativeJdkIdGenerator.generateId().toString();
		this.macAdressSetMap.put(newUuid, macAddressSet);
		return newUuid;
	}

	public Host getHost(String hostId) {
		return this.hostsMap.get(hostId);
	}

	/**
	 * After the sweep, each host gets its current token attached, or null if it holds none; the
	 * live list is returned.
	 */
	public Hosts getHosts() {
		clearTokenAndSession();
		synchronized (lock) {
			for (Host host : this.hosts.getHost()) {
				host.setCurrentToken(this.tokens.get(host.getHostId()));
			}
		}
		return this.hosts;
	}

	public File getFile() {
		return this.file;
	}

	/**
	 * lastRefresh is not reset, so a newly set filter's user list is loaded only once the interval
	 * since the last load has passed, or at once if no load has happened yet.
	 */
	public void setFilter(IDesignerFilterPlugin newFilter) {
		this.filter = newFilter;
	}

}
