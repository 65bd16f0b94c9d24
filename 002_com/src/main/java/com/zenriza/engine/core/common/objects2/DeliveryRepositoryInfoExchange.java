package com.zenriza.engine.core.common.objects2;

import java.util.Map;

/**
 * A delivery repository read from the map form of its description
 * (see <code>CommonDeliveryRepositoryStore.toMap()</code>).
 */
public class DeliveryRepositoryInfoExchange extends AbstractDataExchange implements IDeliveryRepositoryInfo {

	public DeliveryRepositoryInfoExchange(Map<String, Object> map) {
		super(map);
	}

	public String getName() { return string("name"); }
	public String getType() { return string("type"); }
	public boolean isWebservice() { return bool("webservice"); }
	public boolean isDefault() { return bool("default"); }
	public String getStringScanMode() { return string("scanMode"); }
}
