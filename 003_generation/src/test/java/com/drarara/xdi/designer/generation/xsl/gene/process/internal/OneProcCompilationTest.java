/*
 * Runs OneProcCompilation on small hand-written processes and checks the compiled result. compile
 * writes the process as T.oneProc.proc under build/tmp/wrk1 of a temporary runtime folder and
 * compiles it with "rhino" into build/tmp/wrk3. It then parses __finalProc.proc from there. action
 * and link build the XML fragments of each process, and the tests assert which actionCode elements
 * survive, where their links point and what resultCode each holds.
 */
package com.drarara.xdi.designer.generation.xsl.gene.process.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The branches of the process compiler: the link generation types, a disabled action, a generation condition that
 * drops an action.
 */
class OneProcCompilationTest {

	@TempDir
	Path runtime;

	/**
	 * Attributes are written in single quotes without escaping, so ids and attribute fragments
	 * passed in must not contain quotes or unescaped markup.
	 */
	Document compile(String actions) throws Exception {
		Path proc = runtime.resolve("build/tmp/wrk1/p/T.oneProc.proc");
		Files.createDirectories(proc.getParent());
		Files.writeString(proc, "<proc:process xmlns:proc='http://www.example.org/proc' id='T' name='T'>"
				+ "<altId origin='compilation' value='T-compiled'/>" + actions + "</proc:process>");
		File out = runtime.resolve("build/tmp/wrk3").toFile();
		// The runtime root is passed to the constructor; the output folder and process path go to
		// generateXSL.
		new OneProcCompilation(runtime.toString()).generateXSL(out, proc.toString(), "rhino", null);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(out, "__finalProc.proc"));
	}

	static String xpath(Document doc, String expression) throws Exception {
		XPath xp = XPathFactory.newDefaultInstance().newXPath();
		return xp.evaluate(expression, doc);
	}

	static String action(String id, String attributes, String links) {
		// The code of each action is its id in lower case, so action D is expected to yield the
		// resultCode "d".
		return "<actionCode id='" + id + "' name='" + id + "' " + attributes + "><code>" + id.toLowerCase() + "</code>"
				+ links + "</actionCode>";
	}

	static String link(String id, String target, String type) {
		return "<link id='" + id + "' targetId='" + target + "' generationType='" + type + "'/>";
	}

	@Test
	void generatedSourceKeepsOkAndOkKoBranchesDropsKoBranchAndDisabledAction() throws Exception {
		// A links to B on OK and to C on KO, B to D on OK_KO, and E is disabled, so only A, B and
		// D are expected to remain.
		Document proc = compile(action("A", "isBeginAction='true'", link("l1", "B", "OK") + link("l2", "C", "KO"))
				+ action("B", "", link("l3", "D", "OK_KO"))
				+ action("C", "", "")
				+ action("D", "", "")
				+ action("E", "enable='false'", ""));
		assertEquals("3", xpath(proc, "count(//actionCode)"));
		assertEquals("0", xpath(proc, "count(//actionCode[@name='C' or @name='E'])"));
		// Ids are compared through the names rather than as literals, so the test holds whatever
		// ids the compiled actions carry.
		assertEquals(xpath(proc, "//actionCode[@name='B']/@id"), xpath(proc, "//actionCode[@name='A']/link/@targetId"));
		assertEquals(xpath(proc, "//actionCode[@name='D']/@id"), xpath(proc, "//actionCode[@name='B']/link/@targetId"));
		assertEquals("d", xpath(proc, "//actionCode[@name='D']/resultCode"));
	}

	@Test
	void aFalseConditionDropsTheActionAndTakesItsKoBranch() throws Exception {
		// X's condition 1 = 2 is false, so X is dropped and S's link is expected to lead to Y, X's
		// KO target, while Z, reached only by OK, disappears.
		Document proc = compile(action("S", "isBeginAction='true'", link("l1", "X", "OK"))
				+ action("X", "generationCondition='%x{1 = 2}x%'", link("l2", "Y", "KO") + link("l3", "Z", "OK"))
				+ action("Y", "", "")
				+ action("Z", "", ""));
		assertEquals("2", xpath(proc, "count(//actionCode)"));
		assertEquals("0", xpath(proc, "count(//actionCode[@name='X' or @name='Z'])"));
		assertEquals(xpath(proc, "//actionCode[@name='Y']/@id"), xpath(proc, "//actionCode[@name='S']/link/@targetId"));
	}

	@Test
	void aGeneratedCodeKeepsItsLessThanAndAmpersands() throws Exception {
		// The source escapes the less-than and ampersands; the result must hold them as plain
		// characters, with %x{1+1}x% evaluated to 2.
		Document proc = compile("<actionCode id='A' name='A' isBeginAction='true'>"
				+ "<code>select 1 where a &lt; %x{1+1}x% &amp;&amp; b</code></actionCode>");
		assertEquals("select 1 where a < 2 && b", xpath(proc, "//actionCode[@name='A']/resultCode"));
	}

	@Test
	void theTypeOfAParameterVariableIsReadAfterItsOrder() throws Exception {
		// The escaped metaInf holds an xslVariableName element naming v with order and type
		// attributes; the value 1+1 bound to $v is expected to evaluate to 2.
		Document proc = compile("<actionCode id='A' name='A' isBeginAction='true'>"
				+ "<parameter id='p1' name='P' type='STRING' value='1+1'"
				+ " metaInf=\"&lt;xslVariableName order='1' type='xpath'&gt;v&lt;/xslVariableName&gt;\"/>"
				+ "<code>n=%x{$v}x%</code></actionCode>");
		assertEquals("n=2", xpath(proc, "//actionCode[@name='A']/resultCode"));
	}

	@Test
	void aLinkPathWithoutBindTakesItsLastLinkBesideABoundPath() throws Exception {
		// S reaches D by b1, bound, and by l1 then l2; the paths are walked in hash order, hence several compilations
		for (int i = 0; i < 20; i++) {
			Document proc = compile(action("S", "isBeginAction='true'", "<bindLink id='b1' targetId='D'/>"
					+ "<link id='l1' generationType='OK'><link id='l2' targetId='D' generationType='OK' mandatory='0'/></link>")
					+ action("D", "", ""));
			// Each run must leave exactly one child of S with mandatory='0', whichever path was
			// walked first.
			assertEquals("1", xpath(proc, "count(//actionCode[@name='S']/*[@mandatory='0'])"));
		}
	}
}
