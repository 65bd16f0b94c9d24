/*
 * Each test copies src/test/resources/map-workspace into a fresh temp folder and registers it as
 * the workspace. It builds demo/map/orders.map through IMappingBuilderDelegate and reads the
 * generated orders.map.md (the flow) and orders.map.proc (the process) with DOM and XPath. Some
 * tests edit the mapping's text before building. System properties switch on the legacy builder or
 * lineage harvesting and are cleared after each test, so they do not carry over to the next one.
 * The harvesting test also aggregates the generated xDG XML with XDGAggregator and follows a
 * lineage from source field to target field.
 */
package com.drarara.xdi.designer.generation.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.designer.core.host.MappingBuilds;
import com.drarara.xdi.designer.core.host.WorkspaceServices;
import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.IMappingBuilderDelegate;
import com.drarara.xdi.designer.core.services.IMdToXmlGenerator;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.generation.xsl.gene.process.internal.configuration.XDGAggregator;
import com.torrimex.md.Attribute;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * A mapping built as the designer builds it, over a copy of the workspace folder src/test/resources/map-workspace:
 * demo/map/orders.map loads FACT_ORDERS (dwh.md, key PK_FACT_ORDERS) from ORDERS joined with CUSTOMERS (sales.md, another
 * server), with a filter, through the templates of demo/tpl.
 */
class MapBuilderTest {

	/**
	 * An instance field, so each test gets its own copy and edits made in one test are not seen by
	 * the others.
	 */
	@TempDir
	Path workspace;

