package com.zenriza.engine.core.common.objects2;

import java.util.Date;
import java.util.Map;

/**
 * The state of an action of a session.
 */
public interface IActionDataExchange {

	String getId();

	int getState();

	Date getBeginDate();

	Date getEndDate();

	int getNbExecution();

	int getIteration();

	boolean isBeginAction();

	Map<String, Object> toMap();
}
