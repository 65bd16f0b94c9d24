/*
 * Runs the sample Ant build in-process with a fresh temporary output folder, then checks what its
 * tasks leave behind: a SHA-256 checksum recomputed here from the delivery's bytes, values read
 * back from a merged metadata file, and a stylesheet of user functions that is included into a
 * small stylesheet and run to compare the code text it produces.
 */
package com.drarara.xdi.designer.generation.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.drarara.xdi.designer.generation.xsl.TransformerFactoryImpl;

/**
 * The Ant tasks that need no designer service, run in Ant on samples/ant-tasks/build.xml.
 */
class AntTasksTest {

	/**
	 * Resolved against the working directory of the test JVM, so the test must run from the module
	 * folder.
	 */
	static final File SAMPLES = new File("samples/ant-tasks").getAbsoluteFile();

	@Test
	void tasksOfTheSampleBuild(@TempDir Path out) throws Exception {
		Project project = new Project();
		project.init();
		project.setBaseDir(SAMPLES);
		// A user property, which a property task in build.xml cannot override, so the files
		// checked below are written under the temporary folder.
		project.setUserProperty("out.dir", out.toString());
		ProjectHelper.configureProject(project, new File(SAMPLES, "build.xml"));
		project.executeTarget("all");

		// ChecksumCallback: the runtime's checksum of the delivery
		byte[] delivery = Files.readAllBytes(new File(SAMPLES, "A.deliv").toPath());
		// Upper-case hex of the SHA-256 of the raw file bytes, the form the property is expected
		// to hold.
		String checksum = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(delivery));
		assertEquals(checksum, project.getProperty("A.checksum"));
		assertEquals("1", project.getProperty("A.checksum.version"));

		// InjectChecksum, MultiPackageConfMerger, XpathToProperty: the checksum of A read back from the merged file
		assertEquals(checksum, project.getProperty("merged.A.checksum"));
		String processes = project.getProperty("merged.processes");
		assertEquals(2, processes.split(",").length);
		assertEquals(true, processes.contains("A") && processes.contains("B"));
		String merged = Files.readString(out.resolve("wrk2/metadata.xml"));
		// Counting by split: a text holding the marker twice splits into three pieces, so pieces
		// minus one gives 2.
		assertEquals(2, merged.split("<ex:externalize packageId=\"pck-1\"").length - 1);

		// XSLGeneratorUDFCallback: the functions of the UDF model, with their product implementation
		assertEquals("udf:strings_shout,udf:strings_twice", project.getProperty("udf.functions"));
		// Within the attribute, '''a''' is an XPath literal whose value keeps its quotes, so the
		// functions receive the text 'a' and build code around it.
		String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
				+ " xmlns:udf='http://www.torrimex.com/udf'><xsl:include href='" + out.resolve("udf.xsl").toUri() + "'/>"
				+ "<xsl:output method='text'/><xsl:template match='/'>"
				+ "<xsl:value-of select=\"udf:strings_shout(//x, '''a''')\"/>|<xsl:value-of select=\"udf:strings_twice(//y, '''b''')\"/>"
				+ "</xsl:template></xsl:stylesheet>";
		// The system id gives the stylesheet a base in the output folder; the include itself uses
		// an absolute file URI.
		Transformer tr = new TransformerFactoryImpl().newTransformer(new StreamSource(new StringReader(xsl), out.toUri().toString()));
		StringWriter result = new StringWriter();
		tr.transform(new StreamSource(new StringReader("<p><product code='ORACLE'><x/></product><y/></p>")), new StreamResult(result));
		assertEquals("concat(upper-case('a'), '!!')|concat(concat(upper-case('b'), '!'), ' ', concat(upper-case('b'), '!'))",
				result.toString());
	}
}
