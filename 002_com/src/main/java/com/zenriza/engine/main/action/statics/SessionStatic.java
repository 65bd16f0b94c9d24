/*
 * Holds everything parsed for one session: every static action indexed by name and by id,
 * alternate-id associations in two indexes, connection definitions, the start action and session
 * settings such as parallelism, error allowances, retries, log level and build information.
 * Actions are registered by addAction and alternate ids by addAltIdAssociation while parsing;
 * getProcId and getProcName read from the start action, so setStartAction must come first. clear
 * empties and drops the indexes, after which the lookups can no longer be used.
 */
package com.zenriza.engine.main.action.statics;

import com.zenriza.engine.core.common.objects2.IIdDataExchange;
import com.zenriza.engine.core.common.objects2.IdDataExchange;
import com.zenriza.engine.main.MainEngineI;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;

public class SessionStatic {
	/**
	 * Indexed by alternate id, then by action id; returned by getAltIds().
	 */
	private Map<String, Map<String, IIdDataExchange>> lstActionsAltId = new HashMap<String, Map<String, IIdDataExchange>>();
	/**
	 * Same associations indexed by action id, then by motor; read by getAltIds(String).
	 */
	private Map<String, Map<String, IIdDataExchange>> allAltId = new HashMap<String, Map<String, IIdDataExchange>>();
	Map<String, ActionStatic> allStaticActionsByName = new HashMap<String, ActionStatic>();
	/**
	 * Also receives alternate ids through ActionStatic.addAltId, so several keys may point at one
	 * action.
	 */
	Map<String, ActionStatic> allStaticActionsById = new HashMap<String, ActionStatic>();
	private Set<ConnectionStore> allConnections = new HashSet<ConnectionStore>();
	private ActionStatic startAction;
	private Integer nbParallelizeExecution;
	private boolean allowedScriptErrors;
	private boolean allowedVariableErrors;
	private String configuration;
	private String dlvId;
	private String packageId;
	private String description;
	private String version;
	private String buildUser;
	private Date buildDate;

	public String getDlvId() {
		return this.dlvId;
	}

	public String getProcId() {
		// Returns the first alternate id of the start action whose origin is "compilation", or
		// null if none; with several such ids the one returned depends on HashMap iteration order.
		for(String id : this.startAction.getAltIds().keySet()) {
			String origin = this.startAction.getAltIds().get(id);
			if(origin.equals("compilation")) {
				return id;
			}
		}
		return null;
	}

	public void setDlvId(String dlvId) {
		this.dlvId = dlvId;
	}

	public ActionStatic getStartAction() {
		return this.startAction;
	}

	public void setStartAction(ActionStatic startAction) {
		this.startAction = startAction;
	}

	public void addConnection(ConnectionStore cs) {
		this.allConnections.add(cs);
	}

	/**
	 * Clear all parsed informations
	 */
	public void clear() throws Exception {

		// Only the maps are emptied; the actions themselves are not cleared here.
		if (lstActionsAltId != null) {
			lstActionsAltId.clear();
		}
		lstActionsAltId = null;

		if (allConnections != null) {
			allConnections.clear();
		}
		allConnections = null;

		if (allStaticActionsById != null) {
			allStaticActionsById.clear();
		}
		allStaticActionsById = null;

		if (allStaticActionsByName != null) {
			allStaticActionsByName.clear();
		}
		allStaticActionsByName = null;

		this.startAction = null;

		if (allAltId != null) {
			allAltId.clear();
		}
		allAltId = null;
	}

	public ActionStatic getActionByName(String actionName) {
		return this.allStaticActionsByName.get(actionName);
	}

	public ActionStatic getActionById(String actionId) {
		return this.allStaticActionsById.get(actionId);
	}

	public Collection<ConnectionStore> getConnection() {
		return this.allConnections;
	}

	public Collection<ActionStatic> getDefaultActions() {
		// Live view of the by-name index, one entry per distinct action name.
		return this.allStaticActionsByName.values();
	}

	public Integer getNbMaxParallelSessions() {
		return this.nbParallelizeExecution;
	}

	public boolean isAllowedScriptErrors() {
		return this.allowedScriptErrors;
	}

	public boolean isAllowedVariableErrors() {
		return this.allowedVariableErrors;
	}

