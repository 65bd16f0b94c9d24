/*
 * Runs the targets of tasks.xml in-process against a temporary runtime folder seeded with four
 * sample files under build/tmp/wrk1, then inspects the results: logged messages and properties of
 * the multi-package setup, the configured metadata and merged model in wrk2, and the final process
 * the compiler writes to wrk3. Each test builds its own project through project(), which copies
 * fresh sample files first, so a test may edit them before running targets; compile needs conf to
 * have run on the same project.
 */
package com.drarara.xdi.designer.generation.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.util.FileUtils;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import com.drarara.xdi.designer.generation.model.xdg.DocumentRoot;
import com.drarara.xdi.designer.generation.model.xdg.Model;
import com.drarara.xdi.designer.generation.model.xdg.XdgPackage;
import com.drarara.xdi.designer.generation.model.xdg.internal.CustomXdgResourceFactory;
import com.drarara.xdi.engine.common.DeliveryChecksumCertifier;
import com.zenriza.a.PasswordManagerI;

/**
 * The process compiler and the metadata configuration through their Ant tasks (samples/process-compiler/tasks.xml, run with a
 * runtime-like folder holding a copy of samples/process-compiler/wrk1 as base directory).
 */
class ProcessCompilerTasksTest {

	/**
	 * Resolved against the working directory of the test JVM, the module folder.
	 */
	static final File SAMPLES = new File("samples/process-compiler").getAbsoluteFile();

	/**
	 * A new folder for each test method, so edits to the copied samples never reach another test.
	 */
	@TempDir
	Path runtime;

	/**
	 * Filled by the build listener with every logged message, in order, for the checks of the
	 * multi target.
	 */
	final List<String> messages = new ArrayList<String>();

	Project project() throws Exception {
		Path wrk1 = runtime.resolve("build/tmp/wrk1");
		// Only these four files are copied, each to the same relative path under wrk1, with parent
		// folders created first.
		for (String f : new String[] { "p/P.oneProc.proc", "md/Tables.md", "md/Tables.conf.xml", "md/Load.xdg.md" }) {
			Files.createDirectories(wrk1.resolve(f).getParent());
			FileUtils.getFileUtils().copyFile(new File(SAMPLES, "wrk1/" + f), wrk1.resolve(f).toFile());
		}
		Project project = new Project();
		project.init();
		project.setBaseDir(runtime.toFile());
		// User properties, so definitions in tasks.xml cannot replace them.
		project.setUserProperty("conf", "DEV");
		project.setUserProperty("conf.file", new File(SAMPLES, "DEV.conf").getPath());
		project.setUserProperty("default.scripting", "rhino");
		// Only logged messages are kept; the other events are ignored.
		project.addBuildListener(new BuildListener() {
			public void messageLogged(BuildEvent event) {
				messages.add(event.getMessage());
			}

			public void buildStarted(BuildEvent event) {
			}

			public void buildFinished(BuildEvent event) {
			}

			public void targetStarted(BuildEvent event) {
			}

			public void targetFinished(BuildEvent event) {
			}

			public void taskStarted(BuildEvent event) {
			}

			public void taskFinished(BuildEvent event) {
			}
		});
		ProjectHelper.configureProject(project, new File(SAMPLES, "tasks.xml"));
		// Configuring from tasks.xml can set the base directory from its project element, so it is
		// set back to the runtime folder afterwards.
		project.setBaseDir(runtime.toFile());
		return project;
	}

	static String xpath(Document doc, String expression) throws Exception {
		// Returns the string value, which is empty when the expression selects nothing.
		XPath xp = XPathFactory.newDefaultInstance().newXPath();
		return xp.evaluate(expression, doc);
	}

	static Document parse(Path file) throws Exception {
		// The factory is not namespace aware by default, so paths use plain names and namespaced
		// elements are matched by local-name().
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		return f.newDocumentBuilder().parse(file.toFile());
	}

