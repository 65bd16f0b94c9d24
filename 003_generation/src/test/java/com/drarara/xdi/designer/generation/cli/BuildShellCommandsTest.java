package com.drarara.xdi.designer.generation.cli;

import static com.drarara.xdi.designer.generation.cli.TestPackages.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.designer.core.host.GenerationServices;
import com.drarara.xdi.designer.core.services.IGenerationService.GenerationExceptionHandler;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.RuntimeLocationHelper;
import com.zenriza.engine.main.action.statics.ActionStaticCode;
import com.zenriza.engine.main.action.statics.SessionStatic;
import com.zenriza.engine.main.repository.internal.MemoryDelivery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** build, buildPackage and launch in the designer's host, over a copy of the sample runtime folder's build.ant. */
class BuildShellCommandsTest {

	@TempDir
	static Path tmp;

	static final List<Exception> failures = new ArrayList<>();

	@BeforeAll
	static void host() throws Exception {
		copy(Paths.get("../002_com/runtime"), tmp.resolve("runtime"));
		copy(Paths.get("src/test/resources/md-workspace/demo"), tmp.resolve("ws/demo"));
		Files.copy(Paths.get("src/test/resources/g5-workspace/P.proc"), tmp.resolve("ws/demo/process/P.proc"));
		Files.writeString(tmp.resolve("ws/NOTES"), "a workspace file without an extension");
		Files.writeString(tmp.resolve("ws/demo/process/Q.proc"), Files.readString(tmp.resolve("ws/demo/process/P.proc"))
				.replace("PROC_P", "PROC_Q").replace("customers.md#T_CUST?fileId=MD_CUST?", "gone.md#T?fileId=MD_GONE?"));
		System.setProperty(RuntimeLocationHelper.RUNTIME_LOCATION, tmp.resolve("runtime").toString());
		E4InjectorHelper.registerService(GenerationExceptionHandler.class, failures::add, null);
		GenerationServices.register(tmp.resolve("ws").toFile(), new PrintStream(new ByteArrayOutputStream()));
	}

	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(t);
				else
					Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	@Test
	void buildsAPackageAndADelivery() throws Exception {
		Path pck = tmp.resolve("out/P.pck");
		String built = execute(new PackageShellCommand(), "buildPackage -mainProcessWorkspacePath /demo/process/P.proc -package " + pck);
		assertTrue(built.startsWith("SUCCESS - BuildPackage " + pck), built);
		assertEquals("P;", execute(new PackageInfoShellCommand(), "extractPackageInfo -package " + pck + " -extract mainProcessList").split("\n")[0]);
		assertTrue(execute(new PackageInfoShellCommand(), "extractPackageInfo -package " + pck + " -extract sourceList").contains("MD_CUST;"));
		// the externalized host of the connection, inherited from the server that customers.md refines
		assertEquals("crm/host=db.example.org", execute(new PackageInfoShellCommand(), "extractPackageInfo -package " + pck + " -extract conf").split("\n")[0]);
		// buildDelivery -buildmode generation: package.delivery of build.ant, with the values of a configuration file
		Path conf = Files.writeString(tmp.resolve("out/P.PROD.conf"), "crm/host=db.prod.example.org\n");
		String generated = execute(new DeliveryShellCommand(), "buildDelivery -package " + pck + " -buildmode generation -confFile " + conf + " -outputFolder " + tmp.resolve("g"));
		assertTrue(generated.startsWith("SUCCESS - Built Deliveries"), generated);
		assertTrue(Files.readString(tmp.resolve("g/P.deliv")).contains("<parameter name=\"host\" value=\"db.prod.example.org\"/>"));

		assertTrue(execute(new BuildShellCommand(), "build delivery /demo/process/P.proc").contains("delivery"));
		String deliv = Files.readString(tmp.resolve("runtime/build/deliveries/P.deliv"));
		assertTrue(deliv.contains("actionName=\"P/First\"") && deliv.contains(">hello CUSTOMERS<") && deliv.contains("sourceName=\"P/First\" targetName=\"P/Second\""), deliv);
		// as the runtime reads it: the connection and its type, the steps and the module of their technology
		SessionStatic session = new MemoryDelivery(new ByteArrayInputStream(deliv.getBytes(StandardCharsets.UTF_8)), "P", null).getSessionStatic();
		assertEquals("com.example.demo.Connection", session.getConnection().iterator().next().type);
		assertEquals("echo", ((ActionStaticCode) session.getActionByName("P/First")).getModule());
	}

	@Test
	void aMissingModelIsReported() {
		failures.clear();
		String out = execute(new PackageShellCommand(), "buildPackage -mainProcessWorkspacePath /demo/process/Q.proc -package " + tmp.resolve("out/Q.pck"));
		assertTrue(out.startsWith("ERROR - Generation"), out);
		assertEquals(1, failures.size());
	}

	@Test
	void launchNeedsTheDebugPlugin() {
		// the launch configurations are the debug plug-in's, which the designer runs: not here
		String out = execute(new LaunchShellCommand(), "launch P");
		assertTrue(out.startsWith(Messages.LaunchShellCommand_3) && out.contains("DebugPlugin.getDefault()"), out);
	}
}
