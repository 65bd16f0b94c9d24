/*
 * Runs one engine session from the command line and ends the JVM with a status taken from that
 * session. Options are first parsed into static fields. The delivery is then checked, either by
 * name in a repository (-name) or as a file on disk (-file). Before the run, main starts the
 * listener and execution services and configures a MainEngineI. It also registers a handler whose
 * beforeStoping callback collects the duration, summed statistics, root-cause stack traces and an
 * optional return-code value. A watcher thread creates a control file under sessions/ and stops
 * the session when that file disappears; any exception reaches the generic exit -1 at the end.
 */
package com.zenriza.engine;

import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.main.MainEngineEnv;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.repository.IDeliveryRepository;
import com.zenriza.engine.service.Service;
import com.zenriza.engine.service.ServiceManager;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Main entry point to start an engine session from the command line.
 */
public class StartDelivery {

	/**
	 * Set by -launchmode; when null the engine gets COMMAND_LINE.
	 */
	private static String launchMode;

	/**
	 * Package-visible values set by -jobname, -sessionname and -name/-file.
	 */
	static String jobname;
	static String sessionName;
	/**
	 * Holds either a repository delivery name or a file path; the last -name or -file wins, and
	 * surrounding double quotes are stripped before use.
	 */
	static String deliveryName;
	private static String parentSessionId;
	/**
	 * When given, used verbatim as the session id and control-file name instead of an id derived
	 * from the command line.
	 */
	private static String sessionId;
	private static String repoName;
	private static String version;
	/**
	 * Set by -configuration or -confcode; passed both to useDeliveryConfiguration and to
	 * getMemoryDelivery.
	 */
	private static String confCode;
	/**
	 * Parsed with Integer.valueOf, so a non-numeric value throws NumberFormatException and ends in
	 * the outer catch with exit -1.
	 */
	private static String logLevel;
	private static String parentLoglevel;
	/**
	 * Expression resolved when the session stops; if its value parses as an int it replaces the
	 * exit status.
	 */
	private static String returnCodePath;
	/**
	 * Stored under userLogClass in the engine's log properties when non-empty.
	 */
	private static String logClassName;
	/**
	 * Printed when the session starts, with each %id replaced by the session id.
	 */
	private static String outputFormat;

	/**
	 * Prints the localized usage text; every caller in main follows it with System.exit(-1).
	 */
	public static void writeUsage() {
		System.out.println(Messages.getString("StartDelivery.47")); //$NON-NLS-1$

		// usage della jar eseguibile
		System.out.println(Messages.getString("StartDelivery.0")); //$NON-NLS-1$
		System.out.println(Messages.getString("StartDelivery.1")); //$NON-NLS-1$

		System.out.println(""); //$NON-NLS-1$
		System.out.println(Messages.getString("StartDelivery.2")); //$NON-NLS-1$
		System.out.println(Messages.getString("StartDelivery.3")); //$NON-NLS-1$

		// ------------- OPZIONI SEGUITE DA VALORI ------------------


		System.out.println(""); //$NON-NLS-1$

		System.out.println(Messages.getString("StartDelivery.48")); //$NON-NLS-1$

		System.out.println(Messages.getString("StartDelivery.4")); //$NON-NLS-1$
		System.out.println(Messages.getString("StartDelivery.5")); //$NON-NLS-1$
		System.out.println(Messages.getString("StartDelivery.6")); //$NON-NLS-1$
		System.out.println(Messages.getString("StartDelivery.7")); //$NON-NLS-1$
		System.out.println(Messages.getString("StartDelivery.8")); //$NON-NLS-1$
		System.out.println(Messages.getString("StartDelivery.9")); //$NON-NLS-1$
		System.out.println(Messages.getString("StartDelivery.10")); //$NON-NLS-1$
		System.out.println(Messages.getString("StartDelivery.100")); //$NON-NLS-1$
		System.out.println(Messages.getString("StartDelivery.11")); //$NON-NLS-1$
		System.out.println(Messages.getString("StartDelivery.12")); //$NON-NLS-1$
		System.out.println(Messages.getString("StartDelivery.13")); //$NON-NLS-1$

	}

