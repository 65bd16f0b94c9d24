/*
 * Checks that md models are turned into XML both through an Ant build and directly through the
 * IMdToXmlGenerator service. Before each test, the test resource workspace is copied into a fresh
 * temporary folder and registered with WorkspaceServices. Only after that can the Ant target or
 * the generator resolve models in it. generate writes under workspace/out with the configuration
 * "PROD", read parses an output file and xpath returns a string value. Each test then asserts
 * attributes, links and side files of the written models.
 */
package com.drarara.xdi.designer.generation.md;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.designer.core.host.WorkspaceServices;
import com.drarara.xdi.designer.core.services.IMdToXmlGenerator;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The md models to XML, over a copy of the workspace folder src/test/resources/md-workspace: a technology
 * (demo/tech/demo.tech, levels SRV and TAB), md models, a process and a UDF library.
 */
class Md2XmlConverterTest {

	/**
	 * JUnit gives each test its own empty directory, so one test's copy and generated output never
	 * reach another test.
	 */
	@TempDir
	Path workspace;

	@BeforeEach
	void copyWorkspace() throws Exception {
		Path source = Paths.get(getClass().getResource("/md-workspace").toURI());
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk visits a directory before its entries, so every target folder is created
			// before the files copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				// Resolving the relative path as a String keeps the source's file system provider
				// out of the temp path. The source root itself relativizes to an empty path and
				// resolves to the workspace, which createDirectories accepts because it already
				// exists.
				Path target = workspace.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					// Files.copy without options fails on an existing target, which cannot happen
					// in the fresh temporary folder.
					Files.copy(p, target);
				}
			}
		}
		// Registration comes after the copy so the registered folder already holds every model,
		// process and library.
		WorkspaceServices.register(workspace.toFile());
	}

	/**
	 * The default factory is not namespace aware, which is why the XPaths match prefixed names
	 * with name()='md:ref' rather than bound prefixes.
	 */
	private static Document read(Path file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
	}

	/**
	 * Evaluates to the string value of the result, so a missing node gives an empty string instead
	 * of an exception.
	 */
	private static String xpath(Document doc, String expression) throws Exception {
		return XPathFactory.newDefaultInstance().newXPath().evaluate(expression, doc);
	}

	/**
	 * Each call writes into the same out folder; "PROD" selects the configuration whose serverConf
	 * values the assertions expect.
	 */
	private Path generate(String modelURI) throws Exception {
		Path out = workspace.resolve("out");
		E4InjectorHelper.getService(IMdToXmlGenerator.class).generateXML(out.toFile(), modelURI, "PROD");
		return out;
	}

	@Test
	void writesTheMdModelsOfAProcessInAnt() throws Exception {
		// The Ant project is built by hand: attach a logger, load the default tasks with init, set
		// the base folder, parse md.ant, then run its md target.
		Project project = new Project();
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(System.out);
		logger.setErrorPrintStream(System.err);
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		project.init();
		project.setBasedir(workspace.toString()); // the build's own folder, rather than the JVM's basedir property
		// Parses md.ant from the copied workspace into the project, so its relative paths resolve
		// against the base folder set just above.
		ProjectHelper.configureProject(project, workspace.resolve("md.ant").toFile());
		project.executeTarget("md");

		// The Ant build leaves the converted models, their configuration and properties under
		// build/wrk1.
		Path wrk1 = workspace.resolve("build/wrk1");
		Document md = read(wrk1.resolve("md/demo/md/customers.md"));
		// the parent model's server, then the model's own, which derives from it
		String server = "/md/server[@id='MD_BASE' and @host='db.example.org']/server[@id='MD_CUST']";
		assertEquals("5434", xpath(md, server + "/@port"));
		assertEquals("#MD_BASE", xpath(md, server + "/@*[name()='md:ref']"));
		assertEquals("db.prod.example.org", xpath(md, server + "/serverConf[@name='PROD']/@host"));
		assertEquals("CUSTOMERS", xpath(md, server + "/table[@id='T_CUST']/@tableName"));
		assertEquals("crm_CUSTOMER", xpath(md, server + "/table/@alias"), "the default value of the technology's XPath");
		// Joins the string values of the table's first two column elements with a space, checking
		// both their content and their order.
		assertEquals("ID NAME", xpath(md, "concat(" + server + "/table/column[1], ' ', " + server + "/table/column[2])"));
		assertEquals("../udf/strings.md#UDF_STR", xpath(md, server + "/table/metaDataLink[@name='functions']/@target"));
		// The technology's TAB level is carried into the md output with its qualifiedName XPath
		// expression unchanged.
		assertEquals("concat(../@name, '.', @tableName)",
				xpath(md, "/md/*[name()='tech:tech']/level[@code='TAB']/xPathExpression[code='qualifiedName']/@expression"));

		// The configuration file holds, per node id, the attribute values of the chosen
		// configuration, here the PROD host of MD_CUST.
		Document conf = read(wrk1.resolve("md/load.conf.xml"));
		assertEquals("db.prod.example.org",
				xpath(conf, "//*[name()='ex:node' and @id='MD_CUST']/*[name()='ex:attribute' and @xmlName='host']/value"));

		Properties props = new Properties();
		try (FileReader r = new FileReader(wrk1.resolve("load.properties").toFile())) {
			props.load(r);
		}
		assertEquals("PROD", props.getProperty("conf"));
		// new File(...).getPath() uses the platform separator, so the expected UDF model path
		// matches on any operating system.
		assertEquals(new File(workspace.toFile(), "build/wrk2/md/demo/udf/strings.md").getPath(), props.getProperty("udfModelId.UDF_STR"));
		// The UDF library referenced by the table's metaDataLink is also written beside the model
		// in wrk1.
		assertTrue(Files.exists(wrk1.resolve("md/demo/udf/strings.md")));
	}

	@Test
	void readsTheModelsOfTheMdRefChainUpToTheTechnology() throws Exception {
		Path out = generate("platform:/resource/chain/leaf.md");

		Document md = read(out.resolve("chain/leaf.md"));
		// top.md names the technology; mid.md extends its table T_ORD, leaf.md extends mid.md
		assertEquals("erp.example.org", xpath(md, "/md/server[@id='TOP']/@host"));
		assertEquals("ORDERS", xpath(md, "/md/server/table[@id='T_ORD']/@tableName"));
		// Each table's md:refId names the table it extends, giving the chain LEAF to MID to T_ORD.
		assertEquals("T_ORD", xpath(md, "/md/server/table[@id='MID']/@*[name()='md:refId']"));
		assertEquals("MID", xpath(md, "/md/server/table[@id='LEAF']/@*[name()='md:refId']"));
		assertEquals("ORDERS_2025", xpath(md, "/md/server/table[@id='LEAF']/@tableName"));
		assertEquals("ord", xpath(md, "/md/server/table[@id='LEAF']/@alias"), "inherited from mid.md");
		// leaf.conf.xml records the alias as inherited by LEAF rather than set on it.
		assertEquals("LEAF.alias", xpath(read(out.resolve("leaf.conf.xml")), "//*[name()='ex:inheritedAttribute']/@attributeId"));
	}

	@Test
	void reordersASourceWhoseXmlIsInvalid() throws Exception {
		// shop.md holds the server's attribute after its child node, depot.md its configuration, against the schema's order
		Path out = generate("platform:/resource/invalid/shop.md");

		Document md = read(out.resolve("invalid/shop.md"));
		assertEquals("shop.example.org", xpath(md, "/md/server[@id='SHOP']/@host"));
		assertEquals("ITEMS", xpath(md, "/md/server[@id='SHOP']/table[@id='T_ITEM']/@tableName"));

		// The second model is generated into the same out folder and read from its own subpath.
		md = read(generate("platform:/resource/invalid/depot.md").resolve("invalid/depot.md"));
		assertEquals("depot.example.org", xpath(md, "/md/server[@id='DEPOT']/@host"));
		assertEquals("BINS", xpath(md, "/md/server[@id='DEPOT']/table[@id='T_BIN']/@tableName"));
		assertEquals("depot.prod.example.org", xpath(md, "/md/server[@id='DEPOT']/serverConf[@name='PROD']/@host"));
		// No tableConf element may remain in the reordered depot model.
		assertEquals("0", xpath(md, "count(//tableConf)"));
	}

	@Test
	void writesTheModelOfEachRefsElementAfterAReferenceToItself() throws Exception {
		// user.md's first refs names user.md itself, its second other.md
		Path out = generate("platform:/resource/refs/user.md");

		// Only the existence of the second referenced model is checked, not its content.
		assertTrue(Files.exists(out.resolve("refs/other.md")));
	}
}
