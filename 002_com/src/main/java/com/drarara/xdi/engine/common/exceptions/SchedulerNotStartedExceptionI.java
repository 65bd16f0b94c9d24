package com.drarara.xdi.engine.common.exceptions;

/**
 * Thrown when the scheduler service is asked for while it is not running.
 */
public class SchedulerNotStartedExceptionI extends EngineExceptionI {

	private static final long serialVersionUID = 1L;

	public SchedulerNotStartedExceptionI() {
		super("Scheduler is not started", -180);
	}
}
