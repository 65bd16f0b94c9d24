/*
 * Holds one typed variable value owned by an action. The data type is resolved from a type name
 * through VariableDataType. The full name is built on first request as the action name, then "/",
 * then the short name, and cached.
 */
package com.zenriza.engine.main.action.statics;

import com.zenriza.engine.core.common.VariableDataType;
import com.zenriza.engine.core.common.VariableType;

public class VariableStatic {

	private String fullName;

	private String shortName;

	private String value;

	private VariableDataType dataType;

	ActionStatic action;

	public VariableStatic(ActionStatic action, VariableType type, String value) {
		this.action = action;
		shortName = type.getName();
		this.value = value;
		this.dataType = VariableDataType.getVariableDataType(type.getType());
	}

	/**
	 * Constructor
	 * 
	 * @param action
	 *            the owning action
	 * @param shortName
	 *            the variable name
	 * @param value
	 *            the value of the variable
	 * @param type
	 *            the variable type
	 */
	public VariableStatic(ActionStatic action, String shortName, String value, String type) {
		this.action = action;
		this.shortName = shortName;
		this.value = value;
		this.dataType = VariableDataType.getVariableDataType(type);
	}

	/**
	 * No value is given, so getValue returns null.
	 */
	public VariableStatic(ActionStatic action, VariableType type) {
		this.action = action;
		shortName = type.getName();
		this.dataType = VariableDataType.getVariableDataType(type.getType());
	}

	public String getShortName() {
		return shortName;
	}

	/**
	 * For example, action "load" with short name "path" gives "load/path". The result is cached,
	 * so a later change to the action name is not reflected. A null short name gives null and is
	 * rechecked on each call.
	 */
	public String getFullName() {
		if (fullName == null)
			if (shortName != null)
				fullName = action.getActionName() + "/" + shortName;
		return fullName;
	}

	public String getValue() {
		return value;
	}

	public VariableDataType getDataType() {
		return dataType;
	}

	/**
	 * Only the owner reference is dropped; a full name cached earlier is still returned.
	 */
	public void clear() throws Exception {
		action = null;
	}
}
