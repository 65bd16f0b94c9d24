package com.zenriza.engine.core.common.objects2;

/**
 * A delivery repository, as described to the remote clients.
 */
public interface IDeliveryRepositoryInfo {

	String getName();

	String getType();

	boolean isWebservice();

	boolean isDefault();

	String getStringScanMode();
}
