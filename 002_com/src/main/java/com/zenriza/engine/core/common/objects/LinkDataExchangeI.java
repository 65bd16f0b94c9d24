package com.zenriza.engine.core.common.objects;

import java.util.Date;

/**
 * A change of state of a link of a session, as read back from the log.
 */
public class LinkDataExchangeI {

	public String linkId;
	public int linkIter;
	public int linkStatus;
	public Date linkDate;
	public String linkCondition;
	public String linkExecutedCondition;
}