	public String getConfiguration() {
		return this.configuration;
	}

	public Map<String, Map<String, IIdDataExchange>> getAltIds() {
		return this.lstActionsAltId;
	}

	public Map<String, IIdDataExchange> getAltIds(String actionId) {
		return this.allAltId.get(actionId);
	}

	public void setNbParallelizeExecution(Integer nbParallelizeExecution) {
		this.nbParallelizeExecution = nbParallelizeExecution;
	}

	public void setAllowedScriptErrors(boolean allowedScriptErrors) {
		this.allowedScriptErrors = allowedScriptErrors;
	}

	public void setAllowedVariableErrors(boolean isAllowedVariableErrors) {
		this.allowedVariableErrors = isAllowedVariableErrors;
	}

	public void setSessionConf(String key) {
		this.configuration = key;
	}

	public void setBuildUser(String uname) {
		this.buildUser = uname;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setBuildDate(String date) {
		// Expects an xsd:dateTime lexical form, e.g. "2000-01-01T10:00:00Z"; other text makes
		// DatatypeConverter throw IllegalArgumentException.
		Calendar c = DatatypeConverter.parseDateTime(date);
		this.buildDate = c.getTime();
	}
	
	public String getDescription() {
		return this.description;
	}

	public String getVersion() {
		return this.version;
	}

	public String getBuildUser() {
		return this.buildUser;
	}

	public Date getBuildDate() {
		return this.buildDate;
	}

	public void addAction(ActionStatic acs) throws Exception {
		// Duplicate names are rejected, while the id index is overwritten without a check.
		if (this.allStaticActionsByName.containsKey(acs.name)) {
			throw new Exception(Messages.getString("SessionStatic.0") + acs.name
					+ Messages.getString("SessionStatic.1"));
		}

		this.allStaticActionsByName.put(acs.name, acs);
		this.allStaticActionsById.put(acs.id, acs);

	}

	void addAltIdAssociation(String id, String motor, ActionStatic acs) {
		// For id "X1", motor "compilation" and an action with id "A7", this stores the same
		// exchange at lstActionsAltId["X1"]["A7"] and allAltId["A7"]["compilation"]; both inner
		// maps are TreeMaps, so they iterate in sorted key order.
		IIdDataExchange idDataExchange = new IdDataExchange(id, acs.name, motor);
		// Associate the Action Id with the alternative id
		Map<String, IIdDataExchange> altIdsFromMotor = this.lstActionsAltId.get(id);
		if (altIdsFromMotor == null) {
			altIdsFromMotor = new TreeMap<String, IIdDataExchange>();
			this.lstActionsAltId.put(id, altIdsFromMotor);
		}
		altIdsFromMotor.put(acs.id, idDataExchange);

		// Same association, keyed by action id
		Map<String, IIdDataExchange> altIdsById = this.allAltId.get(acs.id);
		if (altIdsById == null) {
			altIdsById = new TreeMap<String, IIdDataExchange>();
			this.allAltId.put(acs.id, altIdsById);
		}
		altIdsById.put(motor, idDataExchange);
	}

	/**
	 * Starts at the engine's no-logging level until setLogLevel is called.
	 */
	int logLevel = MainEngineI.noLogLevel;
	private String deliveryName;

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public int getLogLevel() {
		return this.logLevel;
	}

	Integer retryNumber = null;

	public void setRetryNumber(Integer integer) {
		this.retryNumber = integer;

	}

	public Integer getRetryNumber() {
		return this.retryNumber;
	}

	Integer retryInterval = null;
	private String checksum;

	public void setRetryInterval(Integer seconds) {
		this.retryInterval = seconds;
	}

	public Integer getRetryInterval() {
		// An unset interval is reported as 0.
		if (this.retryInterval == null) {
			return 0;
		}
		return this.retryInterval;
	}

	public String getPackageId() {
		return this.packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getDeliveryName() {
		return this.deliveryName;
	}

	public void setDeliveryName(String deliveryName) {
		this.deliveryName = deliveryName;
	}

	private boolean externalized;

	public void setExternalized(boolean m) {
		this.externalized = m;
	}

	public boolean isExternalized() {
		return this.externalized;
	}

	public String getChecksum() {
		return this.checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getProcName() {
		// Requires the start action to be set.
		return this.startAction.getActionName();
	}

}
