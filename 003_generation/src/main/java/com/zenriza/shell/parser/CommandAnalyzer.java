package com.zenriza.shell.parser;

import com.zenriza.engine.common.command.parser.CommandLineParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the arguments of a console command line into the fields of a {@link ShellCommand}.
 * <p>
 * The line is cut in words (a "quoted text" is one word without its quotes). A word <code>-name</code> is the switch
 * of the field whose {@link ShellCommandParameter#commutator()} is <code>name</code>; the next word is its value. A
 * Boolean switch takes the next word only when it is <code>true</code> or <code>false</code>, and alone means true.
 * The other words are the positional arguments, in order ({@link ShellCommandParameter#position()}). The fields the
 * line does not give take their {@link ShellCommandParameter#defaultValue()}, if any. An unknown switch, a switch
 * without its value, a value that does not fit the field's type or a word left over is an error.
 * </p>
 */
public class CommandAnalyzer {

	/**
	 * Fills the annotated fields of the command from the arguments of the line (the line without the command name).
	 * 
	 * @throws Exception when the line does not fit the command's arguments
	 */
	public void prepare(Object command, String line) throws Exception {
		Map<String, Field> switches = new LinkedHashMap<>();
		Map<Integer, Field> positions = new LinkedHashMap<>();
		for (Class<?> c = command.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				ShellCommandParameter p = f.getAnnotation(ShellCommandParameter.class);
				if (p == null)
					continue;
				f.setAccessible(true);
				if (!p.commutator().isEmpty())
					switches.putIfAbsent(p.commutator(), f);
				if (p.position() >= 0)
					positions.putIfAbsent(p.position(), f);
			}
		}

		Set<Field> given = new HashSet<>();
		List<String> words = CommandLineParser.tokenize(line == null ? "" : line);
		int position = 0;
		for (int i = 0; i < words.size(); i++) {
			String word = words.get(i);
			if (word.startsWith("-") && word.length() > 1) {
				Field f = switches.get(word.substring(1));
				if (f == null)
					throw new Exception("Unknown switch " + word + ", expected one of " + describe(switches.keySet()));
				String next = i + 1 < words.size() ? words.get(i + 1) : null;
				if (isBoolean(f)) {
					if (next != null && !next.startsWith("-")) {
						set(command, f, next, word);
						i++;
					} else {
						set(command, f, "true", word);
					}
				} else {
					if (next == null || next.startsWith("-"))
						throw new Exception("The switch " + word + " needs a value");
					set(command, f, next, word);
					i++;
				}
				given.add(f);
			} else {
				Field f = positions.get(position);
				if (f == null)
					throw new Exception("Unexpected argument \"" + word + "\"");
				set(command, f, word, "argument " + position);
				given.add(f);
				position++;
			}
		}

		Set<Field> all = new HashSet<>(switches.values());
		all.addAll(positions.values());
		for (Field f : all) {
			String defaultValue = f.getAnnotation(ShellCommandParameter.class).defaultValue();
			if (!given.contains(f) && !defaultValue.isEmpty())
				set(command, f, defaultValue, f.getName());
		}
	}

	private static boolean isBoolean(Field f) {
		return f.getType() == Boolean.class || f.getType() == boolean.class;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void set(Object command, Field f, String value, String argument) throws Exception {
		Class<?> type = f.getType();
		Object converted;
		if (type == String.class) {
			converted = value;
		} else if (isBoolean(f)) {
			if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
				throw new Exception("Bad value \"" + value + "\" for " + argument + ", expected true or false");
			converted = Boolean.valueOf(value);
		} else if (type.isEnum()) {
			try {
				converted = Enum.valueOf((Class) type, value);
			} catch (IllegalArgumentException e) {
				throw new Exception("Bad value \"" + value + "\" for " + argument + ", expected one of "
						+ Arrays.toString(type.getEnumConstants()));
			}
		} else {
			throw new Exception("The type " + type.getName() + " of " + argument + " is not supported");
		}
		f.set(command, converted);
	}

	private static String describe(Set<String> commutators) {
		List<String> names = new ArrayList<>();
		for (String c : commutators)
			names.add("-" + c);
		return names.toString();
	}
}