	public static void main(String[] args) throws EngineExceptionI {
		Global.commandLine = true;

		// Concatenation of all arguments with no separators, passed to MainEngineEnv.createId when
		// -sessionid is absent.
		String fullCommandLine = "";

		try {

			// Name/value pairs from -var; a repeated name keeps its last value, and the TreeMap
			// keeps them sorted by name.
			TreeMap<String, String> lstParameters = new TreeMap<String, String>();
			boolean bDeliveryFound = false;
			// Becomes true on any -name and is not reset by a later -file, so it alone chooses
			// repository lookup over a file check.
			boolean bDeliveryName = false;
			String fileConf = null;

			// Fewer than two arguments cannot hold an option and its value, so usage is shown and
			// the JVM exits with -1.
			if ((args == null) || (args.length < 2)) {
				writeUsage();
				System.exit(-1);
			}

			// Options match case-insensitively; each value-taking option checks that a value
			// follows, then advances i past it, and unknown arguments are skipped.
			for (int i = 0; i < args.length; i++) {
				if ((args[i].toLowerCase().equals("-usage")) || (args[i].toLowerCase().equals("-h")) || //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						(args[i].toLowerCase().equals("-help"))) //$NON-NLS-1$
				{
					writeUsage();
					System.exit(-1);
				}

				else if (args[i].toLowerCase().equals("-name")) //$NON-NLS-1$ 
				{
					// A missing -name value exits without printing the usage text, unlike most
					// other options.
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.14")); //$NON-NLS-1$
						System.exit(-1);
					}
					i++;
					deliveryName = args[i];
					bDeliveryName = true;
				}

				else if (args[i].toLowerCase().equals("-file")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.15")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					i++;
					deliveryName = args[i];
				} else if (args[i].toLowerCase().equals("-var")) //$NON-NLS-1$
				{
					// -var needs two following values: with five arguments and i = 3, 3 >= 3
					// rejects it because only args[4] remains.
					if (i >= args.length - 2) {
						System.err.println(Messages.getString("StartDelivery.16")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					i++;
					String tempArgName = args[i];
					i++;
					String tempArgValue = args[i];
					lstParameters.put(tempArgName, tempArgValue);

				} else if (args[i].toLowerCase().equals("-conf")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.17")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					i++;
					fileConf = args[i];
					try {
						// Surrounding double quotes are stripped, then the file must exist.
						if (fileConf.startsWith("\"")) {
							fileConf = fileConf.substring(1);
						}

						if (fileConf.endsWith("\"")) {
							fileConf = fileConf.substring(0, fileConf.length() - 1);
						}
						File f = new File(fileConf);
						if (!f.exists()) {
							// This is caught just below by catch (Exception) and rewrapped with
							// StartDelivery.20, so the missing path survives only in the cause.
							throw new EngineExceptionI(Messages.getString("StartDelivery.18") + f.getAbsolutePath()); //$NON-NLS-1$
						}
					} catch (SecurityException e) {
						throw new EngineExceptionI(Messages.getString("StartDelivery.19"), e); //$NON-NLS-1$
					} catch (Exception e) {
						throw new EngineExceptionI(Messages.getString("StartDelivery.20"), e); //$NON-NLS-1$
					}

				} else if (args[i].toLowerCase().equals("-sessionname")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.21")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					i++;
					sessionName = args[i];

				} else if (args[i].toLowerCase().equals("-launchmode")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.22")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					i++;
					launchMode = args[i];

				} else if (args[i].toLowerCase().equals("-jobname")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.23")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					i++;
					jobname = args[i];

				} else if (args[i].toLowerCase().equals("-parentsessionid")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.24")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					i++;
					parentSessionId = args[i];

				} else if (args[i].toLowerCase().equals("-sessionid")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.25")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					i++;
					sessionId = args[i];

				} else if (args[i].toLowerCase().equals("-repository")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.26")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					i++;
					repoName = args[i];

				} else if (args[i].toLowerCase().equals("-version")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.27")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					i++;
					version = args[i];

				} else if (args[i].toLowerCase().equals("-configuration") || (args[i].toLowerCase().equals("-confcode"))) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.28")); //$NON-NLS-1$
						System.exit(-1);
					}
					i++;
					confCode = args[i];

				} else if (args[i].toLowerCase().equals("-loglevel")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.29")); //$NON-NLS-1$
						System.exit(-1);
					}
					i++;
					logLevel = args[i];

				} else if (args[i].toLowerCase().equals("-parentloglevel")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.30")); //$NON-NLS-1$
						System.exit(-1);
					}
					i++;
					parentLoglevel = args[i];

				} else if (args[i].toLowerCase().equals("-sessionidsalt")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.31")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					// The -sessionidsalt value is consumed but not stored.
					i++;
				} else if (args[i].toLowerCase().equals("-returncodepath")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.32")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					i++;
					returnCodePath = args[i];
				} else if (args[i].toLowerCase().equals("-logclass")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.33")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					i++;
					logClassName = args[i];
				} else if (args[i].toLowerCase().equals("-outputformat")) //$NON-NLS-1$
				{
					if (i == args.length - 1) {
						System.err.println(Messages.getString("StartDelivery.34")); //$NON-NLS-1$
						writeUsage();
						System.exit(-1);
					}
					i++;
					outputFormat = args[i];
				}
			}

