/*
 * Pairs each numeric action state code with a name and three flags: whether the action is active,
 * can be stopped, or is stopping.
 */
package com.zenriza.engine.manager;

public enum ActionStatus {
	/**
	 * Flags follow the constructor order; only RUNNING and KILLING are active.
	 */
	ERROR(-1,"ERROR",false, false, false),
	KILLED(-2,"KILLED",false, false, true),
	KILLING(-3,"KILLING",true, true, false),
	RUNNING(2,"RUNNING",true, false, false),
	TO_RESTART(7,"TO_RESTART",false, false, false),
	EXECUTED(1,"EXECUTED",false, false, false),
	NEVER_EXECUTED(0,"NEVER_EXECUTED",false, false, false),
	;

	private int code;
	private String name;
	private boolean active;
	private boolean canBeStopped;
	private boolean isStopping;

	private ActionStatus(int code, String name, boolean active, boolean canBeStopped, boolean isStopping) {
		this.code = code;
		this.name = name;
		this.active = active;
		this.canBeStopped = canBeStopped;
		this.isStopping = isStopping;
	}

	/**
	 * Scans all constants in turn; an unknown code such as 5 returns null.
	 */
	public static ActionStatus getStatusByCode(int code) {
		for (ActionStatus s : ActionStatus.values()) {
			if (s.code == code) {
				return s;
			}
		}
		return null;
	}

}
