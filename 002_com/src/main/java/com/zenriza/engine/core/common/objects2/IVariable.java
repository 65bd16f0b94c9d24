package com.zenriza.engine.core.common.objects2;

import java.util.Map;

/**
 * A variable of a session, as seen by the remote clients.
 */
public interface IVariable {

	String getName();

	String getValue();

	Map<String, Object> toMap();
}
