package com.zenriza.engine.core.common.objects2;

import java.util.Map;

/**
 * An alternative id of an action (the id another tool gives it).
 */
public interface IIdDataExchange {

	Map<String, Object> toMap();
}
