/*
 * Exercises two command parsers. CommandLineParser is filled through register with classes
 * annotated by CommandLine; it builds a command object and sets its fields from the words of a
 * line. CommandLineParserI matches lines against CommandI usage patterns and passes values by
 * position to an ICommandExecutorI. The tests cover field filling, quoted values, repeated var
 * clauses and refusal of incomplete or unknown input. They also cover the help derived from the
 * registered annotations.
 */
package com.zenriza.engine.common.command.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.zenriza.engine.command.impl.EncryptCommand;
import com.zenriza.engine.command.impl.Messages;
import com.zenriza.engine.command.impl.PurgeLogCronDefineCommand;
import com.zenriza.engine.command.impl.ScheduleDeliveryCommand;

class CommandLineParserTest {

	/**
	 * A new parser with the same three command classes on each call, so no test shares
	 * registration state with another.
	 */
	private static CommandLineParser parser() {
		CommandLineParser parser = new CommandLineParser();
		for (Class<?> c : List.of(ScheduleDeliveryCommand.class, PurgeLogCronDefineCommand.class, EncryptCommand.class))
			parser.register(c.getAnnotation(CommandLine.class), c);
		return parser;
	}

	@Test
	void registeredCommandLineIsReadIntoTheFields() throws Exception {
		// A sample line kept in the Messages bundle must itself parse into these field values.
		ScheduleDeliveryCommand sample = (ScheduleDeliveryCommand) parser().parse(Messages.getString("ScheduleDeliveryCommand.5"));
		assertEquals("myDelivery", sample.delivery);
		assertEquals("0 0 0 * ? *", sample.cron);
		assertEquals("DEV", sample.configuration);

		ScheduleDeliveryCommand c = (ScheduleDeliveryCommand) parser().parse(
				"schedule delivery d1 var a 1 with command scheduleName \"my schedule\" with name job1 var b 2 on host h1 cron \"0 * * * * ?\"");
		assertEquals("my schedule", c.scheduleName);
		assertEquals("job1", c.jobName);
		assertEquals("h1", c.hostName);
		assertTrue(c.withCommand);
		assertEquals(List.of(Map.of("name", "a", "value", "1"), Map.of("name", "b", "value", "2")), c.vars);

		PurgeLogCronDefineCommand p = (PurgeLogCronDefineCommand) parser().parse("purge keep 3 day status done,error");
		assertEquals(Map.of("size", "3", "unit", "day"), p.keep);
		assertEquals("done,error", p.statuses);
		assertEquals("a b", ((EncryptCommand) parser().parse("encrypt \"a b\"")).value);
		// A line that matches no registered command gives null rather than an error.
		assertNull(parser().parse("stop runtime"));
	}

	@Test
	void incompleteOrUnknownCommandLinesAreRefused() {
		CommandLineParser parser = parser();
		// A missing clause and a clause without its value are both refused with a message naming
		// cron.
		assertTrue(assertThrows(CommandParserExceptionI.class, () -> parser.parse("schedule delivery d1")).getMessage().contains("cron"));
		assertTrue(assertThrows(CommandParserExceptionI.class, () -> parser.parse("schedule delivery d1 cron")).getMessage().contains("cron"));
		// A word left over after a complete command is refused and named in the message.
		assertTrue(assertThrows(CommandParserExceptionI.class, () -> parser.parse("encrypt abc now")).getMessage().contains("now"));
		// A CommandLineParserI with no commands refuses any line.
		assertThrows(CommandParserExceptionI.class, () -> new CommandLineParserI().executeCommandLine("get nothing"));
		// An unclosed bracket in a usage pattern is refused when the CommandI is built.
		assertThrows(CommandParserExceptionI.class, () -> new CommandI("x", "x [y <z>", "", i -> {
		}));
	}

	@Test
	void modelCommandsGivePositionalValues() throws Exception {
		List<String> seen = new ArrayList<>();
		CommandLineParserI commands = new CommandLineParserI();
		// Records nine positional values per call, one more than the purge usage has slots, so the
		// last shows what lies past them.
		ICommandExecutorI record = i -> {
			for (int k = 0; k < 9; k++)
				seen.add(i.getParameterValue(k));
		};
		commands.AddCommand(new CommandI("schedule purge", "schedule purge keep <number> <minute|hour|day|session>  cron <cronExpression> [sessionname <name,name2,...>] "
				+ "[status <done,error,killed,dead>] [on host <hostname>] [port <hostport>] [currentRuntime]", "", record));
		commands.AddCommand(new CommandI("help", "help [on <commandName>]", "", record));
		commands.AddCommand(new CommandI("stop runtime [wait sessions] ", "stop runtime [wait sessions] ", "", record));

		commands.executeCommandLine("schedule purge keep 3 day cron \"0 0 * * * ?\" currentRuntime port 80 sessionname s1,s2");
		// Positions follow the usage, not the line: number 3, unit day, cron, sessionname s1,s2,
		// status null, host null, port 80, the currentRuntime keyword itself, then null.
		assertEquals(Arrays.asList("3", "day", "0 0 * * * ?", "s1,s2", null, null, "80", "currentRuntime", null), seen);
		seen.clear();
		commands.executeCommandLine("help on execute delivery");
		commands.executeCommandLine("stop runtime wait sessions");
		// help gives the rest of the line as one value; after clear, index 9 is the first value of
		// the second command, the optional "wait sessions" group.
		assertEquals(List.of("execute delivery", "wait sessions"), Arrays.asList(seen.get(0), seen.get(9)));
		// The required cron clause is missing, so the line is refused.
		assertThrows(CommandParserExceptionI.class, () -> commands.executeCommandLine("schedule purge keep 3 day"));
	}

	@Test
	void helpOfRegisteredCommands() {
		Map<String, CommandLineParser.Help> all = parser().getHelp(null);
		// Names come back sorted, not in registration order, which was schedule delivery, purge,
		// encrypt.
		assertEquals(List.of("encrypt", "purge", "schedule delivery"), new ArrayList<>(all.keySet()));
		CommandLineParser.Help help = parser().getHelp("encrypt").get("encrypt");
		// Usage and description are those of EncryptCommand's registered CommandLine annotation.
		assertEquals("encrypt <value> [cipheringKey <keyName>]", help.getUsage());
		assertEquals("Encrypt a value", help.getDescription());
		// A lookup needs the whole command name, so "schedule" alone finds nothing.
		assertTrue(parser().getHelp("schedule").isEmpty());
	}
}
