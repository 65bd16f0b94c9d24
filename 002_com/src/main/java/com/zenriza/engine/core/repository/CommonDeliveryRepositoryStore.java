/*
 * Reads each repository value from the plugin configuration on every call rather than caching it,
 * so the getters always follow the configuration object. The subclass supplies only getType. toMap
 * gathers the six values, including that type, into one map keyed by property name.
 */
package com.zenriza.engine.core.repository;

import com.zenriza.engine.shared.plugin.IPluginFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Description of a delivery repository read from its configuration
 * (properties <code>name</code>, <code>webservice</code>, <code>default</code>,
 * <code>pollingInterval</code>, <code>scanMode</code>); the stores add what
 * their kind of repository needs.
 */
public abstract class CommonDeliveryRepositoryStore implements IDeliveryRepositoryInfo {

	private final IPluginFactory.IPluginConfiguration cfg;

	protected CommonDeliveryRepositoryStore(IPluginFactory.IPluginConfiguration cfg) {
		this.cfg = cfg;
	}

	public String getName() {
		return cfg.getProperty("name");
	}

	public abstract String getType();

	/**
	 * Boolean.parseBoolean gives true only for "true", in any case, so a missing or misspelt
	 * property means false.
	 */
	public boolean isWebservice() {
		return Boolean.parseBoolean(cfg.getProperty("webservice"));
	}

	public boolean isDefault() {
		return Boolean.parseBoolean(cfg.getProperty("default"));
	}

	/**
	 * An absent or blank pollingInterval gives 0, and "  15 " gives 15. A non-numeric value throws
	 * NumberFormatException, and that also makes toMap throw.
	 */
	public int getSynchPollingInterval() {
		String interval = cfg.getProperty("pollingInterval");
		return interval == null || interval.trim().isEmpty() ? 0 : Integer.parseInt(interval.trim());
	}

	public String getStringScanMode() {
		return cfg.getProperty("scanMode");
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>();
		map.put("name", getName());
		map.put("type", getType());
		map.put("webservice", isWebservice());
		map.put("default", isDefault());
		map.put("pollingInterval", getSynchPollingInterval());
		map.put("scanMode", getStringScanMode());
		return map;
	}
}