	@Test
	void multiPackageInitSetsTheProcessPropertiesOfEachProcess() throws Exception {
		Project project = project();
		project.executeTarget("multi");
		String w1 = runtime.resolve("build/tmp/wrk1").toString();
		// Each line must equal a whole logged message, spaces included; the properties read
		// afterwards hold the values of Q.
		assertTrue(messages.contains("process=" + w1 + "/p/P.oneProc.proc in.dir=/project/p proc.oneProc.name=P.oneProc.proc proc.compilate.name=P.cp.proc"), messages.toString());
		assertTrue(messages.contains("  in.cacheURI=platform:/resource/project/p/P.proc default.conf.file.name=P.conf absolute.dir=" + w1 + "/p"), messages.toString());
		assertEquals("Q", project.getProperty("in.name"));
		assertEquals("Q.deliv", project.getProperty("deliv.name"));
		assertEquals("Q.properties", project.getProperty("properties.file.name"));
		assertEquals("Q.proc", project.getProperty("original.name"));
		assertEquals("true", project.getProperty("externalize"));
	}

	@Test
	void mdConfigurationWritesTheConfiguredModelsAndTheXdgModel() throws Exception {
		Project project = project();
		project.executeTarget("conf");
		Path wrk2 = runtime.resolve("build/tmp/wrk2/md");

		Document tables = parse(wrk2.resolve("Tables.md"));
		// the values of the configuration DEV: its Conf element, then the conf file
		assertEquals("jdbc:hsqldb:mem:dev", xpath(tables, "/md/server/@url"));
		assertEquals("dev_user", xpath(tables, "/md/server/@user"));
		// a generated value
		assertEquals("table CUSTOMER of DWH", xpath(tables, "/md/server/table/@comment"));
		Document conf = parse(wrk2.resolve("Tables.conf.xml"));
		assertEquals("sa", xpath(conf, "//*[local-name()='attribute'][@xmlName='user']/value"));

		// The callback publishes the path of the merged model in this property, which must point
		// into wrk2/md.
		String xdg = project.getProperty(MdConfigurationCallback.XDG_MERGED_MD_PATH);
		assertEquals(wrk2.resolve("xdgModel.xdg").toString(), xdg);
		ResourceSet rs = new ResourceSetImpl();
		// Registers the project's factory for the xdg extension and touches XdgPackage so the
		// package is initialized before loading.
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xdg", new CustomXdgResourceFactory());
		XdgPackage.eINSTANCE.eClass();
		Resource r = rs.createResource(URI.createFileURI(xdg));
		((ResourceImpl) r).setIntrinsicIDToEObjectMap(new HashMap<>());
		r.load(Map.of());
		Model m = ((DocumentRoot) r.getContents().get(0)).getModel();
		assertEquals("CUSTOMER", m.getDataStore().get(0).getName());
		// assertEquals on EMF objects compares identity, so lineage and links must resolve to the
		// very objects held in the model, not copies.
		assertEquals(m.getDataStore().get(0).getField().get(0), m.getFieldLineage().get(0).getTarget());
		assertEquals(m.getSourceSet().get(0).getField().get(0), m.getFieldLineage().get(0).getSource());
		assertEquals("t1", m.getStore().get(0).getModelId());
		assertEquals(m.getStore().get(0), m.getDataStorePhysicalStorage().get(0).getTarget());
		assertEquals("Customer name", m.getMetaDataHint().get(0).getValue());
		assertEquals(m.getMetaDataHint().get(0), m.getModelObjectMetadataHint().get(0).getTarget());
	}

