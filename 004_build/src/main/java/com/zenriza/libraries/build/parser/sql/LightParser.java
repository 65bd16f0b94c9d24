/*
 * Splits SQL-like text into blocs: quoted literals, ${...}$ and %{...}% variables, %name{...}...%
 * parts (XSL when name is x or xsl, runtime otherwise), and the plain text between them. parse
 * builds the blocs and collects table.column references from plain text plus whole variable blocs;
 * it must run before tagAllFields, iterate, remove or restore. tagAllFields wraps each reference
 * as #{name}# and swaps $ for a placeholder, and iterate turns the same tagging into text and
 * Field objects. remove and restore swap every non-plain bloc for a numbered marker and back.
 */
package com.zenriza.libraries.build.parser.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class LightParser {

	/**
	 * Markers read PRE + index + POST, e.g. §£€3€£§; the closing POST keeps marker 1 from matching
	 * inside marker 12.
	 */
	static final String PRE = "§£€";
	static final String POST = "€£§";
	public static final int IS_CHAR = 0;
	public static final int IS_VAR = 1;
	public static final int IS_OTHER = 2;
	public static final int IS_XSL = 4;
	public static final int IS_RUNTIME = 5;
	String textToParse;
	String textTaged;
	String fieldsRegexp;
	String excludeRegexp;
	
	private List<String> fields;
	protected List<Bloc> blocs;
	private Set<String> unMatched;

	public String getTextTaged() {
		return textTaged;
	}

	public Set<String> getUnMatched() {
		return unMatched;
	}

	public LightParser(String textToParse) {
		super();
		// A column reference is identifier.name, identifier."quoted" or identifier.[bracketed],
		// with / and @ also allowed in plain names.
		fieldsRegexp = "[A-Za-z_][0-9A-Za-z_]*\\.(([A-Za-z_][0-9A-Za-z_/@]*)|(\"[^\"]*\")|(\\[[^\\]]*\\]))";
		String string = "('[^']*')";
		String dollar = "(\\$\\{[^{^}]*\\}\\$)";
		String percent = "(\\%\\{[^{^}]*\\}\\%)";
		String percentx = "(\\%([^\\{]+)\\{[^{^}]*\\}[^\\%]*\\%)";
		// Group numbers: 2 literal, 3 ${...}$, 4 %{...}%, 5 %name{...}...%, 6 that name; the brace
		// contents exclude {, } and ^, so nested braces do not match.
		excludeRegexp = "("+string+"|"+dollar+"|"+percent+"|" + percentx +  ")";

		this.textToParse = textToParse;
	}

	/**
	 * Leaves both regexes null, as for the shared INSTANCE, so parse needs the other constructor.
	 */
	public LightParser() {
	}

	/**
	 * Returns textToParse unchanged until parse has run; the index counts every bloc, plain ones
	 * included, matching the count in restore.
	 */
	public String remove() {
		if (textToParse == null || blocs == null)
			return textToParse;
		else {
			StringBuilder builder = new StringBuilder();
			int i = 0;
			for (Bloc bloc : blocs) {
				if (bloc.type == IS_OTHER)
					builder.append(bloc.txt);
				else
					builder.append(PRE + i + POST);
				i++;
			}
			return builder.toString();
		}
	}

	public String restore(String textTaged, boolean OracleMode) {

		if (textToParse == null || textTaged == null || blocs == null)
			return textTaged;
		else {
			String ret = textTaged;
			int i = 0;
			for (Bloc bloc : blocs) {
				if (bloc.type != IS_OTHER) {
					// In OracleMode literal and runtime text goes back with quotes doubled, so 'a'
					// becomes ''a''; quoteReplacement keeps $ and \ in bloc text literal.
					if (OracleMode && (bloc.type == IS_CHAR || bloc.type == IS_RUNTIME))
						ret = ret.replaceAll(PRE + i + POST, Matcher.quoteReplacement(bloc.txt.replaceAll("'", "''")));
					else
						ret = ret.replaceAll(PRE + i + POST, Matcher.quoteReplacement(bloc.txt));
				}
				i++;
			}
			return ret;
		}
	}

	/**
	 * 
	 * This function fill the blocs property.
	 */
	public void parse() {
		Pattern pattern = Pattern.compile(excludeRegexp);
		Matcher matcher = pattern.matcher(textToParse);

		int from = 0;

		blocs = new ArrayList<Bloc>();
		// Each match first stores the text since the previous match as a plain bloc, even when
		// empty, so plain and special blocs alternate.
		while (matcher.find()) {
			int start = matcher.start();
			// Blocs are created on the shared INSTANCE; Bloc reads only its own fields and static
			// members, so which parser owns it makes no difference.
			blocs.add(INSTANCE.new Bloc(textToParse.substring(from, start)));

			int end = matcher.end();

			if (matcher.group(2) != null)
				blocs.add(INSTANCE.new Bloc(textToParse.substring(start, end), IS_CHAR));
			else if (matcher.group(3) != null)
				/* ${var1}$ */
				blocs.add(INSTANCE.new Bloc(textToParse.substring(start, end), IS_VAR));
			else if (matcher.group(4) != null)
				/* %{var1}% */
				blocs.add(INSTANCE.new Bloc(textToParse.substring(start, end), IS_VAR));
			else if (matcher.group(5) != null) {
				/* %x{var1}% */
				String group = matcher.group(6);
				// Only the names x and xsl give XSL blocs; any other name gives a runtime bloc.
				if (group!=null && (group.equals("x") || group.equals("xsl")))
					blocs.add(INSTANCE.new Bloc(textToParse.substring(start, end), IS_XSL));
				else 
					blocs.add(INSTANCE.new Bloc(textToParse.substring(start, end), IS_RUNTIME));
			}

			from = end;
		}
		if (textToParse.length() > from)
			blocs.add(INSTANCE.new Bloc(textToParse.substring(from)));

		Set<String> newColumns = new HashSet<String>();

		for (Bloc bloc : blocs) {
			newColumns.addAll(bloc.detectColonne(fieldsRegexp));
		}
		fields = new ArrayList<String>();
		fields.addAll(newColumns);

		Collections.sort(fields, (f1, f2) -> Integer.compare(f2.length(), f1.length()));

	}

	/**
	 * Requires parse; resets unMatched and concatenates every bloc's tagged text.
	 */
	public String tagAllFields() {
		unMatched = new HashSet<String>();
		textTaged = blocs.stream().map(x -> x.tagAll()).collect(Collectors.joining(""));
		return textTaged;
	}

	class Bloc {
		String txt;
		int type;
		private List<String> fields;

		public Bloc(String txt2) {
			this.txt = txt2;
			this.type = IS_OTHER;
		}

		/**
		 * Stores the given type code; the parameter shadows the IS_CHAR constant, so any type can
		 * be passed.
		 */
		public Bloc(String txt2, int IS_CHAR) {
			this.txt = txt2;
			this.type = IS_CHAR;
		}

		private String txtTagged;

		public String print() {
			if (type == IS_CHAR || type == IS_RUNTIME || type == IS_XSL)
				return txt;
			else
				return txt;
		}
		
		public String tagAll() {
			String t = tagAll2();
			return t;
		}
		
		
		/**
		 * Special blocs come back as is. In plain text each field is swapped for a numbered
		 * UNIQUE_ID marker, then $ becomes dollarReplace, then markers become #{name}#, so a $ in
		 * a quoted name survives and a shorter name cannot match inside one already tagged. With
		 * fields t.ab and t.a, sorted longest first, t.ab is tagged whole instead of becoming
		 * #{t.a}#b.
		 */
		private String tagAll2() {

			if (type == IS_CHAR || type == IS_RUNTIME || type == IS_XSL || type == IS_VAR)
				return txt;
			else {
				txtTagged = txt;

				int i = 0;
				for (String string : fields) {
					txtTagged = txtTagged.replace(string, PRE + "UNIQUE_ID_"
							+ i + POST);
					i++;
				}

				i = 0;
				txtTagged = txtTagged.replace("$", dollarReplace);
				for (String string : fields) {
					String name = string;
					ENQUOTED_MACTHER.reset(string);
					StringBuilder builder = new StringBuilder();
					int start = 0;
					while (ENQUOTED_MACTHER.find()) {
						String tmp = string.substring(start, ENQUOTED_MACTHER.start());
						if (tmp.contains(".["))
							tmp = tmp.replace(".[", ".\"").replace("]", "\"");
						builder.append(tmp);
						builder.append(string.substring(ENQUOTED_MACTHER.start(), start = ENQUOTED_MACTHER.end()));
					}
					String tmp = string.substring(start);
					if (tmp.contains(".["))
						tmp = tmp.replace(".[", ".\"").replace("]", "\"");
					builder.append(tmp);

					txtTagged = txtTagged.replace(
							(PRE + "UNIQUE_ID_" + i + POST),
							"#{"+name+"}#");
					i++;
				}

				return txtTagged;
			}
		}

		/**
		 * Records and returns this bloc's fields: none for literal, runtime and XSL blocs, the
		 * whole text for a variable bloc, and for plain text the distinct regex matches, sorted
		 * longest first. tagAll2 and iterate read these fields, so this must run first.
		 */
		public List<String> detectColonne(String detectColonne2) {
			if (type == LightParser.IS_CHAR || type == LightParser.IS_RUNTIME || type == LightParser.IS_XSL)
				fields = Collections.EMPTY_LIST;
			else if (type == LightParser.IS_VAR) {
				fields = new ArrayList<String>();
				fields.add(txt);
			} else {
				String sourceString = txt;

				Pattern wordPattern = Pattern.compile(detectColonne2);
				Matcher wordMatcher = wordPattern.matcher(sourceString);
				int from = 0;
				List<String> newColumns = new ArrayList<String>();

				List<String> localFields = null;

				while (wordMatcher.find()) {
					if (localFields == null)
						localFields = new ArrayList<String>();
					if (!localFields.contains(wordMatcher.group()))
						localFields.add(wordMatcher.group());
				}

				if (localFields == null)
					fields = Collections.EMPTY_LIST;
				else
					fields = localFields;

				Collections.sort(fields, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return Integer.valueOf(o2.length()).compareTo(
								Integer.valueOf(o1.length()));
					}
				});
			}
			return fields;
		}

	}

	static LightParser INSTANCE = new LightParser();
	/**
	 * Text that tagAll2 writes in place of $ and FunctionParser.parse turns back into $.
	 */
	final static String dollarReplace = "¤¤dollar¤¤";
	
	/*
	 * This pattern describe when the fields names is enquoted".". The strings
	 * identified must be preserved.
	 */
	private static final Pattern ENQUOTED_PATTERN = Pattern.compile("(\\\"[^\\\"]*\\\")");

	private static final Matcher ENQUOTED_MACTHER = ENQUOTED_PATTERN
			.matcher("");

	/**
	 * A table.column reference produced by iterate.
	 */
	public class Field {
		String tableName;
		String fieldName;

		public String getFieldName() {
			return fieldName;
		}

		public String getTableName() {
			return tableName;
		}

		@Override
		public String toString() {
			return tableName + "." + fieldName;
		}

		/**
		 * Splits at the first dot: t.c gives table t and field c, while text without a dot or
		 * starting with one, such as .c, gives a null table and the whole text as field.
		 */
		public void setValue(String substring) {
			int i = substring.indexOf(".");
			if (i > 0) {
				tableName = substring.substring(0, i);
				fieldName = substring.substring(i + 1);
			} else {
				tableName = null;
				fieldName = substring;
			}
		}
	}

	/*
	 * Splits the blocs into plain text parts and Field parts.
	 */
	public List<Object> iterate() {
		List<Object> list = new ArrayList<Object>();
		for (Bloc bloc : blocs) {
			// Requires parse. Blocs with fields are tagged and cut at each #{...}# into text
			// pieces and Field objects, e.g. a t.c b gives "a ", Field t.c and " b"; plain pieces
			// keep dollarReplace in place of $.
			if (!bloc.fields.isEmpty()) {
				String str = bloc.tagAll2();
				Pattern pattern = Pattern.compile("#\\{[^{^}]*\\}#");
				Matcher matcher = pattern.matcher(str);
				int end = 0;
				while (matcher.find()) {
					int start = matcher.start();
					if (end != start)
						list.add(str.substring(end, start));
					end = matcher.end();
					Field field = new Field();
					field.setValue(str.substring(start + 2, end - 2));
					list.add(field);
				}
				if (end < str.length())
					list.add(str.substring(end, str.length()));
				continue;
			}
			list.add(bloc.txt);
		}
		return list;
	}
}