			for (int i = 0; i < args.length; i++) {
				fullCommandLine += args[i];
			}

			// Neither -name nor -file supplied a delivery.
			if (deliveryName == null) {

				writeUsage();
				System.exit(-1);
			}

			// The -conf file must replace the repository setting before InitRessources runs, which
			// then loads resources from it.
			if (fileConf != null) {
				Global.XML_ENGINE_REPOSITORY = fileConf;
			}
			Global.InitRessources(true);
			IDeliveryRepository repo = Global.getRepository(repoName);

			if (sessionName != null) {
				if (sessionName.startsWith("\"")) {
					sessionName = sessionName.substring(1);
				}

				if (sessionName.endsWith("\"")) {
					sessionName = sessionName.substring(0, sessionName.length() - 1);
				}
			}

			// Quotes are stripped before the existence checks, so both the repository lookup and
			// the file check see the unquoted name.
			if (deliveryName.startsWith("\"")) {
				deliveryName = deliveryName.substring(1);
			}

			if (deliveryName.endsWith("\"")) {
				deliveryName = deliveryName.substring(0, deliveryName.length() - 1);
			}
					
			// Either failure throws, and the outer catch turns it into exit -1.
			if (bDeliveryName) {
				boolean bFound = repo.exists(deliveryName);
				if (!bFound) {
					throw new EngineExceptionI(Messages.getString("StartDelivery.36") + deliveryName); //$NON-NLS-1$
				} else {
					bDeliveryFound = true;
				}
			} else {
				try {
					File f = new File(deliveryName);
					if (!f.exists()) {
						throw new EngineExceptionI(Messages.getString("StartDelivery.37") + deliveryName); //$NON-NLS-1$
					} else {
						bDeliveryFound = true;
					}
				} catch (Exception e) {
					throw new EngineExceptionI(Messages.getString("StartDelivery.38"), e); //$NON-NLS-1$
				}
			}

			// Standard error goes to standard output during the engine run and is restored only
			// after runMainEngineSync returns; if an exception is thrown first, it stays
			// redirected.
			PrintStream err = System.err;
			System.setErr(System.out);

