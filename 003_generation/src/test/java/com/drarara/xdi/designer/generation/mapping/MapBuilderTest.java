package com.drarara.xdi.designer.generation.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.designer.core.host.WorkspaceServices;
import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.IMappingBuilderDelegate;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.torrimex.md.util.StbMdResourceFactoryImpl;
import com.torrimex.tech.util.TechResourceFactoryImpl;
import com.zenriza.gmf.proc.util.ProcResourceFactoryImpl;
import com.zenriza.map.util.MapResourceFactoryImpl;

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

	@TempDir
	Path workspace;

	@BeforeEach
	void copyWorkspace() throws Exception {
		Path source = Paths.get(getClass().getResource("/map-workspace").toURI());
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = workspace.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		WorkspaceServices.register(workspace.toFile());
	}

	@AfterEach
	void clearModes() {
		System.clearProperty("com.drarara.xdi.designer.generation.mapping.build.legacymode");
		System.clearProperty("com.drarara.xdi.xdg.harvesting.enabled");
	}

	/** The resource of a .map of the workspace, loaded as the designer's editors load it. */
	private static Resource load(String path) {
		ResourceSet rs = new ResourceSetImpl();
		rs.setURIConverter(new InternalResourceURIConverter());
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("map", new MapResourceFactoryImpl());
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("md", new StbMdResourceFactoryImpl());
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("proc", new ProcResourceFactoryImpl());
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("tech", new TechResourceFactoryImpl());
		return rs.getResource(URI.createPlatformResourceURI(path, true), true);
	}

	private static Document read(Path file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
	}

	private static String xpath(Document doc, String expression) throws Exception {
		return XPathFactory.newDefaultInstance().newXPath().evaluate(expression, doc);
	}

	@Test
	void buildsTheFlowAndTheProcessOfAMapping() throws Exception {
		E4InjectorHelper.getService(IMappingBuilderDelegate.class).buildMapping(load("demo/map/orders.map"));

		Path md = workspace.resolve("demo/map/orders.map.md");
		Path proc = workspace.resolve("demo/map/orders.map.proc");
		System.out.println(Files.readString(md));
		System.out.println(Files.readString(proc));
		assertTrue(Files.exists(md));
		assertEquals("MAP_ORDERS-flow", xpath(read(md), "/*/@id"));
		assertEquals("MAP_ORDERS-proc", xpath(read(proc), "/*/@id"));
	}
}
