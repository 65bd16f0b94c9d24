package com.zenriza.engine.action.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the bind expressions of a text with the values of the current row of a bind source. A bind
 * expression is a column name between <code>:{</code> and <code>}:</code>, the name possibly enclosed in the
 * object delimiters of the connection.
 */
public class BindExpressionReplacer {

	private static final Pattern BIND_EXPRESSION = Pattern.compile(":\\{(.+?)\\}:");

	/**
	 * Gives the text with its bind expressions replaced (a SQL NULL as <code>null</code>); a text made of one
	 * bind expression alone gives the value itself, null for a SQL NULL. A DATE column is read as a timestamp
	 * when the action reads dates as timestamps.
	 */
	public static String replaceBindedExpressions(ResultSet rs, String text, String objectStartDelimiter,
			String objectEndDelimiter, ActionCodeTypeI action) throws SQLException {
		if (text == null || rs == null)
			return text;
		Matcher m = BIND_EXPRESSION.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = columnValue(rs, m.group(1).trim(), objectStartDelimiter, objectEndDelimiter, action);
			if (m.start() == 0 && m.end() == text.length())
				return value;
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String columnValue(ResultSet rs, String column, String start, String end, ActionCodeTypeI action)
			throws SQLException {
		if (start != null && end != null && column.length() >= start.length() + end.length() && column.startsWith(start)
				&& column.endsWith(end))
			column = column.substring(start.length(), column.length() - end.length());
		int i = rs.findColumn(column);
		if (action != null && action.getDateAsTimestamp && rs.getMetaData().getColumnType(i) == Types.DATE) {
			Object ts = rs.getTimestamp(i);
			return ts == null ? null : ts.toString();
		}
		return rs.getString(i);
	}
}