	@Test
	void oneProcCompilatorWritesTheEvaluationAndTheFinalProcess() throws Exception {
		Project project = project();
		project.executeTarget("conf");
		// compile reads what conf wrote, so conf runs first on the same project.
		project.executeTarget("compile");
		Path wrk3 = runtime.resolve("build/tmp/wrk3");
		// initAction_A is the name of the parse template of action A in the evaluation stylesheet.
		assertTrue(Files.readString(wrk3.resolve("__evaluation.xsl")).contains("name=\"initAction_A\""));
		assertEquals("P-compiled", project.getProperty("compileOneProcJava.processId"));

		Document proc = parse(wrk3.resolve("__finalProc.proc"));
		// B repeated over EU, US, ASIA, US left out by its generation condition
		assertEquals("Extract,Load - EU,Load - ASIA", xpath(proc, "concat(//actionCode[1]/@name, ',', //actionCode[2]/@name, ',', //actionCode[3]/@name)"));
		// One Extract plus the two kept iterations gives 3.
		assertEquals("3", xpath(proc, "count(//actionCode)"));
		assertEquals("select * from CUSTOMER where 1=1", xpath(proc, "//actionCode[@name='Extract']/resultCode"));
		assertEquals("load ASIA into CUSTOMER", xpath(proc, "//actionCode[@name='Load - ASIA']/resultCode"));
		assertEquals("STG_CUSTOMER", xpath(proc, "//actionCode[@name='Extract']/parameter[@name='TARGET']/@value"));
		assertEquals("EU", xpath(proc, "//actionCode[@name='Load - EU']/parameter[@name='REGION']/@value"));
		// the OK link, then the sequence of the iterations
		assertEquals(xpath(proc, "//actionCode[@name='Load - EU']/@id"), xpath(proc, "//actionCode[@name='Extract']/link/@targetId"));
		assertEquals(xpath(proc, "//actionCode[@name='Load - ASIA']/@id"), xpath(proc, "//actionCode[@name='Load - EU']/link/@targetId"));
		assertEquals("true", xpath(proc, "//actionCode[@name='Extract']/@isBeginAction"));
		// the metadata link of the process and the connection of its target
		assertEquals("../md/Tables.md#t1", xpath(proc, "/*/metaDataLink[@name='customer']/@target"));
		assertEquals("jdbc:hsqldb:mem:dev", xpath(proc, "/*/connection[@name='DWH']/parameter[@name='url']/@value"));
		// the checksum of the source passed; the written one certifies the generated code
		String checksum = xpath(proc, "//actionCode[@name='Extract']/parameter[@name='CERTIFICATION_CHECKSUM']/@value");
		assertTrue(DeliveryChecksumCertifier.getChecksumHelper(PasswordManagerI.b)
				.validateCertifiedCheckSum(checksum, "select * from CUSTOMER where 1=1"));
	}

	@Test
	void aCertificationChecksumOfAnotherCodeIsRefused() throws Exception {
		Project project = project();
		Path proc = runtime.resolve("build/tmp/wrk1/p/P.oneProc.proc");
		// A checksum generated for other code, select 1, is swapped in as the step's value; the
		// regex keeps the attribute prefix in group 1 and replaces only the value up to its
		// closing quote.
		String other = DeliveryChecksumCertifier.getChecksumHelper(PasswordManagerI.b).generateCertifiedCheckSum("select 1", true);
		String s = Files.readString(proc).replaceAll("(name=\"CERTIFICATION_CHECKSUM\" type=\"STRING\" value=\")[^\"]*", "$1" + other);
		Files.writeString(proc, s);
		// conf succeeds; the mismatch only surfaces when compile checks the step.
		project.executeTarget("conf");
		BuildException ex = assertThrows(BuildException.class, () -> project.executeTarget("compile"));
		assertTrue(ex.getMessage().contains("/P/Extract: the certification checksum of the step cannot be checked."), ex.getMessage());
		// The mismatch message sits two causes below the build exception.
		assertTrue(ex.getCause().getCause().getMessage().contains("does not match its certification checksum"));
	}

	@Test
	void aConfigurationWithNestedValuesIsApplied() throws Exception {
		Project project = project();
		Path md = runtime.resolve("build/tmp/wrk1/md/Tables.md");
		// The DEV configuration of the server gets a nested alias element instead of being empty.
		Files.writeString(md, Files.readString(md).replace("<serverConf name=\"DEV\" url=\"jdbc:hsqldb:mem:dev\"/>",
				"<serverConf name=\"DEV\" url=\"jdbc:hsqldb:mem:dev\">\n      <alias>A1</alias>\n    </serverConf>"));
		// Runs the target in another thread and fails after 60 seconds rather than let a hang
		// stall the suite.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> project.executeTarget("conf"));
		Document tables = parse(runtime.resolve("build/tmp/wrk2/md/Tables.md"));
		// The nested value is copied onto the configured server.
		assertEquals("A1", xpath(tables, "/md/server/alias"));
	}
}
