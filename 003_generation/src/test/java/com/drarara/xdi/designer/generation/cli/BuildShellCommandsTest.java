/*
 * Runs the buildPackage, extractPackageInfo, buildDelivery, build and launch shell commands in a
 * host that is set up once for the class: a copy of the sample runtime folder, and a workspace
 * assembled from three test resource trees. Deliveries written by build delivery are read back
 * through MemoryDelivery into a SessionStatic, and steps walks the link chain of a process to
 * compare step order. Generation errors are collected in the shared failures list through a
 * registered GenerationExceptionHandler. All tests share the static temp directory, so files that
 * one test writes, such as Run.proc, stay in place for the others.
 */
package com.drarara.xdi.designer.generation.cli;

import static com.drarara.xdi.designer.generation.cli.TestPackages.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.designer.core.host.GenerationServices;
import com.drarara.xdi.designer.core.host.MappingBuilds;
import com.drarara.xdi.designer.core.services.IGenerationService.GenerationExceptionHandler;
import com.drarara.xdi.designer.core.services.IMappingBuilderDelegate;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.RuntimeLocationHelper;
import com.zenriza.engine.main.action.statics.ActionStatic;
import com.zenriza.engine.main.action.statics.ActionStaticCode;
import com.zenriza.engine.main.action.statics.ActionStaticProcess;
import com.zenriza.engine.main.action.statics.LinkStatic;
import com.zenriza.engine.main.action.statics.SessionStatic;
import com.zenriza.engine.main.repository.internal.MemoryDelivery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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

	/**
	 * Filled by the GenerationExceptionHandler registered in host and cleared only by
	 * aMissingModelIsReported, so it also holds failures from earlier tests.
	 */
	static final List<Exception> failures = new ArrayList<>();

	@BeforeAll
	static void host() throws Exception {
		// The source paths are relative, so they resolve against the working directory, and the
		// tests must run from the module folder.
		copy(Paths.get("../002_com/runtime"), tmp.resolve("runtime"));
		copy(Paths.get("src/test/resources/md-workspace/demo"), tmp.resolve("ws/demo"));
		// The process resources go under demo/process of the md workspace, so /demo/process/P.proc
		// and its relative metadata references resolve against the demo models.
		copy(Paths.get("src/test/resources/process-workspace"), tmp.resolve("ws/demo/process"));
		copy(Paths.get("src/test/resources/map-workspace/demo"), tmp.resolve("ws/maps"));
		Files.writeString(tmp.resolve("ws/NOTES"), "a workspace file without an extension");
		// Q.proc is P.proc with a new process id, and its metadata reference points at gone.md,
		// which is never created; aMissingModelIsReported builds it and expects exactly one
		// failure.
		Files.writeString(tmp.resolve("ws/demo/process/Q.proc"), Files.readString(tmp.resolve("ws/demo/process/P.proc"))
				.replace("PROC_P", "PROC_Q").replace("customers.md#T_CUST?fileId=MD_CUST?", "gone.md#T?fileId=MD_GONE?"));
		// Points the runtime location at the copied runtime, so build delivery writes into
		// tmp/runtime/build/deliveries, which is where delivery() reads.
		System.setProperty(RuntimeLocationHelper.RUNTIME_LOCATION, tmp.resolve("runtime").toString());
		E4InjectorHelper.registerService(GenerationExceptionHandler.class, failures::add, null);
		// Registers ws as the workspace root, so workspace paths such as /demo/process/P.proc map
		// to files under it; the host's console output is discarded.
		GenerationServices.register(tmp.resolve("ws").toFile(), new PrintStream(new ByteArrayOutputStream()));
	}

	/**
	 * Recursively copies a tree. Files.walk visits a directory before its contents, so each target
	 * directory exists before files are copied into it.
	 */
	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// Resolving the relative part as a string, not as a Path, avoids a provider
				// mismatch if the source and target are on different file systems.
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
		// The first line of mainProcessList lists the main process names, each followed by a
		// semicolon.
		assertEquals("P;", execute(new PackageInfoShellCommand(), "extractPackageInfo -package " + pck + " -extract mainProcessList").split("\n")[0]);
		// sourceList includes the model id of customers.md, which P.proc references.
		assertTrue(execute(new PackageInfoShellCommand(), "extractPackageInfo -package " + pck + " -extract sourceList").contains("MD_CUST;"));
		// the externalized host of the connection, inherited from the server that customers.md refines
		assertEquals("crm/host=db.example.org", execute(new PackageInfoShellCommand(), "extractPackageInfo -package " + pck + " -extract conf").split("\n")[0]);
		// buildDelivery -buildmode generation: package.delivery of build.ant, with the values of a configuration file
		Path conf = Files.writeString(tmp.resolve("out/P.PROD.conf"), "crm/host=db.prod.example.org\n");
		// Generation mode rebuilds the delivery with the conf file's values, so the host value
		// from P.PROD.conf replaces the packaged one in g/P.deliv.
		String generated = execute(new DeliveryShellCommand(), "buildDelivery -package " + pck + " -buildmode generation -confFile " + conf + " -outputFolder " + tmp.resolve("g"));
		assertTrue(generated.startsWith("SUCCESS - Built Deliveries"), generated);
		assertTrue(Files.readString(tmp.resolve("g/P.deliv")).contains("<parameter name=\"host\" value=\"db.prod.example.org\"/>"));

		// Unlike buildDelivery, build delivery takes the workspace path of the process and writes
		// into the copied runtime's build/deliveries folder.
		assertTrue(execute(new BuildShellCommand(), "build delivery /demo/process/P.proc").contains("delivery"));
		String deliv = Files.readString(tmp.resolve("runtime/build/deliveries/P.deliv"));
		// Steps are named process/step, the action text has its table reference resolved to
		// CUSTOMERS, and a link runs from First to Second.
		assertTrue(deliv.contains("actionName=\"P/First\"") && deliv.contains(">hello CUSTOMERS<") && deliv.contains("sourceName=\"P/First\" targetName=\"P/Second\""), deliv);
		// as the runtime reads it: the connection and its type, the steps and the module of their technology
		SessionStatic session = delivery("P");
		// Only the first connection of the session is checked.
		assertEquals("com.example.demo.Connection", session.getConnection().iterator().next().type);
		assertEquals("echo", ((ActionStaticCode) session.getActionByName("P/First")).getModule());
	}

	/** The delivery that build.ant wrote, as the runtime reads it. */
	static SessionStatic delivery(String name) throws Exception {
		// Throws if the build has not written <name>.deliv; the file is read into memory before it
		// is parsed.
		byte[] deliv = Files.readAllBytes(tmp.resolve("runtime/build/deliveries/" + name + ".deliv"));
		return new MemoryDelivery(new ByteArrayInputStream(deliv), name, null).getSessionStatic();
	}

	/** The short names of the steps of a process, from its first step along its links. */
	static List<String> steps(SessionStatic session, String process) {
		ActionStaticProcess p = (ActionStaticProcess) session.getActionByName(process);
		List<String> names = new ArrayList<>();
		// The walk starts at the child marked as the begin action; orElseThrow fails the test if
		// there is none.
		ActionStatic step = p.getChildren().stream().filter(ActionStatic::isBeginAction).findFirst().orElseThrow();
		while (step != null) {
			names.add(step.getShortName());
			ActionStatic from = step;
			// Follows the first link whose source is this exact step object; when no link leaves
			// the step, the walk ends with null.
			step = p.getLinkStores().stream().filter(l -> l.getSource() == from).map(LinkStatic::getTarget).findFirst().orElse(null);
		}
		// Every child must be reached along the chain, so a branch or an unlinked step fails the
		// test; a cycle of links would keep the loop running indefinitely.
		assertEquals(p.getChildren().size(), names.size(), names.toString());
		return names;
	}

	@Test
	void buildsEachCallOfAnotherProcessAsASubProcess() throws Exception {
		// Main.proc calls the same other process twice, as GreetAlice and GreetBob.
		assertTrue(execute(new BuildShellCommand(), "build delivery /demo/process/Main.proc").contains("delivery"));
		SessionStatic session = delivery("Main");
		assertEquals(List.of("Start", "GreetAlice", "GreetBob"), steps(session, "Main"));
		// Each call sets the variable who to its own value; the variable's key is the call path
		// plus /who, for example Main/GreetAlice/who.
		for (String[] call : new String[][] { { "GreetAlice", "alice" }, { "GreetBob", "bob" } }) {
			String path = "Main/" + call[0];
			assertEquals(call[1], session.getActionByName(path).getAllStaticVariables().get(path + "/who").getValue());
			// Each call holds its own copy of the called process, whose only step is Say.
			assertEquals(List.of("Say"), steps(session, path));
			assertEquals("echo", ((ActionStaticCode) session.getActionByName(path + "/Say")).getModule());
		}
	}

	@Test
	void buildsTheProcessOfAMapping() throws Exception {
		// The mapping builder must first generate orders.map.proc; build delivery then compiles
		// that process.
		E4InjectorHelper.getService(IMappingBuilderDelegate.class).buildMapping(MappingBuilds.load("/maps/map/orders.map"));
		assertTrue(execute(new BuildShellCommand(), "build delivery /maps/map/orders.map.proc").contains("delivery"));
		SessionStatic session = delivery("orders.map");
		// the variable, then the template steps in the order of the mapping's links
		assertEquals(List.of("CURRENCY", "L1-FACT-Setup", "I1-FACT-Setup", "L1-FACT-Load", "I1-FACT-integration",
				"I1-FACT-Cleanup", "L1-FACT-Cleanup"), steps(session, "orders.map"));
		// The reject step R1-FACT runs inside the integration step, before the integration
		// template.
		assertEquals(List.of("R1-FACT", "I1-FACT-Integration"), steps(session, "orders.map/I1-FACT-integration"));
		// each holding the action code of its template
		assertEquals(List.of("Run"), steps(session, "orders.map/L1-FACT-Load"));
		assertEquals(List.of("Create work table"), steps(session, "orders.map/L1-FACT-Setup"));

		// a call of the mapping, from another folder, runs the mapping's process (its metadata links followed from there)
		Files.writeString(tmp.resolve("ws/demo/process/Run.proc"), "<proc:process xmlns:proc='http://www.zenriza.com/gmf/proc' id='PROC_RUN' name='Run'>"
				+ "<actionProcessRef id='R1' name='Orders' targetName='../../maps/map/orders.map#MAP_ORDERS?fileId=MAP_ORDERS?'/></proc:process>");
		assertTrue(execute(new BuildShellCommand(), "build delivery /demo/process/Run.proc").contains("delivery"));
		// The called mapping runs as a sub-process with the same steps as the mapping built
		// directly.
		assertEquals(steps(session, "orders.map"), steps(delivery("Run"), "Run/Orders"));
	}

	@Test
	void aMissingModelIsReported() {
		// Earlier tests' builds may have added failures, so the count starts from zero here.
		failures.clear();
		String out = execute(new PackageShellCommand(), "buildPackage -mainProcessWorkspacePath /demo/process/Q.proc -package " + tmp.resolve("out/Q.pck"));
		assertTrue(out.startsWith("ERROR - Generation"), out);
		// Exactly one generation failure is reported, for the missing model.
		assertEquals(1, failures.size());
	}

	@Test
	void launchNeedsTheDebugPlugin() {
		// the launch configurations are the debug plug-in's, which the designer runs: not here
		String out = execute(new LaunchShellCommand(), "launch P");
		// The output starts with the localized launch error and names DebugPlugin.getDefault(),
		// which is not available in this host.
		assertTrue(out.startsWith(Messages.LaunchShellCommand_3) && out.contains("DebugPlugin.getDefault()"), out);
	}
}
