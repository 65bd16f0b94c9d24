package com.zenriza.engine.core.common;

/**
 * Data types of the variables; the constant names are the type names used in the deliveries.
 */
public enum VariableDataType {
	String, Integer, Long, Boolean;

	/** Gives the data type of the given type name (case ignored); String when the name is unknown or missing. */
	public static VariableDataType getVariableDataType(java.lang.String type) {
		for (VariableDataType t : values()) {
			if (t.name().equalsIgnoreCase(type))
				return t;
		}
		return String;
	}
}
