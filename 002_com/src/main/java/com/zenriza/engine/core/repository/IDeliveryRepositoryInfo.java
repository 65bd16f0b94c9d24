/*
 * Read-only view of a repository's settings; toMap gives the same settings as one map keyed by
 * name.
 */
package com.zenriza.engine.core.repository;

import java.util.Map;

/**
 * Description of a delivery repository.
 */
public interface IDeliveryRepositoryInfo {

	String getName();

	String getType();

	boolean isWebservice();

	boolean isDefault();

	int getSynchPollingInterval();

	String getStringScanMode();

	Map<String, Object> toMap();
}
