/*
 * Lists the variables the runtime publishes about itself, each with a data type name and a
 * publication mode fixed at declaration. Each type string is exactly a constant name of
 * VariableDataType (String, Integer, Long or Boolean), so VariableDataType.getVariableDataType
 * turns getType() back into that enum. Every constant name begins with CORE_, the prefix
 * Variable.isCore tests on a variable's short name.
 */
package com.zenriza.engine.core.common;

import static com.zenriza.engine.core.common.VariablePublicationMode.DYNAMIC;
import static com.zenriza.engine.core.common.VariablePublicationMode.STATIC;

/**
 * The variables the runtime publishes itself, with their short name, data type and publication mode.
 */
public enum VariableType {
	/**
	 * Only DYNAMIC and STATIC are used below; no constant is VOLATILE.
	 */
	CORE_ACTION_EXECUTED_TXT("String", DYNAMIC),
	CORE_ACTION_ID("String", STATIC),
	CORE_ACTION_MODULE("String", STATIC),
	CORE_ACTION_TECHNOLOGY("String", STATIC),
	CORE_ACTION_TXT("String", STATIC),
	CORE_BEGIN_ACTION("Boolean", STATIC),
	CORE_BEGIN_DATE("String", DYNAMIC),
	CORE_BIND_ITERATIONS("Integer", DYNAMIC),
	CORE_DELIVERY_ID("String", DYNAMIC),
	CORE_DURATION("Long", DYNAMIC),
	CORE_DYNAMIC_NAME("String", STATIC),
	CORE_END_DATE("String", DYNAMIC),
	CORE_ENGINE_HOST("String", DYNAMIC),
	CORE_ENGINE_PORT("Integer", DYNAMIC),
	CORE_JAVA_TEMPORARY_FOLDER("String", DYNAMIC),
	CORE_NB_ENABLED_EXECUTIONS("Integer", STATIC),
	CORE_NB_EXECUTIONS("Integer", DYNAMIC),
	CORE_RESTART_POINT_MODE("String", STATIC),
	CORE_RET_CODE("Integer", DYNAMIC),
	CORE_RET_MESS("String", DYNAMIC),
	CORE_ROOT("String", DYNAMIC),
	CORE_ROOT_ID("String", DYNAMIC),
	CORE_SEMAPHORE_LOCK("String", STATIC),
	CORE_SESSION_CONFIGURATION("String", DYNAMIC),
	CORE_SESSION_ID("String", DYNAMIC),
	CORE_SESSION_NAME("String", DYNAMIC),
	CORE_SESSION_TIMESTAMP("Long", DYNAMIC),
	CORE_STACK_TRACE("String", DYNAMIC),
	CORE_STACK_TRACE_NEXT_("String", DYNAMIC),
	CORE_TEMPORARY_FOLDER("String", DYNAMIC),
	CORE_TIMESTAMP("Long", DYNAMIC),
	CORE_TOLERATED_ERROR("Boolean", STATIC),
	CORE_WARNING("String", DYNAMIC);

	/**
	 * The data type as text, matching the String kept under a Variable's type key rather than a
	 * VariableDataType value.
	 */
	private final String type;
	private final VariablePublicationMode publicationMode;

	VariableType(String type, VariablePublicationMode publicationMode) {
		this.type = type;
		this.publicationMode = publicationMode;
	}

	/** The short name of the variable. */
	public String getName() {
		// The constant name itself, for example CORE_SESSION_ID, since the enum holds no separate
		// name field.
		return name();
	}

	public String getType() {
		return type;
	}

	public VariablePublicationMode getPublicationMode() {
		return publicationMode;
	}
}
