package com.zenriza.engine.core.common.objects2;

import com.zenriza.engine.core.common.VariablePublicationMode;

import java.util.Map;
import java.util.TreeMap;

/**
 * A variable of a session. Its name is the path of the action that owns it
 * followed by <code>/</code> and its short name (session variables have no
 * action part). A cumulative variable also sums the numeric values it is given.
 */
public class Variable extends AbstractDataExchange implements IVariable {

	private static final String NAME = "name", VALUE = "value", TYPE = "type", SOURCE = "source",
			CUMULATIVE_VALUE = "cumulativeValue", LAST_BINDED_VALUE = "lastBindedValue", REAL_TIME_REPORT = "realTimeReport",
			ORIGINAL_SOURCE_MODIFIED = "originalSourceModified", MODE = "mode";

	public Variable(Map<String, Object> map) {
		super(map);
	}

	public Variable(String name, Object value) {
		this(name, value, value != null ? value.getClass().getSimpleName() : "String", false, false);
	}

	public Variable(String name, Object value, String type, boolean realTimeReport, boolean cumulative) {
		put(NAME, name);
		put(SOURCE, value == null ? null : value.toString());
		put(TYPE, type);
		setRealTimeReport(realTimeReport);
		setMode(VariablePublicationMode.DYNAMIC);
		setValue(value == null ? null : value.toString(), cumulative);
	}

	public static Variable getVariable(Map<String, Object> map) {
		return map == null ? null : new Variable(map);
	}

	public static Map<String, Map<String, Object>> getVariableMap(Map<String, Variable> variables) {
		Map<String, Map<String, Object>> result = new TreeMap<>();
		if (variables != null)
			for (Map.Entry<String, Variable> e : variables.entrySet())
				if (e.getValue() != null)
					result.put(e.getKey(), e.getValue().toMap());
		return result;
	}

	@Override
	public String getName() {
		return string(NAME);
	}

	/** The part of the name after the last <code>/</code>. */
	public String getShortName() {
		String name = getName();
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/** The part of the name before the last <code>/</code>, null for a session variable. */
	public String getActionName() {
		String name = getName();
		int i = name.lastIndexOf('/');
		return i < 0 ? null : name.substring(0, i);
	}

	public boolean isCore() {
		return getShortName().startsWith("CORE_");
	}

	@Override
	public String getValue() {
		return string(VALUE);
	}

	public void setValue(String value) {
		setValue(value, false);
	}

	/**
	 * Sets the value; a cumulative value is also added to the cumulative value
	 * and kept as the value of the last bind iteration.
	 */
	public void setValue(String value, boolean cumulative) {
		put(VALUE, value);
		if (cumulative) {
			put(LAST_BINDED_VALUE, value);
			put(CUMULATIVE_VALUE, add(getCumulativeValue(), value));
		}
	}

	/** Sets the value alone, leaving the cumulative value as it is. */
	public void setValueOnly(String value) {
		put(VALUE, value);
	}

	public Object getCumulativeValue() {
		return get(CUMULATIVE_VALUE);
	}

	public String getLastBindedValue() {
		return string(LAST_BINDED_VALUE);
	}

	/** The value the variable was created with. */
	public String getSource() {
		return string(SOURCE);
	}

	public String getType() {
		return string(TYPE);
	}

	public void setType(String type) {
		put(TYPE, type);
	}

	public boolean isRealTimeReport() {
		return bool(REAL_TIME_REPORT);
	}

	public void setRealTimeReport(boolean realTimeReport) {
		put(REAL_TIME_REPORT, realTimeReport);
	}

	public boolean isOriginalSourceModified() {
		return bool(ORIGINAL_SOURCE_MODIFIED);
	}

	public void setOriginalSourceModified(boolean modified) {
		put(ORIGINAL_SOURCE_MODIFIED, modified);
	}

	public VariablePublicationMode getVariablePublicationMode() {
		String mode = string(MODE);
		return mode == null ? null : VariablePublicationMode.valueOf(mode);
	}

	public void setMode(VariablePublicationMode mode) {
		put(MODE, mode == null ? null : mode.name());
	}

	private static Object add(Object sum, String value) {
		Number n = null;
		if (value != null) {
			try {
				n = Long.valueOf(value.trim());
			} catch (NumberFormatException e) {
				try {
					n = Double.valueOf(value.trim());
				} catch (NumberFormatException e2) {
					return sum;
				}
			}
		}
		if (!(sum instanceof Number) || n == null)
			return n == null ? sum : n;
		if ((sum instanceof Long || sum instanceof Integer) && n instanceof Long)
			return ((Number) sum).longValue() + n.longValue();
		return ((Number) sum).doubleValue() + n.doubleValue();
	}
}
