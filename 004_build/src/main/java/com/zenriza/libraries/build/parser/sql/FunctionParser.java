/*
 * Rewrites expression text into a concat-style string expression, turning free text into
 * single-quoted literals and each prefix::name( call into a function call whose arguments are
 * split on its own commas. parse scans the text with one alternation regex and keeps a pile of
 * open parentheses, so commas and closing parentheses inside plain calls or grouping stay literal
 * text. From this it builds a tree of Expressions, Function and Other nodes. Rendering that tree
 * with toString gives the result, after which LightParser's dollar placeholder is turned back into
 * $.
 */
package com.zenriza.libraries.build.parser.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class FunctionParser {

	public static FunctionParser INSTANCE = new FunctionParser();

	public FunctionParser() {
	}
	
	/**
	 * Function name, including its opening parenthesis, that Function.toString renders as a bare
	 * concat( and whose directly contained text Other leaves unquoted.
	 */
	public static final String INTERNAL_CONCAT_FOR_EVAL_V3 = "__internal__::CONCAT_FOR_EVAL_V3("; 

	/**
	 * One argument slot, or the top-level sequence: an ordered list of Other text runs and
	 * Function calls, whose parent is the owning Function, or null at top level.
	 */
	class Expressions {

		Function parent;
		private List<Object> content = new ArrayList<Object>();

		public String toString() {
			if (content.isEmpty())
				return "";
			// A single part is emitted alone, so 'x' does not become concat('x'), while two or
			// more are joined as concat(a,b,...).
			if (content.size() == 1)
				return content.get(0).toString();
			else
				return content.stream().map(x -> x.toString()).collect(Collectors.joining(",", "concat(", ")"));
		}

		/**
		 * Sets the back-pointer that Other uses to find its enclosing Function and that parse
		 * climbs through (argument, Function, enclosing Expressions) when a call closes.
		 */
		private boolean add(Object newElement) {
			if (newElement instanceof Other)
				((Other) newElement).parent = this;
			else if (newElement instanceof Function)
				((Function) newElement).parent = this;
			return content.add(newElement);
		}

		/**
		 * Empty text is ignored and reports true; consecutive text is merged into the previous
		 * Other so it is quoted once, e.g. adding "a " then "$v" gives one Other "a $v" rather
		 * than two concat arguments.
		 */
		public boolean addOther(String data) {
			if (!data.isEmpty()) {
				if (!content.isEmpty()) {
					Object last = content.get(content.size() - 1);
					if (last instanceof Other) {
						Other lastOther = (Other) last;
						lastOther.name += data;
						return true;
					}
				}
				return add(new Other(data));
			}
			return true;
		}

	}

	/**
	 * A run of literal text inside an Expressions, rendered as one quoted string.
	 */
	class Other {
		Expressions parent;
		boolean unvailable = false;

		public Other(String name) {
			this.name = name;
		}

		private String name;

		/**
		 * Doubles single quotes outside %x{ ... }x% regions, copies those regions verbatim, then
		 * wraps everything in quotes; e.g. it's %x{a'b}x% becomes 'it''s %x{a'b}x%'. Text left
		 * after an unclosed %x{ is still quote-doubled.
		 */
		public String toStringOther() {

			int mode = 0; /* normal */
			StringBuilder tmp = new StringBuilder();
			StringBuilder ret = new StringBuilder();
			for (char c : name.toCharArray()) {
				tmp.append(c);
				if (mode == 0 && tmp.toString().endsWith("%x{")) {
					/* uncommented beginning at last %x{ */
					ret.append(tmp.toString().replace("'", "''"));
					tmp = new StringBuilder();
					mode = 1;
				}
				if (mode == 1 && tmp.toString().endsWith("}x%")) {
					/* commented ending at last }x% */
					ret.append(tmp);
					tmp = new StringBuilder();
					mode = 0;
				}
			}
			if (tmp.length() > 0)
				ret.append(tmp.toString().replace("'", "''"));
			// parent.parent is null for top-level text, which is therefore always quoted.
			if (parent.parent != null && parent.parent.name.equals(INTERNAL_CONCAT_FOR_EVAL_V3))
				return ret.toString();
			return "'" + ret.toString() + "'";
		}		
		
		@Override
		public String toString() {
			// Only text inside a function argument is trimmed, so spaces around argument commas
			// vanish while top-level spacing is kept; this rewrites name itself.
			if (parent != null && parent.parent instanceof Function) {
				name = name.trim();
			}
			return toStringOther();
		}

	}

	/**
	 * A prefix::name( call: name keeps the opening parenthesis, params holds one Expressions per
	 * argument, and currentExpression is the slot parse is filling.
	 */
	class Function {
		Expressions parent;
		List<Expressions> params = new ArrayList<Expressions>();
		Expressions currentExpression;
		String name;
		Map<String, String> prefixReplacement = null;

		public String toString() {
			StringBuilder tmp = null;
			// The first entry, in the map's iteration order, with a non-null value and whose key::
			// starts the name replaces that prefix; e.g. key p and value v turn p::f( into
			// vf(./ref:container().
			if (prefixReplacement != null)
				/* This is a prefix change, we have to replace it by an XPath Function */
				for (Map.Entry<String, String> entry : prefixReplacement.entrySet())
					if (entry.getValue() != null && name.trim().startsWith(entry.getKey() + "::")) {
						tmp = new StringBuilder(
								name.replace(entry.getKey() + "::", entry.getValue()) + "./ref:container()");
						break;
					}
			boolean needAComa = true;
			if (tmp == null) {
				// Otherwise :: becomes one colon, so ns::f( renders as ns:f(./ref:container(; the
				// internal concat gets no such leading argument, so its first parameter needs no
				// comma.
				if (name.equals(INTERNAL_CONCAT_FOR_EVAL_V3)) {
					tmp = new StringBuilder("concat(");
					needAComa = false;
				} else
					tmp = new StringBuilder(name.replace("::", ":") + "./ref:container()");
			}
			String param;
			for (int i = 0; i < params.size(); i++) {
				param = params.get(i).toString();
				// Empty arguments are dropped, so ns::f() renders as ns:f(./ref:container()).
				if (!param.isEmpty()) {
					if (needAComa) 
						tmp.append(",");
					needAComa = true;
					tmp.append(param);
				}
			}
			tmp.append(")");
			return tmp.toString();
		}

		/**
		 * Creates the first argument slot up front so parse can add text right after the opening
		 * parenthesis.
		 */
		public Function(String name, Map<String, String> prefixReplacement) {
			this.prefixReplacement = prefixReplacement;
			newParam();
			this.name = name;
		}

		public Expressions newParam() {
			currentExpression = new Expressions();
			params.add(currentExpression);
			currentExpression.parent = this;
			return currentExpression;
		}

	}

	public String parse(String str) {
		return parse(str, null);
	}

	/**
	 * Example: a ns::f(x, y) b yields text "a ", a Function whose arguments get x and, after the
	 * comma, y, then text " b", rendered as concat('a ',ns:f(./ref:container(),'x','y'),' b').
	 */
	public String parse(String str, Map<String, String> prefixReplacement) {

		String startFunc = "([_A-Za-z][_A-Za-z0-9]*::[_A-Za-z][_A-Za-z0-9]*\\()";
		String string = "('[^']*')";
		String endFunc = "(\\))";
		String startNormalFunc = "([_:A-Za-z][-._:A-Za-z0-9]*\\()";
		String endNormalFunc = "(\\))";
		String endParam = "(,)";
		String variable = "(\\$[_:A-Za-z][-._:A-Za-z0-9]*)";
		String startParenthesis = "(\\()";
		String endParenthesis = "(\\))"; 

		// Group numbers follow this order: 2 quoted literal, 3 prefixed call, 4 closing paren, 5
		// plain call, 6 closing paren, 7 comma, 8 variable, 9 bare open paren, 10 closing paren.
		// Group 4 is tried first, so every ) is reported through group 4, and group 3 precedes 5,
		// so a::b( counts as prefixed. Literals match first and fall to the final branch as text,
		// keeping their commas and parentheses out of the structure.
		String pattern = "(";
		pattern += string;
		pattern += "|" + startFunc;
		pattern += "|" + endFunc;
		pattern += "|" + startNormalFunc;
		pattern += "|" + endNormalFunc;
		pattern += "|" + endParam;
		pattern += "|" + variable;
		pattern += "|" + startParenthesis;
		pattern += "|" + endParenthesis;
		pattern += ")";

		Pattern r = Pattern.compile(pattern);

		Matcher m = r.matcher(str);

		int currentPos = 0;
		// Stack of open parentheses, "function" for prefixed calls and "normalFunction" for plain
		// calls or bare parentheses; its top decides whether a comma or ) is structure or text.
		List<String> pile = new ArrayList<String>();

		Expressions curRet = new Expressions();
		Expressions current = curRet;

		while (m.find()) {
			int startFunction = m.start(3);
			int endFunction = m.start(4);
			int endParamPos = m.start(7);
			int startNormal = m.start(5);
			int endNormal = m.start(6);
			int variableStart = m.start(8);

			int start = m.start();
			int end = m.end();
			int startP = m.start(9);
			int endP = m.start(10);

			// Variables are appended as text, where addOther merges them with the text before
			// them.
			if (variableStart > -1) {
				/* That a variable : $var1 */
				current.addOther(str.substring(currentPos, start));
				current.addOther(str.substring(start, end));
			} else if (startFunction > -1 || startNormal > -1 || startP > -1) {
				current.addOther(str.substring(currentPos, start));
				// Plain calls and bare parentheses stay text but are pushed, so their commas and )
				// are not taken as argument separators.
				if (startNormal > -1 || startP > -1) {
					current.addOther(str.substring(start, end));
					pile.add("normalFunction");
				} else {
					pile.add("function");
					Function newFunction = new Function(str.substring(start, end), prefixReplacement);
					current.add(newFunction);
					// Descend into the new call's first argument.
					current = newFunction.currentExpression;
				}
			} else if (endFunction > -1 || endNormal > -1 || endP > -1) {
				if (endFunction > -1 || endNormal > -1 || endP > -1) {
					int v = 1;
				}
				if (!pile.isEmpty()) {
					// A ) closing a plain call stays text; one closing a prefixed call sends
					// preceding text to the current argument and climbs back to the enclosing
					// Expressions.
					if (pile.get(pile.size() - 1).equals("normalFunction")) {
						current.addOther(str.substring(currentPos, end));
					} else {
						current.addOther(str.substring(currentPos, endFunction));
						current = current.parent.parent;
					}
					pile.remove(pile.size() - 1);
				} else {
					// An unmatched ) is kept as text.
					current.addOther(str.substring(currentPos, end));
				}
			} else if (endParamPos > -1) {
				// Only a comma whose innermost open parenthesis is a prefixed call opens the next
				// argument; all others stay text.
				if (!pile.isEmpty()) {
					if (pile.get(pile.size() - 1).equals("normalFunction")) {
						current.addOther(str.substring(currentPos, end));
					} else {
						current.addOther(str.substring(currentPos, endParamPos));
						current = current.parent.newParam();
					}
				} else {
					current.addOther(str.substring(currentPos, end));
				}
			} else
				current.addOther(str.substring(currentPos, end));

			currentPos = end;
		}
		// Keep trailing text after the last match.
		if (str.length() > currentPos)
			current.addOther(str.substring(currentPos));

		// Restores $ from LightParser.dollarReplace after rendering.
		String ret = curRet.toString().replace(LightParser.dollarReplace, "$");

		return ret;
	}
}
