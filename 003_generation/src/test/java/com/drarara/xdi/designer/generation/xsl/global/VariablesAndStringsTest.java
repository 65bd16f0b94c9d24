/*
 * Exercises the static helpers of the global package: the named and default maps, metadata link
 * path stacks and variables in Variables, together with Strings.escape, Functions.includeFile and
 * GraphUtil's ordering. Their state is static and shared by every test in the JVM, so the tests
 * reset it before they rely on it.
 */
package com.drarara.xdi.designer.generation.xsl.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.drarara.xdi.designer.generation.xsl.TransformerFactoryImpl;

import net.sf.saxon.value.StringValue;

class VariablesAndStringsTest {

	@Test
	void variablesKeepTheirScopesApart() throws Exception {
		// Clears maps left over from other tests, since the state is static.
		Variables.resetAllMap();
		Variables.addMap("k", "default");
		Variables.putMapValue("m1", "k", "one");
		Variables.putMapValue("m2", "k", "two");
		// Resetting m1 leaves m2 and the default map untouched.
		Variables.resetMap("m1");
		assertNull(Variables.getMapValue("m1", "k"));
		assertEquals("two", Variables.getMapValue("m2", "k"));
		// The two-argument getMapValue reads the default map that addMap filled.
		assertEquals("default", Variables.getMapValue("k"));

		// a metadata link path is a stack: the latest value holds until it is removed
		String first = Variables.addMetaDataLinkPath("link", "a");
		// Each add returns a handle used later to remove exactly that entry.
		String second = Variables.addMetaDataLinkPath("link", "b");
		assertEquals("b", Variables.getMetaDataLinkPath("link"));
		Variables.removeMetaDataLinkPath("link", second);
		assertEquals("a", Variables.getMetaDataLinkPath("link"));
		Variables.removeMetaDataLinkPath("link", first);
		assertNull(Variables.getMetaDataLinkPath("link"));

		// compiling a stylesheet starts a new generation: the default map and the variables go, named maps stay
		Variables.addVariable("v", StringValue.makeStringValue("x"));
		Variables.addMetaDataLinkPath("link", "c");
		// Compiling any stylesheet is enough to trigger the reset. The map m2 still holds "two"
		// afterwards.
		new TransformerFactoryImpl().newTemplates(new StreamSource(getClass().getResource("/xsl/xpath-cache.xsl").toString()));
		assertNull(Variables.getVariable("v"));
		assertNull(Variables.getMetaDataLinkPath("link"));
		assertNull(Variables.getMapValue("k"));
		assertEquals("two", Variables.getMapValue("m2", "k"));
	}

	@Test
	void escapingRefusesAnUnknownFormat() {
		UnsupportedEscapingFormatException ex = assertThrows(UnsupportedEscapingFormatException.class, () -> Strings.escape("x", "yaml"));
		// The format name is upper-cased in the message, so "yaml" is reported as YAML.
		assertEquals("Unsupported escaping format: YAML", ex.getMessage());
	}

	@Test
	void includeFileReadsAFileOfSeveralBlocks(@TempDir Path dir) throws Exception {
		// 20000 characters, more than a single block, so includeFile must keep reading until the
		// end of the file.
		String text = "x".repeat(20000);
		Files.writeString(dir.resolve("big.txt"), text, Charset.forName(System.getProperty("file.encoding")));
		// The second argument is the folder's URI, against which the relative name big.txt is
		// resolved.
		assertEquals(text, Functions.includeFile("big.txt", dir.toUri().toString()));
	}

	@Test
	void graphOrderFollowsRelationsAddedAfterAComputation() {
		// The graph is static, so it is cleared both before and after the test.
		GraphUtil.resetGraph();
		GraphUtil.addRelation("A", "B");
		// After A→B, B's order is 1. Adding B→C then gives C order 2, so a computed order does not
		// hide relations added later.
		assertEquals(1, GraphUtil.getOrder("B"));
		GraphUtil.addRelation("B", "C");
		assertEquals(2, GraphUtil.getOrder("C"));
		GraphUtil.resetGraph();
	}
}
