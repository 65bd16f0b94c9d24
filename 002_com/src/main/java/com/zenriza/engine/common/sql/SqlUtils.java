package com.zenriza.engine.common.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL script helpers.
 */
public final class SqlUtils {

	private SqlUtils() {
	}

	/**
	 * Splits a script into its statements.
	 *
	 * @param script the script
	 * @param separator the regular expression that ends a statement, like <code>;</code>
	 * @param blocks the parts inside which a separator does not count (quotes,
	 *            comments): each is <code>start|end</code>, or a single expression
	 *            that both opens and closes the part, like <code>'</code>; both are
	 *            regular expressions, like <code>/\*|\*&#47;</code>
	 * @return the statements, trimmed, without the separators and the empty ones
	 */
	public static List<String> splitSqlScript(String script, String separator, String[] blocks) {
		List<String> statements = new ArrayList<>();
		Matcher sep = Pattern.compile(separator).matcher(script);
		Matcher[][] delimiters = new Matcher[blocks == null ? 0 : blocks.length][];
		for (int i = 0; i < delimiters.length; i++) {
			String[] parts = blocks[i].split("\\|", 2);
			delimiters[i] = new Matcher[] { Pattern.compile(parts[0]).matcher(script),
					Pattern.compile(parts.length > 1 ? parts[1] : parts[0]).matcher(script) };
		}
		int length = script.length(), start = 0, pos = 0;
		scan: while (pos < length) {
			for (Matcher[] d : delimiters) {
				if (d[0].region(pos, length).lookingAt() && d[0].end() > pos) {
					pos = d[1].find(d[0].end()) ? d[1].end() : length;
					continue scan;
				}
			}
			if (sep.region(pos, length).lookingAt() && sep.end() > pos) {
				add(statements, script.substring(start, pos));
				pos = start = sep.end();
			} else {
				pos++;
			}
		}
		add(statements, script.substring(start));
		return statements;
	}

	private static void add(List<String> statements, String statement) {
		statement = statement.trim();
		if (!statement.isEmpty())
			statements.add(statement);
	}
}
