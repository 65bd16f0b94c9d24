package com.zenriza.engine.common.command.parser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a command line into a new object of the registered class whose {@link CommandLine#startWith()} begins it.
 * The words of {@link CommandLine#removeString()} are dropped, then the rest is a list of {@link CommandParameter}
 * keywords, each followed by its value (a word or a "quoted text"), by one value per name of
 * {@link CommandParameter#parameters()} (a map, added to the field's list when it is a list), or by nothing for a
 * Boolean field, which is set to true.
 */
public class CommandLineParser {

	public static class Help {
		private String commandName;
		private String description;
		private String usage;
		private String seeCommand;
		private boolean deprecated;

		public String getCommandeName() {
			return commandName;
		}

		public void setCommandName(String commandName) {
			this.commandName = commandName;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getUsage() {
			return usage;
		}

		public void setUsage(String usage) {
			this.usage = usage;
		}

		public String getSeeCommand() {
			return seeCommand;
		}

		public void setSeeCommand(String seeCommand) {
			this.seeCommand = seeCommand;
		}

		public void setDeprecated(boolean deprecated) {
			this.deprecated = deprecated;
		}
	}

	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private final Map<CommandLine, Class<?>> commands = new LinkedHashMap<>();

	public void register(CommandLine commandLine, Class<?> commandClass) {
		commands.put(commandLine, commandClass);
	}

	/** The words of a line, a "quoted text" being one word without its quotes. */
	public static List<String> tokenize(String line) {
		List<String> tokens = new ArrayList<>();
		for (Matcher m = TOKEN.matcher(line); m.find();)
			tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
		return tokens;
	}

	/** The command object read from the line, or null when no registered command begins the line. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object parse(String line) throws Exception {
		List<String> tokens = tokenize(line);
		CommandLine found = null;
		for (CommandLine cl : commands.keySet()) {
			List<String> start = tokenize(cl.startWith());
			if (tokens.size() >= start.size() && tokens.subList(0, start.size()).equals(start)
					&& (found == null || start.size() > tokenize(found.startWith()).size()))
				found = cl;
		}
		if (found == null)
			return null;
		Object command = commands.get(found).getDeclaredConstructor().newInstance();
		List<Field> fields = new ArrayList<>();
		for (Field f : command.getClass().getFields())
			if (f.isAnnotationPresent(CommandParameter.class))
				fields.add(f);
		for (int i = tokenize(found.removeString()).size(); i < tokens.size();) {
			Field field = null;
			int length = 0;
			for (Field f : fields) {
				CommandParameter p = f.getAnnotation(CommandParameter.class);
				List<String> names = new ArrayList<>(Arrays.asList(p.aliases()));
				names.add(p.name());
				for (String name : names) {
					List<String> words = tokenize(name);
					if (words.size() > length && i + words.size() <= tokens.size() && tokens.subList(i, i + words.size()).equals(words)) {
						field = f;
						length = words.size();
					}
				}
			}
			if (field == null)
				throw new CommandParserExceptionI(String.format(Messages.getString("CommandLineParser.0"), tokens.get(i), found.startWith()));
			i += length;
			CommandParameter p = field.getAnnotation(CommandParameter.class);
			Class<?> type = field.getType();
			if (type == Boolean.class || type == boolean.class) {
				field.set(command, true);
				continue;
			}
			int count = Math.max(1, p.parameters().length);
			if (i + count > tokens.size())
				throw new CommandParserExceptionI(String.format(Messages.getString("CommandLineParser.1"), p.name(), found.startWith()));
			if (p.parameters().length > 0) {
				Map<String, String> values = new LinkedHashMap<>();
				for (int k = 0; k < count; k++)
					values.put(p.parameters()[k], tokens.get(i + k));
				if (List.class.isAssignableFrom(type)) {
					if (field.get(command) == null)
						field.set(command, new ArrayList<>());
					((List) field.get(command)).add(values);
				} else {
					field.set(command, values);
				}
			} else if (type.isEnum()) {
				field.set(command, Enum.valueOf((Class) type, tokens.get(i)));
			} else {
				field.set(command, tokens.get(i));
			}
			i += count;
		}
		for (Field f : fields)
			if (f.getAnnotation(CommandParameter.class).required() && f.get(command) == null)
				throw new CommandParserExceptionI(String.format(Messages.getString("CommandLineParser.2"), f.getAnnotation(CommandParameter.class).name(), found.startWith()));
		return command;
	}

	/** The help of the registered command named so (its startWith), or of all when the name is null, by name. */
	public Map<String, Help> getHelp(String commandName) {
		Map<String, Help> helps = new TreeMap<>();
		for (CommandLine cl : commands.keySet()) {
			if (commandName == null || cl.startWith().equals(commandName)) {
				Help help = new Help();
				help.setCommandName(cl.startWith());
				help.setUsage(cl.usage());
				help.setDescription(cl.description());
				helps.put(cl.startWith(), help);
			}
		}
		return helps;
	}
}