			if (bDeliveryFound) {

				// The listener and execution services are started before the engine object is
				// created.
				Service service = ServiceManager.INSTANCE.getService("listener"); //$NON-NLS-1$
				service.start();

				service = ServiceManager.INSTANCE.getService("execution"); //$NON-NLS-1$
				service.start();

				MainEngineI engine = new MainEngineI(false, false);

				if (logLevel != null) {
					engine.setLogLevel(Integer.valueOf(logLevel).intValue());
				}
				
				if (parentLoglevel != null) {
					engine.setParentLogLevel(Integer.valueOf(parentLoglevel).intValue());
				}
				
				// confCode and parentSessionId are passed even when they are null.
				engine.useDeliveryConfiguration(confCode);
				engine.setParentSessionId(parentSessionId);
				
				if (launchMode !=null)
					engine.setLaunchMode(launchMode);
				else
					engine.setLaunchMode("COMMAND_LINE");
				
				engine.setExecutionMode("AUTONOMOUS");
				engine.setGuestHost(Global.getLocalHost().getHostName());
				
				if(logClassName != null && !logClassName.isEmpty()){
					engine.lstLogProperties.put("userLogClass", logClassName);
				}
				

				// Get the VM ID
				String vmid;
				if (sessionId != null) {
					vmid = sessionId;
				} else {
					vmid = MainEngineEnv.createId(fullCommandLine);
				}

				// sessions is resolved against the current working directory.
				File sessions = new File("sessions");
				if (!sessions.exists())
					sessions.mkdir();

				// Deleting this control file stops the running session
				File ctrlFile = new File("sessions" + File.separator + vmid + ".session");
				ctrlFile.deleteOnExit();
				// Filled by the stop handler with DURATION, STATISTICS and ERRORS text; final so
				// the anonymous handler can write to it.
				final Map<String, String> pattern = new HashMap<String, String>();

				// A -name delivery is loaded from the repository with confCode, while a -file
				// delivery is passed as a path.
				if (bDeliveryName) {
					engine.initSession(repo.getMemoryDelivery(deliveryName, confCode), deliveryName, vmid);
				} else {
					engine.initSession(deliveryName, vmid);
				}

				if (sessionName != null) {
					engine.setSessionName(sessionName);
				}

				// The -var pairs are applied only after the session has been initialised and
				// named.
				engine.initVariables(lstParameters);

				// Written by beforeStoping and read afterwards: errors for the console report,
				// stack for the -1 status message, and processReturnCode for the exit status.
				final StringBuffer errors = new StringBuffer();
				final StringBuffer stack = new StringBuffer();
				final StringBuffer processReturnCode = new StringBuffer();

				engine.addHandler(new MainEngineI.EngineHandler() {

					// Builds the end-of-session report and captures the return-code value; its
					// exceptions are caught locally, so a failing step does not stop the later
					// ones.
					@Override
					public void beforeStoping(MainEngineI engine) {

						try {

							// The elapsed time runs to the end date, or to now if none, formatted
							// hh:mm:ss,mmm: 3723045 ms gives 01:02:03,045, and any exception
							// leaves DURATION unset.
							Date d = engine.getBeginDate();
							if (d != null) {
								long begin = d.getTime();
								long end;
								if (engine.getEndDate() != null) {
									end = engine.getEndDate().getTime();
								} else {
									end = System.currentTimeMillis();
								}

								long elapsed = end - begin;
								String result = String.format("%02d:%02d:%02d,%03d", elapsed / 3600000, (elapsed / 60000) % 60, (elapsed / 1000) % 60, elapsed % 1000);
								pattern.put("DURATION", result); //$NON-NLS-1$
							}

						} catch (Exception e1) {
						}

						// Each name in Global.sumVariables is aggregated by the engine; null
						// results are dropped, and the rest become name=value lines.
						if (Global.statisticsOnStdOutput && Global.sumVariables != null && Global.sumVariables.size() > 0) {
							List<Variable> sumStats = new ArrayList<Variable>();
							
							for (String variableName : Global.sumVariables) {
								Variable sumStat = engine.aggregateVariable(null, variableName, 1, "/", "$NO_SCRIPT$");
								if (sumStat != null) {
									sumStats.add(sumStat);
								}
							}

							if (sumStats.size() > 0) {
								String stat = "";
								for (Variable sumStat : sumStats) {
									stat += sumStat.getName() + "=" + sumStat.getValue() + "\n";
								}
	
								pattern.put("STATISTICS", stat); //$NON-NLS-1$
							}
						}
						
						// DETECT ROOT CAUSE
						Map<String, Variable> vars = engine.getLstSessionErrors();
						// Each error whose value is not the generic Error in process adds its
						// action's CORE_STACK_TRACE; when a failure-cause action id is recorded,
						// only the action with that id counts.
						String failureCauseActionId = engine.getSessionDataExchange().getFailureCauseActionId();
						if (vars.size() > 0) {
							Variable var, stackTrace;
							String actionPath, actionName, actionId;
							for (Iterator<String> iterator = vars.keySet().iterator(); iterator.hasNext();) {
								actionPath = iterator.next();

								var = vars.get(actionPath);
								if (var != null && var.getValue() != null) {
									if (!var.getValue().equals("Error in process")) {
										// The action name is the variable name up to its last
										// slash, so a/b/ERR yields a/b.
										actionName = var.getName().substring(0, var.getName().lastIndexOf("/"));
										
										if (failureCauseActionId != null) {
											// The action id is looked up only when a failure cause
											// exists to compare it with.
											actionId = engine.getActionId(actionName);
										} else {
											actionId = null;
										}
										
										if (failureCauseActionId == null || failureCauseActionId.equals(actionId)) {
											stackTrace = null;
											try {
												stackTrace = engine.getEngineContext()
														.getVariable(actionName + "/CORE_STACK_TRACE");
												if (stackTrace != null) {
													errors.append("\n----------- FOR " + actionName + "\n "
															+ stackTrace.getValue());
													stack.append(stackTrace.getValue());
												}
											} catch (Exception e1) {
												e1.printStackTrace();
											}
										}
									}
								}
								// ERRORS is rewritten on each iteration, so it ends up holding
								// every trace collected so far.
								if (errors.length() > 0) {
									pattern.put("ERRORS", errors.toString()); //$NON-NLS-1$
								}
							}
						}
						// Prints null for DURATION when the duration could not be computed.
						Global.userConsoleLogger.info("\n-- DURATION = " + pattern.get("DURATION")); //$NON-NLS-1$ //$NON-NLS-2$
						Global.userConsoleLogger.info("");
						if (pattern.get("STATISTICS") != null) {
							Global.userConsoleLogger.info("##### STATISTICS #####");
							Global.userConsoleLogger.info("");
							Global.userConsoleLogger.info(pattern.get("STATISTICS"));
						}
						
						if (Global.stackTraceOnStdOutput && pattern.get("ERRORS") != null) {
							Global.userConsoleLogger.info("####### ERRORS #######");
							Global.userConsoleLogger.info(pattern.get("ERRORS"));
						}

						// A missing variable or an EngineExceptionI is reported on stderr and
						// leaves processReturnCode empty, so the session status is kept.
						if (returnCodePath != null) {
							try {
								Variable returnCodeVariable = engine.getEngineContext().getExpressionVariable(returnCodePath,
										deliveryName);
								if (returnCodeVariable != null) {
									processReturnCode.append(returnCodeVariable.getValue());
								} else {
									System.err.println(Messages.getString("StartDelivery.39") + returnCodePath //$NON-NLS-1$
											+ Messages.getString("StartDelivery.40")); //$NON-NLS-1$
								}

							} catch (EngineExceptionI e1) {
								System.err.println(Messages.getString("StartDelivery.41") + returnCodePath //$NON-NLS-1$
										+ Messages.getString("StartDelivery.42") + e1.getStackTraceString()); //$NON-NLS-1$
							}
						}
					}

					// Prints outputFormat once at start; for example run %id becomes run followed
					// by the session id.
					@Override
					public void beforeStarting(MainEngineI engine) {
						if (outputFormat != null) {
							String rep = outputFormat.replace("%id", engine.getSessionID());
							
							Global.userConsoleLogger.info(rep);
						}
					}
				});
				
				
				
				Global.userConsoleLogger.info("##### BEGIN #####");
				
				// The watcher recreates the control file, polls every 500 ms, and calls
				// stopSession(true) once the file is gone. It inherits non-daemon status from
				// main, so it keeps running until the file disappears or System.exit runs.
				Thread thread = new Thread(() -> {

		        	// A leftover file with the same id is removed so a fresh one is created.
		        	if (ctrlFile.exists()){
		        		ctrlFile.delete();
		        	}
		        	try {
						ctrlFile.createNewFile();
						ctrlFile.deleteOnExit();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        	
		        	
		        	// Wait until the control file is removed
		        	try {
						while(ctrlFile.exists()){
							Thread.sleep(500);
						}
						engine.stopSession(true);
					} catch (InterruptedException e) {
						// Restores the interrupt flag; in that case stopSession is not called.
						Thread.currentThread().interrupt();
						e.printStackTrace();
					}
				});
				thread.setName("Watch file session");
			    thread.start();
				
				
				// Runs the session on the main thread; everything below reads the state the
				// handler left.
				engine.runMainEngineSync(false, true);
				
				System.setErr(err);

				Global.userConsoleLogger.info("##### END #####");

				// -2 is reported as Killed and -1 as Error with any collected stack traces; 1
				// becomes exit code 0 and other values pass through.
				int status = engine.getSessionStatus();

				if (status == -2) {
					System.err.println("Session: " + engine.getSessionID() + " Killed");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
				} else if (status == -1) {
					System.err.println("Session: " + engine.getSessionID() + " Error" + ((stack.length() > 0) ? "\n" + stack.toString() : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				}

				status = (status == 1) ? 0 : status;
				// A non-empty return-code value replaces the status when it parses as an int: 3
				// exits with 3, while ok prints a warning and keeps the session status.
				if (processReturnCode != null && processReturnCode.toString().equals("") == false) {
					try {
						status = Integer.parseInt(processReturnCode.toString());
					} catch (Exception e) {
						System.err.println(Messages.getString("StartDelivery.43") + returnCodePath //$NON-NLS-1$
								+ Messages.getString("StartDelivery.44") + processReturnCode.toString() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				System.exit(status);
			} else {
				Global.userConsoleLogger.error(Messages.getString("StartDelivery.45") + deliveryName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				System.err.println(Messages.getString("StartDelivery.46") + deliveryName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			}

		} catch (Exception e) {
			// Any exception, such as a missing delivery, a bad -conf file or a non-numeric log
			// level, is printed and falls through to the generic exit.
			e.printStackTrace();
		}

		// ANOMALIA
		System.err.println("Error");
		// Reached only when main did not exit earlier, so it always signals failure.
		System.exit(-1);

	}
}
