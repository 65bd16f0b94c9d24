/*
 * Compiles a command model into a list of elements once, in the constructor; match() then checks
 * the tokens of a command line against them and collects the parameter values. Mandatory words and
 * values become one element each and must appear in model order. Each bracketed group becomes one
 * optional element, and neighbouring optional elements may match in any order, each at most once.
 * Parameter indexes come from the shared counter slots as the model is read from left to right.
 */
package com.zenriza.engine.common.command.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A command defined by a model such as "get trigger detail &lt;triggerName&gt; [to &lt; file&gt;]": words to type,
 * &lt;values&gt;, and [optional groups] given in any order. Each &lt;value&gt;, and each optional group without a
 * value (its words then being the value), is a parameter, numbered in the order of the model.
 */
public class CommandI {

	/**
	 * An element matches a fixed number of consecutive tokens, one per item.
	 */
	private static class Element {
		final List<String[]> items = new ArrayList<>(); // words allowed, null for a <value>
		final List<Integer> slots = new ArrayList<>(); // parameter index of each item, -1 for words
		boolean optional;
		int slot = -1;

		int match(List<String> tokens, int pos, String[] values) {
			if (pos + items.size() > tokens.size())
				return -1;
			for (int i = 0; i < items.size(); i++)
				if (items.get(i) != null && !Arrays.asList(items.get(i)).contains(tokens.get(pos + i)))
					return -1;
			for (int i = 0; i < items.size(); i++)
				if (slots.get(i) >= 0)
					values[slots.get(i)] = tokens.get(pos + i);
			// A group without a value stores its joined words; for example, [all] stores all.
			if (slot >= 0)
				values[slot] = String.join(" ", tokens.subList(pos, pos + items.size()));
			return pos + items.size();
		}
	}

	private final String commandName;
	private final String commandModel;
	private final String commandDefinition;
	private final ICommandExecutorI executor;
	private final boolean deprecated;
	private final String seeCommand;
	private final List<Element> elements = new ArrayList<>();
	private int slots;

	public CommandI(String commandName, String commandModel, String commandDefinition, ICommandExecutorI executor) throws CommandParserExceptionI {
		this(commandName, commandModel, commandDefinition, executor, false, null);
	}

	public CommandI(String commandName, String commandModel, String commandDefinition, ICommandExecutorI executor, boolean deprecated, String seeCommand)
			throws CommandParserExceptionI {
		this.commandName = commandName;
		this.commandModel = commandModel;
		this.commandDefinition = commandDefinition;
		this.executor = executor;
		this.deprecated = deprecated;
		this.seeCommand = seeCommand;
		// Each pass reads the text before the next '[' as one mandatory element per item, then the
		// bracket content as one optional element.
		for (int i = 0; i < commandModel.length();) {
			int open = commandModel.indexOf('[', i);
			Element chunk = read(commandModel.substring(i, open < 0 ? commandModel.length() : open));
			for (int k = 0; k < chunk.items.size(); k++) {
				Element e = new Element();
				e.items.add(chunk.items.get(k));
				e.slots.add(chunk.slots.get(k));
				elements.add(e);
			}
			if (open < 0)
				break;
			int close = commandModel.indexOf(']', open);
			if (close < 0)
				throw new CommandParserExceptionI(String.format(Messages.getString("CommandI.0"), commandModel));
			Element group = read(commandModel.substring(open + 1, close));
			group.optional = true;
			// A group holding a <value> takes no slot of its own; its values are the parameters.
			if (!group.items.contains(null))
				group.slot = slots++;
			elements.add(group);
			i = close + 1;
		}
	}

	private Element read(String text) throws CommandParserExceptionI {
		Element e = new Element();
		for (int i = 0; i < text.length();) {
			int end = i;
			if (Character.isWhitespace(text.charAt(i))) {
				i++;
				continue;
			} else if (text.charAt(i) == '<' && (end = text.indexOf('>', i) + 1) > 0) {
				e.items.add(null);
				e.slots.add(slots++);
			} else {
				end = i;
				while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && "<>[]".indexOf(text.charAt(end)) < 0)
					end++;
				if (end == i)
					throw new CommandParserExceptionI(String.format(Messages.getString("CommandI.0"), commandModel));
				// '|' separates accepted spellings; for example, get|show accepts either word.
				e.items.add(text.substring(i, end).split("\\|"));
				e.slots.add(-1);
			}
			i = end;
		}
		return e;
	}

	/** The parameter values of the tokens of a command line, or null when they don't follow the model. */
	CommandInstanceI match(List<String> tokens) {
		// Parameters that are not matched stay null.
		String[] values = new String[slots];
		int pos = 0;
		int lastSlot = -1;
		for (int i = 0; i < elements.size();) {
			int end = i + 1;
			if (!elements.get(i).optional) {
				pos = elements.get(i).match(tokens, pos, values);
				if (pos < 0)
					return null;
			} else {
				while (end < elements.size() && elements.get(end).optional)
					end++;
				// The run of optional elements is copied so that each can be removed once matched;
				// the scan restarts after every match, which lets the groups come in any order.
				List<Element> run = new ArrayList<>(elements.subList(i, end));
				for (boolean found = true; found;) {
					found = false;
					for (Iterator<Element> it = run.iterator(); it.hasNext() && !found;) {
						Element e = it.next();
						int p = e.match(tokens, pos, values);
						if (found = p >= 0) {
							pos = p;
							// This is the slot of the group's last item, which is -1 when that
							// item is a word.
							lastSlot = e.slots.get(e.slots.size() - 1);
							it.remove();
						}
					}
				}
				i = end;
				continue;
			}
			// A mandatory word sets lastSlot to -1, so extra tokens after a trailing word make the
			// line fail.
			lastSlot = elements.get(i).slots.get(0);
			i = end;
		}
		if (pos < tokens.size()) { // the last value given runs to the end of the line
			if (lastSlot < 0)
				return null;
			// For the model run <script> and the tokens run a b, <script> first gets a, then b is
			// appended here, giving a b.
			values[lastSlot] += " " + String.join(" ", tokens.subList(pos, tokens.size()));
		}
		return new CommandInstanceI(values);
	}

	ICommandExecutorI getExecutor() {
		return executor;
	}

	public String getCommandName() {
		return commandName;
	}

	public String getCommandModel() {
		return commandModel;
	}

	public String getCommandDefinition() {
		return commandDefinition;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public String getSeeCommand() {
		return seeCommand;
	}
}
