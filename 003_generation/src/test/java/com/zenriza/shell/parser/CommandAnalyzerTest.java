/*
 * Tests CommandAnalyzer.prepare, which fills the annotated fields of a command object from a
 * command line. Sample declares positional parameters, switches (commutators) of String, enum,
 * boolean and Boolean types, and one switch with a default. The tests check the filled fields,
 * then check that a wrong switch name, a bad value, a missing value or an extra positional word
 * throws.
 */
package com.zenriza.shell.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandAnalyzerTest {

	enum Mode {
		generation, substitution
	}

	@ShellCommand
	static class Sample {
		@ShellCommandParameter(position = 0)
		String type;
		@ShellCommandParameter(position = 1)
		String source;
		@ShellCommandParameter(commutator = "package")
		String packagePath;
		@ShellCommandParameter(commutator = "buildmode")
		Mode mode;
		@ShellCommandParameter(commutator = "verbose")
		boolean verbose;
		@ShellCommandParameter(commutator = "sources")
		Boolean sources;
		/**
		 * Without -modules on the line, the field receives this default text unchanged.
		 */
		@ShellCommandParameter(commutator = "modules", defaultValue = "||runtimeFolder||")
		String modules;
		@ShellCommandParameter(commutator = "conf")
		String conf;
	}

	private static Sample prepare(String line) throws Exception {
		Sample s = new Sample();
		new CommandAnalyzer().prepare(s, line);
		return s;
	}

	@Test
	void fillsSwitchesPositionsAndDefaults() throws Exception {
		// "package" fills position 0, and the quoted path fills position 1 with its space kept.
		// buildmode matches the enum constant by name, -verbose alone sets true, and "-sources
		// false" gives Boolean.FALSE.
		Sample s = prepare("package \"/a b/P.pck\" -buildmode substitution -package x.pck -verbose -sources false");
		assertEquals("package", s.type);
		assertEquals("/a b/P.pck", s.source);
		assertEquals("x.pck", s.packagePath);
		assertEquals(Mode.substitution, s.mode);
		assertTrue(s.verbose);
		assertEquals(Boolean.FALSE, s.sources);
		assertEquals("||runtimeFolder||", s.modules);
		// conf is neither given nor defaulted, so it stays null.
		assertNull(s.conf);

		// A Boolean switch at the end of the line with no value becomes TRUE.
		assertEquals("/m", prepare("-modules /m -sources").modules);
		assertEquals(Boolean.TRUE, prepare("-modules /m -sources").sources);
	}

	@Test
	void refusesWhatDoesNotFit() {
		// The misspelled switch name is carried into the error message.
		Exception e = assertThrows(Exception.class, () -> prepare("-packge x.pck"));
		assertTrue(e.getMessage().contains("-packge"), e.getMessage());
		// Each line fails on one point: an enum value with no such constant, a non-boolean value,
		// a switch whose value is another switch, a value missing at the end, and a third
		// positional word.
		assertThrows(Exception.class, () -> prepare("-buildmode substitute"));
		assertThrows(Exception.class, () -> prepare("-verbose maybe"));
		assertThrows(Exception.class, () -> prepare("-package -buildmode generation"));
		assertThrows(Exception.class, () -> prepare("-conf"));
		assertThrows(Exception.class, () -> prepare("a b c"));
	}
}
