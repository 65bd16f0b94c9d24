package com.drarara.xdi.engine.common.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception of the runtime engine. The exception type tells its kind (7 is a scripting error, which an action may
 * tolerate; -180 a service that is not started); 0 by default.
 */
public class EngineExceptionI extends Exception {

	private static final long serialVersionUID = 1L;

	public int exceptionType = 0;

	public EngineExceptionI(String message) {
		super(message);
	}

	public EngineExceptionI(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public EngineExceptionI(String message, Throwable cause) {
		super(message, cause);
	}

	public EngineExceptionI(Throwable cause, int exceptionType) {
		this(cause);
		this.exceptionType = exceptionType;
	}

	public EngineExceptionI(String message, int exceptionType) {
		super(message);
		this.exceptionType = exceptionType;
	}

	public EngineExceptionI(String message, Throwable cause, int exceptionType) {
		super(message, cause);
		this.exceptionType = exceptionType;
	}

	/** Gives the first cause that is not an engine exception wrapping another one, or this exception. */
	public Throwable searchRealException() {
		Throwable real = this;
		while (real instanceof EngineExceptionI && real.getCause() != null)
			real = real.getCause();
		return real;
	}

	/** Gives the printed stack trace of this exception. */
	public String getStackTraceString() {
		return getStackTraceString(this);
	}

	/** Gives the printed stack trace of the throwable. */
	public static String getStackTraceString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