	@BeforeEach
	void copyWorkspace() throws Exception {
		// Turning the resource URI into a Path works only while the test resources are plain files
		// on disk.
		Path source = Paths.get(getClass().getResource("/map-workspace").toURI());
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = workspace.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					// No REPLACE_EXISTING is needed, since the target folder is new for each test.
					Files.copy(p, target);
				}
			}
		}
		// Registered again for each test, so workspace paths such as /demo/map/orders.map resolve
		// in this test's copy.
		WorkspaceServices.register(workspace.toFile());
	}

	@AfterEach
	void clearModes() {
		// The build reads these properties, so they are cleared after every test whether or not
		// the test set them.
		System.clearProperty("com.drarara.xdi.designer.generation.mapping.build.legacymode");
		System.clearProperty("com.drarara.xdi.xdg.harvesting.enabled");
	}

	private static Document read(Path file) throws Exception {
		// The default factory is not namespace-aware, so the XPath expressions below use plain
		// element names.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
	}

	private static String xpath(Document doc, String expression) throws Exception {
		// Returns the XPath string value; a count of two comes back as "2", which is why counts
		// are compared as strings.
		return XPathFactory.newDefaultInstance().newXPath().evaluate(expression, doc);
	}

	private void build() throws Exception {
		E4InjectorHelper.getService(IMappingBuilderDelegate.class).buildMapping(MappingBuilds.load("/demo/map/orders.map"));
	}

	/**
	 * Asserting that the text is present first means an edit that matches nothing fails the test,
	 * instead of quietly building the unchanged mapping.
	 */
	private void edit(String path, String from, String to) throws Exception {
		Path file = workspace.resolve(path);
		String text = Files.readString(file);
		assertTrue(text.contains(from), from);
		Files.writeString(file, text.replace(from, to));
	}

	private static String step(String name) {
		// Matches a top-level flow step node by its name attribute, for example L1_FACT.
		return "/*/node[@defType='com.torrimex.flow.step' and @name='" + name + "']";
	}

	@Test
	void buildsTheFlowAndTheProcessOfAMapping() throws Exception {
		build();

		Document md = read(workspace.resolve("demo/map/orders.map.md"));
		assertEquals("MAP_ORDERS-flow", xpath(md, "/*/@id"));
		// The load, integration and reject steps are each marked with their step type.
		assertEquals("load", xpath(md, step("L1_FACT") + "/attribute[@defType='com.torrimex.flow.step.type']/@value"));
		assertEquals("integration", xpath(md, step("I1_FACT") + "/attribute[@defType='com.torrimex.flow.step.type']/@value"));
		assertEquals("reject", xpath(md, step("R1_FACT") + "/attribute[@defType='com.torrimex.flow.step.type']/@value"));
		// the integration reads the loaded fields, the load reads the sources
		assertEquals("L1_FACT", xpath(md, step("I1_FACT") + "/node[@defType='com.torrimex.flow.source']/@name"));
		// The load step has two sources, for ORDERS and CUSTOMERS.
		assertEquals("2", xpath(md, "count(" + step("L1_FACT") + "/node[@defType='com.torrimex.flow.source'])"));

		Document proc = read(workspace.resolve("demo/map/orders.map.proc"));
		assertEquals("MAP_ORDERS-proc", xpath(proc, "/*/@id"));
		// The template reference is relative from demo/map to demo/tpl and names the template's
		// execute process and its file id.
		assertEquals("../tpl/load.proc#TPL_LOAD_EXECUTE?fileId=TPL_LOAD?", xpath(proc, "/*/actionProcessRef[@name='L1-FACT-Load']/@targetName"));
		// The load links to the integration sub-process by its id.
		assertEquals("MAP_ORDERS-proc_I1?fileId=MAP_ORDERS-proc?", xpath(proc, "/*/actionProcessRef[@name='L1-FACT-Load']/link/@targetId"));
		// the reject runs inside the integration step, before the integration itself
		assertEquals("../tpl/check.proc#TPL_CHECK_EXECUTE?fileId=TPL_CHECK?",
				xpath(proc, "/*/subProcess[@id='MAP_ORDERS-proc_I1']/actionProcessRef[1]/@targetName"));
		assertEquals("../tpl/integration.proc#TPL_INTEGRATE_EXECUTE?fileId=TPL_INTEGRATE?",
				xpath(proc, "/*/subProcess[@id='MAP_ORDERS-proc_I1']/actionProcessRef[2]/@targetName"));
		// the variable that the UDF library of the mapping needs is set first
		assertEquals("com.zenriza.engine.actionCodes.VariableManagerActionCodeI", xpath(proc, "/*/actionCode[@name='CURRENCY']/@technology"));
		// The variable step refers to V_CURRENCY in vars.md.
		assertEquals("../md/vars.md#V_CURRENCY?fileId=MD_VARS?", xpath(proc, "/*/actionCode[@name='CURRENCY']/metaDataLink/@target"));
	}

	@Test
	void placesTheJoinAndTheFilterWhereTheyAreEvaluated() throws Exception {
		build();
		Document md = read(workspace.resolve("demo/map/orders.map.md"));
		// With the mapping as shipped, both the join and the filter are in the load step, and the
		// integration step has neither.
		assertEquals("J1", xpath(md, step("L1_FACT") + "/node[@defType='com.torrimex.flow.join']/@id"));
		assertEquals("F1", xpath(md, step("L1_FACT") + "/node[@defType='com.torrimex.flow.filter']/@id"));
		assertEquals("0", xpath(md, "count(" + step("I1_FACT") + "/node[@defType='com.torrimex.flow.join' or @defType='com.torrimex.flow.filter'])"));

		// evaluated on the work area (staging): the filter goes to the integration, on the loaded field
		edit("demo/map/orders.map", "location=\"SRC\"/>\n  <template", "location=\"WRK\"/>\n  <template");
		build();
		md = read(workspace.resolve("demo/map/orders.map.md"));
		// Only the filter's placement is checked after the change.
		assertEquals("0", xpath(md, "count(" + step("L1_FACT") + "/node[@defType='com.torrimex.flow.filter'])"));
		assertEquals("F1", xpath(md, step("I1_FACT") + "/node[@defType='com.torrimex.flow.filter']/@id"));
	}

	@Test
	void rejectsTheRowsThatBreakTheConstraints() throws Exception {
		build();
		Document md = read(workspace.resolve("demo/map/orders.map.md"));
		// The constraint nodes of the reject step.
		String constraints = step("R1_FACT") + "/node[@defType='com.torrimex.flow.constraint']";
		// The primary key constraint takes its name from the key PK_FACT_ORDERS.
		assertEquals("PK", xpath(md, constraints + "[@name='PK_FACT_ORDERS']/attribute[@defType='com.torrimex.flow.constraint.type']/@value"));
		// the mapped columns that are not nullable
		assertEquals("2", xpath(md, "count(" + constraints + "[attribute/@value='NN'])"));
		// NN constraints are named NN_ plus the column, in the order ORDER_ID then CUSTOMER_NAME.
		assertEquals("NN_ORDER_ID", xpath(md, constraints + "[attribute/@value='NN'][1]/@name"));
		assertEquals("NN_CUSTOMER_NAME", xpath(md, constraints + "[attribute/@value='NN'][2]/@name"));

		// With reject set to false, the primary key constraint is no longer generated.
		edit("demo/map/orders.map", "reject=\"true\"", "reject=\"false\"");
		build();
		md = read(workspace.resolve("demo/map/orders.map.md"));
		assertEquals("0", xpath(md, "count(" + constraints + "[@name='PK_FACT_ORDERS'])"));
	}

	@Test
	void buildsTheSameMappingInLegacyMode() throws Exception {
		// The builder reads this property during build; clearModes removes it after the test.
		System.setProperty("com.drarara.xdi.designer.generation.mapping.build.legacymode", "true");
		build();
		Document md = read(workspace.resolve("demo/map/orders.map.md"));
		assertEquals("MAP_ORDERS-flow", xpath(md, "/*/@id"));
		// the legacy builder names the clauses md_<id>
		assertEquals("md_J1", xpath(md, step("L1_FACT") + "/node[@defType='com.torrimex.flow.join']/@id"));
		assertEquals("md_F1", xpath(md, step("L1_FACT") + "/node[@defType='com.torrimex.flow.filter']/@id"));
		assertEquals("reject", xpath(md, step("R1_FACT") + "/attribute[@defType='com.torrimex.flow.step.type']/@value"));
		// The integration step carries three field nodes in legacy mode.
		assertEquals("3", xpath(md, "count(" + step("I1_FACT") + "/node[@defType='com.torrimex.flow.field'])"));
		Document proc = read(workspace.resolve("demo/map/orders.map.proc"));
		assertEquals("MAP_ORDERS-proc", xpath(proc, "/*/@id"));
	}

	@Test
	void harvestsTheLineageOfTheMapping() throws Exception {
		// With harvesting on, the build also writes orders.map.xdg.md next to the mapping.
		System.setProperty("com.drarara.xdi.xdg.harvesting.enabled", "true");
		build();
		// each relation of the xDG md points at the nodes it relates
		ResourceSet rs = new ResourceSetImpl();
		// The converter is needed to load the platform:/resource URI below.
		rs.setURIConverter(new InternalResourceURIConverter());
		Resource xdgMd = rs.getResource(URI.createPlatformResourceURI("/demo/map/orders.map.xdg.md", true), true);
		int lineages = 0;
		// The relations are the children of the root node of the xDG md.
		for (MdNode relation : ((DocumentRoot) xdgMd.getContents().get(0)).getNode().getNode()) {
			Attribute source = relation.getAttributeByShortCode("sourceRef");
			// Nodes without sourceRef are not relations and are skipped.
			if (source == null)
				continue;
			String ends = ((MdNode) source.getRef()).getDefType() + " > "
					+ ((MdNode) relation.getAttributeByShortCode("targetRef").getRef()).getDefType();
			// Only fieldLineage relations are counted; other relations are walked, but their ends
			// are not checked.
			if (relation.getDefType().endsWith(".fieldLineage")) {
				assertEquals("com.drarara.xdi.harvest.sourcesetfield > com.drarara.xdi.harvest.datastorefield", ends);
				lineages++;
			}
		}
		assertEquals(3, lineages);

		// the xDG md in the form that MdToXMLCallback writes it (its technology: the designer's internal resource.tech)
		Path out = workspace.resolve("out");
		// The XML is written under out, keeping the workspace path demo/map/orders.map.xdg.md,
		// with configuration PROD.
		E4InjectorHelper.getService(IMdToXmlGenerator.class).generateXML(out.toFile(), "platform:/resource/demo/map/orders.map.xdg.md", "PROD");
		// The resolver reads and writes plain files.
		XDGAggregator aggregator = new XDGAggregator(new XDGAggregator.PathResolver() {
			@Override
			public OutputStream getOutputStream(Path path) throws IOException {
				return Files.newOutputStream(path);
			}

			@Override
			public InputStream getInputStream(Path path) throws IOException {
				return Files.newInputStream(path);
			}
		});
		aggregator.addXDGPath(out.resolve("demo/map/orders.map.xdg.md"));
		// The aggregated model is written in the workspace folder as xdgModel.xdg.
		Path xdg = aggregator.createAggregatedFile(workspace);
		assertEquals("xdgModel.xdg", xdg.getFileName().toString());
		Document model = read(xdg);
		assertEquals("orders", xpath(model, "/*/mappingResource/@name"));
		// and binds tighter than or, so this counts dwh with modelId MD_DWH plus any resource
		// named sales: two in all.
		assertEquals("2", xpath(model, "count(/*/metaDataResource[@name = 'dwh' and @modelId = 'MD_DWH' or @name = 'sales'])"));
		// the three datastores of the mapping, and the source set of FACT with the fields it reads
		assertEquals("3", xpath(model, "count(/*/dataStore[@name and @modelId])"));
		assertEquals("5", xpath(model, "count(/*/sourceSet/field[@name and @modelId])"));
		// the lineage from each source-set field to the field it is mapped to
		assertEquals("3", xpath(model, "count(/*/fieldLineage)"));
		// The lineage's source and target hold '#' plus the field id, so the target found here is
		// matched with concat('#', @id) to reach FACT.AMOUNT.
		String amount = xpath(model, "//sourceSet/field[@name = 'Source ORD.AMOUNT']/@id");
		String target = xpath(model, "//fieldLineage[@source = '#" + amount + "']/@target");
		assertEquals("FACT.AMOUNT", xpath(model, "//dataStore/field[concat('#', @id) = '" + target + "']/@name"));
	}

	@Test
	void refusesAMappingWhoseReferencesDoNotResolve() throws Exception {
		// CUS.FULL_NAME names a column that does not exist, so the reference cannot be resolved.
		edit("demo/map/orders.map", "expression=\"CUS.NAME\"", "expression=\"CUS.FULL_NAME\"");
		Exception e = assertThrows(Exception.class, this::build);
		// The message is MapBuilder_1 bound with the mapping's workspace path.
		assertEquals(NLS.bind(Messages.MapBuilder_1, "/demo/map/orders.map"), e.getMessage());
		// No flow md is written when the build fails.
		assertFalse(Files.exists(workspace.resolve("demo/map/orders.map.md")));
	}

	@Test
	void leavesOutADisabledTargetFilterOfTheWorkArea() throws Exception {
		// Inserts a disabled target filter on the work area just before the primary key
		// constraint.
		edit("demo/map/orders.map", "<constraint name=\"PK_FACT_ORDERS\"",
				"<targetFilter id=\"TF1\" expression=\"ORD.AMOUNT &gt; 0\" location=\"WRK\" enable=\"false\"/>\n    <constraint name=\"PK_FACT_ORDERS\"");
		build();
		Document md = read(workspace.resolve("demo/map/orders.map.md"));
		// The disabled filter does not appear in the integration step.
		assertEquals("0", xpath(md, "count(" + step("I1_FACT") + "/node[@defType='com.torrimex.flow.filter'])"));
	}
}
