package com.zenriza.engine.core.common.objects2;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the objects exchanged with the remote clients: the values are kept
 * under the keys of their map form, so that <code>toMap()</code> and the
 * constructor taking a map give back the same object. A map that went through
 * JSON may hold dates as milliseconds and numbers of another class: the
 * getters convert them.
 */
public abstract class AbstractDataExchange {

	private final Map<String, Object> values = new ConcurrentHashMap<>();

	protected AbstractDataExchange() {
	}

	protected AbstractDataExchange(Map<String, Object> map) {
		if (map != null)
			for (Map.Entry<String, Object> e : map.entrySet())
				put(e.getKey(), e.getValue());
	}

	public Map<String, Object> toMap() {
		return new HashMap<>(values);
	}

	protected final void put(String key, Object value) {
		if (key == null)
			return;
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	protected final Object get(String key) {
		return values.get(key);
	}

	protected final String string(String key) {
		Object o = values.get(key);
		return o == null ? null : o.toString();
	}

	protected final Integer integer(String key) {
		Object o = values.get(key);
		if (o instanceof Number)
			return ((Number) o).intValue();
		return o == null ? null : Integer.valueOf(o.toString().trim());
	}

	protected final int integer(String key, int defaultValue) {
		Integer i = integer(key);
		return i == null ? defaultValue : i;
	}

	protected final boolean bool(String key) {
		Object o = values.get(key);
		return o instanceof Boolean ? (Boolean) o : o != null && Boolean.parseBoolean(o.toString());
	}

	protected final Date date(String key) {
		Object o = values.get(key);
		if (o instanceof Date)
			return (Date) o;
		if (o instanceof Number)
			return new Date(((Number) o).longValue());
		if (o == null)
			return null;
		try {
			return new Date(Long.parseLong(o.toString().trim()));
		} catch (NumberFormatException e) {
			// the text of a SimpleDateFormat in GMT, as getRemoteSessions writes the lastAccess of its IP: entries
			SimpleDateFormat df = new SimpleDateFormat();
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date d = df.parse(o.toString().trim(), new ParsePosition(0));
			if (d == null)
				throw e;
			return d;
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + new java.util.TreeMap<>(values);
	}
}
