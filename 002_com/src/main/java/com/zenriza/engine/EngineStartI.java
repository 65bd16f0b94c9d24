/*
 * Starts the engine process from the command line. main hands the arguments to init, which parses
 * options into Global settings and runs resource initialisation; a non-zero result ends the JVM.
 * Then either only the user-log database is upgraded, or the main server is built and the internal
 * database, report engine, memory cleaner and the listener, execution, optional scheduler and HTTP
 * services are started in that order. JavaProcess relaunches a class in a fresh JVM on the same
 * classpath.
 */
package com.zenriza.engine;

import com.zenriza.engine.compiler.CompileAndLoad;
import com.zenriza.engine.service.ServiceManager;
import com.zenriza.engine.userLog.reportLog.ReportLogManagerI;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EngineStartI {
	private static Logger logger = LogManager.getLogger(EngineStartI.class);

	public static final class JavaProcess {

		private JavaProcess() {
		}

		/**
		 * Builds 'java -cp <current classpath> <class> <args> -wait 1000' from this JVM's
		 * java.home and starts it without waiting, so 0 is returned whatever the child does. For
		 * args {"-separate", "-port", "8080"} the child receives '-port 8080 -wait 1000'.
		 */
		public static int exec(Class klass, String[] args) throws IOException,
				InterruptedException {
			String javaHome = System.getProperty("java.home");
			String javaBin = javaHome + File.separator + "bin" + File.separator
					+ "java";
			String classpath = System.getProperty("java.class.path");
			String className = klass.getCanonicalName();
			List<String> list = new ArrayList<>();
			list.add(javaBin);
			list.add("-cp");
			list.add(classpath);
			list.add(className);
			for (String arg : args) {
				// we remove the -separate
				if (!arg.equals("-separate"))
					list.add(arg);

			}
			// we add a wait at the end
			list.add("-wait");
			list.add("1000");
			ProcessBuilder builder = new ProcessBuilder(list);
			builder.start();
			return 0;

		}
	}

	/**
	 * Prints the command syntax to standard output; init calls it before exiting on -usage or on
	 * an option missing its value.
	 */
	public static void writeUsage() {
		System.out.println("Usage : ");
		System.out.println("\tcommand [-port httpPort] [-conf propertyFileName]");
		System.out.println("");
		System.out.println("Parameters : ");
		System.out.println("\t-usage -> some help on the command");
		System.out.println("\t-port <httpPort> -> the HTTP TCP/IP port on wich the engine can be accessed");
		System.out.println("\t-conf <propertyFileName> -> an engine parameters file");
		System.out.println("\t-updatedb");
	}

	/**
	 * Parses options case-insensitively in one pass, taking the next element as the value of
	 * -wait, -port and -conf; unrecognised arguments are ignored. Returns Global.InitRessources'
	 * result, which main treats as fatal when non-zero.
	 */
	private static int init(String[] args) throws EngineExceptionI {
		String port = null;
		String fileConf = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-wait")) {
				// A value-taking option in last position ends the JVM with status -1 after
				// printing usage.
				if (i == args.length - 1) {
					System.err.println("The -wait argument must be followed by a number of millisecond");
					writeUsage();
					System.exit(-1);
				}
				try {
					i++;
					// invalid or non positive delays are ignored
					long delay = 0;
					try {
						delay = Long.parseLong(args[i].trim());
					} catch (NumberFormatException nfe) {
						delay = 0;
					}
					if (delay > 0)
						Thread.sleep(delay);
				} catch (InterruptedException e) {
					// The interrupt flag is restored before wrapping so callers can still see the
					// interruption.
					Thread.currentThread().interrupt();
					throw new EngineExceptionI(e);
				}

			} else if (args[i].equalsIgnoreCase("-usage")) {
				writeUsage();
				System.exit(-1);
			} else if (args[i].equalsIgnoreCase("-port")) {
				if (i == args.length - 1) {
					System.err.println("The -port argument must be followed by a file port number");
					writeUsage();
					System.exit(-1);
				}
				i++;
				port = args[i];
			} else if (args[i].equalsIgnoreCase("-conf")) {
				if (i == args.length - 1) {
					System.err.println("The -conf argument must be followed by an engine configuration file path");
					writeUsage();
					System.exit(-1);
				}
				i++;
				fileConf = args[i];
				// Check if the specified repository exists...
				try {
					// The not-found exception thrown here is caught just below, so a missing file
					// surfaces as 'Problems accessing the engine parameters file' with the
					// not-found exception as cause.
					File f = new File(fileConf);
					if (!f.exists()) {
						throw new EngineExceptionI("Engine parameters file not found");
					}
				} catch (Exception e) {
					throw new EngineExceptionI("Problems accessing the engine parameters file", e);
				}
			} else if (args[i].equalsIgnoreCase("-updatedb")) {
				Global.onlylogupdate = true;
			}
		}

		// Stored before InitRessources runs, so the chosen path is already in place during
		// resource initialisation.
		if (fileConf != null)
			Global.XML_ENGINE_REPOSITORY = fileConf;

		// Ressources initialization
		int res = Global.InitRessources(false);

		// Parsed only after initialisation, so a non-numeric -port throws NumberFormatException
		// here once resources are already set up.
		if (port != null)
			Global.HTTP_PORT = Integer.parseInt(port);
		return res;
	}

	/**
	 * Any Throwable during startup is logged and rethrown so the failure still reaches the JVM.
	 */
	public static void main(String[] args) throws Throwable {
		Global.args = args;
		try {
			int ret = init(args);
			if (ret != 0) {
				logger.error("Fatal error ! Ressource initialization not possible...");
				System.exit(-3);
			}
			// This mode never reaches the server startup below, because updatingDatabaseOnly
			// always ends with System.exit(0).
			if (Global.onlylogupdate == true)
				updatingDatabaseOnly();
			else {
				// Must come first: it assigns Global.engineServer, which the following calls on
				// Global.engineServer dereference.
				initMainServer();
				InternalDatabase db = new InternalDatabase();
				db.prepareSystemDatabase();
				Global.engineServer.startReportEngine();
				Global.engineServer.startMemoryCleaner();
				Global.dLog.write("EngineServerI()", "Engine Started !", 0, 0, "INFO");

				ServiceManager.INSTANCE.startService("listener");
				ServiceManager.INSTANCE.startService("execution");
				if (Global.engineServer != null) {

					if (Global.launchSchedulerEngine)
						ServiceManager.INSTANCE.startService("scheduler");
					// we start the http service last
					startHttpService();
				}
			}
		} catch (Throwable e) {
			logger.error("An error occured during runtime startup",e);
			throw e;
		}

	}

	/**
	 * Failures are only logged as warnings, so a problem in the HTTP service does not abort a
	 * startup whose other services are already running.
	 */
	private static void startHttpService() {
		try {
			ServiceManager.INSTANCE.startService("http");
		} catch (Throwable e) {
			logger.warn("an error occured while starting the Http Service",e);
		}
	}

	/**
	 * Creates the engine server, renames the current thread, logs runtime and JVM details, then
	 * compiles and loads Java extensions when Global.javaExtensionpath names an existing path;
	 * errors from compile() propagate to main.
	 */
	private static void initMainServer() throws Throwable {
		Global.engineServer = new EngineServerI();
		Thread.currentThread().setName("RuntimeMainThread");
		Global.getConsoleLogger().info("Runtime version: " + EngineServerI.getEngineBrandingVersion());
		String version = System.getProperty("java.version");
		String vendor = System.getProperty("java.vendor");
		String home = System.getProperty("java.home");
		String jvm = (version != null ? "version: " + version : "") + (vendor != null ? " vendor: " + vendor : "") + (home != null ? " home: " + home : "");
		Global.getConsoleLogger().info("Java " + jvm);
		Global.dLog.write("Engine Server", "main : starting engine", 0, 0, "INFO");
		if (Global.javaExtensionpath != null && !Global.javaExtensionpath.isEmpty() && new File(Global.javaExtensionpath).exists() == true) {

			CompileAndLoad compileAndLoad = new CompileAndLoad(Global.javaExtensionpath);
			compileAndLoad.compile();

			// A ClassCastException from the URLClassLoader cast, like any other Exception while
			// loading, is only logged, so startup continues without the extension classes.
			try {
				// loading java extension
				compileAndLoad.loadClassPath((URLClassLoader) ClassLoader.getSystemClassLoader());
			} catch (Exception e) {
				Global.getConsoleLogger().info("Error when loading Java extension");
				Global.getLogger().error("Error", e);
			}

		}
	}

	/**
	 * With Global.logRetryNumber set to 1, connects to the default user-log database, runs
	 * updateLog(true) and logs the version before and after. Exceptions are logged, and finally
	 * exits with status 0 in every case.
	 */
	private static void updatingDatabaseOnly() {
		Global.getConsoleLogger().info("Updating Database...");
		try {
			Global.logRetryNumber = 1;
			Global.getLstLogParametersInRepository(Global.USERLOG_DEFAULT_NAME);
			ReportLogManagerI rep = new ReportLogManagerI(Global.USERLOG_DEFAULT_NAME);
			rep.init();
			Global.getConsoleLogger().info("Connection...");
			rep.connect();
			Global.getConsoleLogger().info("Connected, version: " + rep.getVesion());
			Global.getConsoleLogger().info("Updating...");
			rep.updateLog(true);
			Global.getConsoleLogger().info("Updated to: " + rep.getVesion());
		} catch (Exception e) {
			Global.getConsoleLogger().error("Error during updating", e);
		} finally {
			System.exit(0);
		}
	}

	static EngineStartI INSTANCE = new EngineStartI();
}
