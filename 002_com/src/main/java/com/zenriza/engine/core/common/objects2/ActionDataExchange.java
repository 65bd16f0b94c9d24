package com.zenriza.engine.core.common.objects2;

import java.util.Date;
import java.util.Map;

/**
 * The state of an action of a session, kept under the keys of its map form.
 */
public class ActionDataExchange extends AbstractDataExchange implements IActionDataExchange {

	public ActionDataExchange(String name, String runtimeName, String id, int state, Date beginDate, Date endDate, Date modifDate) {
		put("name", name);
		put("runtimeName", runtimeName);
		put("id", id);
		put("state", state);
		put("beginDate", beginDate);
		put("endDate", endDate);
		put("modifDate", modifDate);
	}

	/** The state of an action read back from a session log, under the keys of the map form. */
	public ActionDataExchange(Map<String, Object> map) {
		super(map);
	}

	public String getId() { return string("id"); }
	public int getState() { return integer("state", 0); }
	public Date getBeginDate() { return date("beginDate"); }
	public Date getEndDate() { return date("endDate"); }
	public int getNbExecution() { return integer("nbExecution", 0); }
	public int getIteration() { return integer("iteration", 0); }
	public boolean isBeginAction() { return bool("beginAction"); }
}
