/*
 * Turns typed administration lines into calls on a remote engine client and prints the results to
 * a supplied PrintStream. Two registries hold the commands: an annotation-driven CommandLineParser
 * fed with command classes, and a CommandLineParserI holding CommandI objects whose inline
 * executors are built here. executeCommandWithException asks the annotation parser first and falls
 * back to the CommandI registry. Most inline executors first check connectOrReconnect, read
 * positional parameters, call IEngineClient and print messages. Table listings fill Column objects
 * keyed by field name and render them through formatList2, which uses a fixed column layout or a
 * user format template.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.Global;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.common.command.parser.CommandI;
import com.zenriza.engine.common.command.parser.CommandInstanceI;
import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandLineParser;
import com.zenriza.engine.common.command.parser.CommandLineParser.Help;
import com.zenriza.engine.common.command.parser.CommandLineParserI;
import com.zenriza.engine.common.command.parser.CommandParserExceptionI;
import com.zenriza.engine.common.command.parser.ICommandExecutorI;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.DeliveryExchange;
import com.zenriza.engine.core.common.objects2.EngineScheduleDetail;
import com.zenriza.engine.core.common.objects2.IEngineScheduleDetail;
import com.zenriza.engine.core.common.objects2.SessionDataExchange;
import com.zenriza.engine.rmi.SessionFilterCriteria;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InternalEngineCommandsI {
	/**
	 * Destination for every message, table and error text the commands produce; it is the same
	 * stream handed to annotated RuntimeCommand instances.
	 */
	private PrintStream out;

	/**
	 * One table column used by the listing commands: a header, a sort position and one string per
	 * row, where row i of every column in a map describes the same record.
	 */
	public static class Column implements Comparable<Column> {
		/**
		 * Display order in the default table layout; formatList sorts columns by this value before
		 * printing.
		 */
		private int position;
		String header;

		public Column(int position, String name, int type) {
			this.header = name;
			this.type = type;
			this.position = position;
		}

		/**
		 * Row values in insertion order; formatList2 uses the first column's size as the row
		 * count, so every column in one map must hold the same number of entries.
		 */
		public List<String> datas = new ArrayList<>();
		/**
		 * 0 sends values through ActionCodeTypeI.rpad, any other value through lpad; the session
		 * columns for port, iteration and return code use 1.
		 */
		int type;
		/**
		 * Width computed by determineColSize before padding; it holds no meaningful value until
		 * that method has run for this column.
		 */
		int maxSize;

		@Override
		public int compareTo(Column o) {
			// Plain subtraction is enough because positions are small non-negative counters
			// assigned in map-building code, so the difference cannot overflow.
			return this.position - o.position;
		}
	}

	/**
	 * Registry for the inline CommandI definitions; also the fallback executor when the annotation
	 * parser does not yield a RuntimeCommand.
	 */
	CommandLineParserI commandParser = new CommandLineParserI();

	/**
	 * Remote client used by every executor; also passed to annotated commands and to
	 * fillSessionsColumns for the error lookups.
	 */
	IEngineClient engineAPI = null;

	String hostConnected = "";
	String portConnected = "";

	/**
	 * Shared context map handed unchanged to each RuntimeCommand.execute call.
	 */
	private Map<String, Object> ctx;

	/**
	 * Logger for all general log messages
	 */
	public final Logger logger = LogManager.getLogger("com.zenriza.engine");

	/**
	 * Printed whenever CommandI construction or registration throws CommandParserExceptionI, so a
	 * bad definition is reported but the remaining commands still get registered.
	 */
	public final static String MSG_SYNTAX_ERROR = Messages.getString("InternalEngineCommandsI.0");

	/**
	 * The three disable flags decide which of connect, exit and put delivery get registered; the
	 * context map is kept only for passing to annotated commands.
	 */
	public InternalEngineCommandsI(PrintStream out, IEngineClient engineAPI, boolean disableExit, boolean disableConnect, boolean disablePut, Map<String, Object> ctx) {
		this.out = out;
		this.engineAPI = engineAPI;
		this.disableConnect = disableConnect;
		this.disableExit = disableExit;
		this.disablePut = disablePut;
		this.ctx = ctx;
		// Must run after the flag assignments above, because defineCommands reads disableConnect,
		// disableExit and disablePut to skip those commands.
		defineCommands();
	}

	boolean disableExit = false;
	boolean disableConnect = false;
	private boolean disablePut;
	/**
	 * Annotation-based registry; it is consulted first for both execution and help output.
	 */
	private CommandLineParser parser;
	String pHost, pPort;

	/**
	 * Registration happens once, from the constructor; each define method catches its own parser
	 * exception, so one rejected definition does not stop the others.
	 */
	private void defineCommands() {

		// A fresh parser per instance; each command class is registered with the CommandLine
		// annotation read from its own class.
		this.parser = new CommandLineParser();
		this.parser.register(ExecuteDeliveryCommand.class.getAnnotation(CommandLine.class), ExecuteDeliveryCommand.class);
		this.parser.register(ScheduleDeliveryCommand.class.getAnnotation(CommandLine.class), ScheduleDeliveryCommand.class);
		this.parser.register(ListScheduleCommand.class.getAnnotation(CommandLine.class), ListScheduleCommand.class);
		this.parser.register(ScheduleDetailCommand.class.getAnnotation(CommandLine.class), ScheduleDetailCommand.class);
		this.parser.register(PauseScheduleCommand.class.getAnnotation(CommandLine.class), PauseScheduleCommand.class);
		this.parser.register(ResumeScheduleCommand.class.getAnnotation(CommandLine.class), ResumeScheduleCommand.class);
		this.parser.register(RemoveScheduleCommand.class.getAnnotation(CommandLine.class), RemoveScheduleCommand.class);
		this.parser.register(GetSchedules.class.getAnnotation(CommandLine.class), GetSchedules.class);
		this.parser.register(ListRemoteConnectionCommand.class.getAnnotation(CommandLine.class), ListRemoteConnectionCommand.class);
		this.parser.register(RemoveDeliveryCommand.class.getAnnotation(CommandLine.class), RemoveDeliveryCommand.class);
		this.parser.register(ListRepositoriesCommand.class.getAnnotation(CommandLine.class), ListRepositoriesCommand.class);
		this.parser.register(WaitSessionCommand.class.getAnnotation(CommandLine.class), WaitSessionCommand.class);
		this.parser.register(RestartSessionCommand.class.getAnnotation(CommandLine.class), RestartSessionCommand.class);
		this.parser.register(StopSessionCommand.class.getAnnotation(CommandLine.class), StopSessionCommand.class);
		this.parser.register(PurgeLogCronDefineCommand.class.getAnnotation(CommandLine.class), PurgeLogCronDefineCommand.class);
		this.parser.register(EncryptCommand.class.getAnnotation(CommandLine.class), EncryptCommand.class);
		this.parser.register(ReloadModules.class.getAnnotation(CommandLine.class), ReloadModules.class);
		this.parser.register(MarkInactiveSessionsAsDead.class.getAnnotation(CommandLine.class), MarkInactiveSessionsAsDead.class);

		// Only connect, exit and put delivery are conditional; every other command is always
		// available.
		if (!disableConnect)
			this.comConnectDefine();
		this.comEngineVersionDefine();
		this.comExecuteCommandFileDefine();
		if (!disableExit)
			this.comExitDefine();

		this.comGetLstDeliveriesDefine();
		this.comGetLstTriggersDefine();
		this.comGetTriggersDetailDefine();
		this.comGetDeliverySchedulesDefine();
		this.comGiveYourVersionDefine();
		this.comHelpDefine();
		this.comRemoveTriggerDefine();
		this.comSoapDefine();
		if (!disablePut)
			this.comPutDelivery();

		this.comSchedulePurgeLogCronDefine();

		operationService();

		getServices();

		comRuntime();

		comKillRuntime();

		getSessions();

		getDeliveries();

		getTriggers();

		pauseTrigger();

		resumeTrigger();
	}

	/**
	 * Defines the resume-trigger command; it shares its parameter layout and group default with
	 * pauseTrigger.
	 */
	private void resumeTrigger() {
		try {
			CommandI command = new CommandI("resume trigger", "resume trigger <name>", "resume trigger <name>", new ICommandExecutorI() {
				public void execute(CommandInstanceI pr) throws Exception {
					if (connectOrReconnect()) {
						try {
							Map<String, Object> parameters = new HashMap<>();
							parameters.put("triggerName", pr.getParameterValue(0));
							// The group is read from the second parameter slot; when the parser
							// leaves it empty the trigger is looked up in the "Cron Expression"
							// group.
							String group = pr.getParameterValue(1);
							if (group == null) {
								group = "Cron Expression";
							}
							parameters.put("triggerGroupName", group);
							// The engine receives a map with the keys triggerName and
							// triggerGroupName rather than positional arguments.
							engineAPI.resumeTrigger(parameters);
						} catch (Exception e) {
							out.println(e.getMessage());
							// The message is printed for the user and the exception is rethrown so
							// the caller, such as executeCommandWithException, also sees the
							// failure.
							throw e;
						}
					}
				}

			}, true, Messages.getString("InternalEngineCommandsI.1"));
			commandParser.AddCommand(command);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
			logger.warn("unexpected", e); //$NON-NLS-1$
		}
	}

	/**
	 * Mirror of resumeTrigger with the same parameter map and default group, ending in
	 * pauseTrigger instead.
	 */
	private void pauseTrigger() {
		try {
			CommandI command = new CommandI("pause trigger", "pause trigger <name>", "pause trigger <name>", new ICommandExecutorI() {

				@Override
				public void execute(CommandInstanceI pr) throws Exception {
					if (connectOrReconnect()) {
						try {
							Map<String, Object> parameters = new HashMap<>();
							parameters.put("triggerName", pr.getParameterValue(0));
							String group = pr.getParameterValue(1);
							if (group == null) {
								group = "Cron Expression";
							}
							parameters.put("triggerGroupName", group);
							engineAPI.pauseTrigger(parameters);
						} catch (Exception e) {
							out.println(e.getMessage());
							throw e;
						}
					}
				}

			}, true, Messages.getString("InternalEngineCommandsI.2"));
			commandParser.AddCommand(command);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
			logger.warn("unexpected", e); //$NON-NLS-1$
		}

	}

	/**
	 * Help merges both registries: annotated commands come from parser.getHelp, inline CommandI
	 * commands are converted into Help entries.
	 */
	void comHelpDefine() {
		try {

			CommandI comHelp = new CommandI("help", "help [on <commandName>]", Messages.getString("InternalEngineCommandsI.3"), commandInstance -> {
				List<CommandI> lstCommands = commandParser.getLstCommands();

				String commandToHelp = commandInstance.getParameterValue(0);

				// No argument means full listing: active commands first, then a separate
				// deprecated section.
				if (commandToHelp == null) {

					Map<String, Help> map = parser.getHelp(null);
					List<Help> commandList=new ArrayList<>();
					List<Help> deprecatedCommandList=new ArrayList<>();

					// Entries from the annotation parser always land in the main list, whatever
					// their deprecation state.
					commandList.addAll(map.values());

					Iterator<CommandI> it = lstCommands.iterator();
					while (it.hasNext()) {
						CommandI ci = it.next();
						// An inline command is skipped when the annotation parser already supplies
						// help under the same name, so each name appears once.
						if (map.get(ci.getCommandName()) == null) {
							CommandLineParser.Help help=new Help();
							help.setDescription(ci.getCommandDefinition());
							help.setUsage(ci.getCommandModel());
							help.setCommandName(ci.getCommandName());
							help.setDeprecated(ci.isDeprecated());
							if (ci.isDeprecated()) {
								help.setSeeCommand(ci.getSeeCommand());
								deprecatedCommandList.add(help);
							} else {
								commandList.add(help);
							}
						}
					}

					// Both lists are ordered alphabetically by command name so the output does not
					// depend on registration or map order.
					Collections.sort(commandList,(Help arg0, Help arg1) -> arg0.getCommandeName().compareTo(arg1.getCommandeName()));
					Collections.sort(deprecatedCommandList,(Help arg0, Help arg1) -> arg0.getCommandeName().compareTo(arg1.getCommandeName()));

					for (Help help : commandList) {
						out.println(help.getUsage());
						out.println("\t" + help.getDescription());
					}

					// The deprecated heading is printed even when that list is empty; each
					// deprecated entry adds its see-command text on a third line.
					out.println();
					out.println("--- Deprecated commands");
					for (Help help : deprecatedCommandList) {
						out.println(help.getUsage());
						out.println("\t" + help.getDescription());
						out.println("\t" + help.getSeeCommand());
					}

					return;
				}


				// Help on one command tries the annotation parser first and only falls back to the
				// CommandI registry when that returns an empty map.
				Map<String, Help> map = parser.getHelp(commandToHelp);

				if (map.size() > 0)
					out.println(map.get(commandToHelp).getDescription());
				else
					out.println(commandParser.getCommandNamed(commandToHelp).getCommandDefinition());

			});
			commandParser.AddCommand(comHelp);
		} catch (CommandParserExceptionI e) {
			logger.warn("unexpected", e);
		}
	}

	/**
	 * Prints one line per component version taken from the getVersion map.
	 */
	void comGiveYourVersionDefine() {
		try {
			CommandI yourVersion = new CommandI("versions", "versions", Messages.getString("InternalEngineCommandsI.4"), commandInstance -> {
				if ((connectOrReconnect()) && (engineAPI != null))
					try {
						Map<String, Object> map = engineAPI.getVersion();
						// A key missing from the version map prints as the text "null" because the
						// lookup result is concatenated directly.
						out.println(Messages.getString("InternalEngineCommandsI.releaseVersion") + map.get("branding.engine"));
						out.println(Messages.getString("InternalEngineCommandsI.5") + map.get("runtime"));
						out.println(Messages.getString("InternalEngineCommandsI.6") + map.get("scheduler"));
						out.println(Messages.getString("InternalEngineCommandsI.7") + map.get("command"));
						out.println(Messages.getString("InternalEngineCommandsI.8") + map.get("common"));
						out.println(Messages.getString("InternalEngineCommandsI.9") + map.get("action"));
						out.println(Messages.getString("InternalEngineCommandsI.10") + map.get("api"));
					} catch (Exception ex) {
						// Failures are logged with the stack trace and only the message is shown;
						// unlike most executors here, the exception is not rethrown.
						logger.error(Messages.getString("InternalEngineCommandsI.129"), ex);
						out.println(ex.getMessage());
					}
			});
			commandParser.AddCommand(yourVersion);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
		} catch (Exception e) {
			logger.warn("unexpected", e); //$NON-NLS-1$
		}
	}

	/**
	 * Prints only the branding.engine entry of the same version map that the versions command
	 * prints in full.
	 */
	void comEngineVersionDefine() {
		try {
			CommandI comEngineVersion = new CommandI("runtime version", "runtime version", Messages.getString("InternalEngineCommandsI.11"), new ICommandExecutorI() {

				@Override
				public void execute(CommandInstanceI pr) throws Exception {
					if (connectOrReconnect()) {
						Map m = engineAPI.getVersion();
						out.println(Messages.getString("InternalEngineCommandsI.12") + m.get("branding.engine"));
					}

				}

			});
			commandParser.AddCommand(comEngineVersion);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
		}
	}

	/**
	 * Registered so that exit parses and shows in help; its executor body is empty, so running it
	 * here produces no output and makes no engine call.
	 */
	void comExitDefine() {
		try {

			CommandI comExit = new CommandI("exit", "exit", Messages.getString("InternalEngineCommandsI.13"), new ICommandExecutorI() {

				@Override
				public void execute(CommandInstanceI commandInstance) {
				}
			});
			commandParser.AddCommand(comExit);

		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
		}

	}

	/**
	 * Removes a scheduled trigger by name and confirms with "<name> removed" only after the engine
	 * call returns.
	 */
	void comRemoveTriggerDefine() {
		try {
			CommandI comRemoveTrigger = new CommandI("remove trigger", "remove trigger <triggerName>", Messages.getString("InternalEngineCommandsI.14"), new ICommandExecutorI() {

				@Override
				public void execute(CommandInstanceI pr) throws Exception {
					String triggerName = null;
					if (connectOrReconnect()) {
						try {
							triggerName = pr.getParameterValue(0);

							engineAPI.removeJobTrigger(triggerName);
							out.println(triggerName + " removed");
						} catch (Exception e) {
							out.println(e.getMessage());
							throw e;
						}

					}
				}
			}, true, Messages.getString("InternalEngineCommandsI.15"));
			commandParser.AddCommand(comRemoveTrigger);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
		}

	}

	/**
	 * Uploads a delivery read from the local repository under the given name.
	 */
	void comPutDelivery() {
		try {
			CommandI comPutDelivery = new CommandI("put delivery", "put delivery <deliveryName>", Messages.getString("InternalEngineCommandsI.16"),
					new ICommandExecutorI() {

				@Override
				public void execute(CommandInstanceI pr) throws Exception {
					String deliveryName = null;
					if (connectOrReconnect()) {
						try {
							deliveryName = pr.getParameterValue(0);
							Map<String, Object> parameters = new HashMap<>();
							parameters.put("name", deliveryName);
							// The repository is obtained with a null argument and queried by the
							// delivery name; the stream is wrapped in a buffer before it is sent.
							InputStream in = Global.getRepository(null).getInputStream(deliveryName);
							BufferedInputStream istream = new BufferedInputStream(in);
							engineAPI.putDelivery(istream, parameters);
							out.println(deliveryName + Messages.getString("InternalEngineCommandsI.17"));
							// Both streams are closed after the upload and the confirmation line.
							istream.close();
							in.close();
						} catch (Exception e) {
							out.println(e.getMessage());
							throw e;
						}
					}
				}
			});
			commandParser.AddCommand(comPutDelivery);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
		}

	}

	/**
	 * One command covers three server actions, chosen by the first parameter and sent as the
	 * action entry of a map.
	 */
	void comSoapDefine() {
		try {
			CommandI comStartWebServiceServer = new CommandI("soap server", "soap server [build|start|stop]", Messages.getString("InternalEngineCommandsI.18"),
					new ICommandExecutorI() {

				@Override
				public void execute(CommandInstanceI pr) throws Exception {
					if (connectOrReconnect()) {
						// A missing mode makes mode.equals throw a NullPointerException, which is
						// printed and rethrown; any word other than start, stop or build does
						// nothing and prints nothing.
						String mode = pr.getParameterValue(0);
						try {
							Map<String, Object> map = new HashMap<>();
							if (mode.equals("start")) {
								map.put("action", "start");
								engineAPI.soapServerAction(map);

								out.println(Messages.getString("InternalEngineCommandsI.19"));
							} else if (mode.equals("stop")) {
								map.put("action", "stop");
								engineAPI.soapServerAction(map);
								out.println(Messages.getString("InternalEngineCommandsI.20"));
							} else if (mode.equals("build")) {
								map.put("action", "build");
								engineAPI.soapServerAction(map);
								out.println(Messages.getString("InternalEngineCommandsI.21"));
							}
						} catch (Exception e) {
							out.println(e.getMessage());
							throw e;
						}

					}
				}
			});
			commandParser.AddCommand(comStartWebServiceServer);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
		}

	}

	void comGetLstDeliveriesDefine() {
		try {
			CommandI comGetLstDeliveries = new CommandI("get list deliveries", "get list deliveries [to < file>]", Messages.getString("InternalEngineCommandsI.22"),
					new ICommandExecutorI() {

				@Override
				public void execute(CommandInstanceI pr) throws Exception {
					if (connectOrReconnect()) {
						FileOutputStream fos = null;
						try {
							List<String> al = engineAPI.getLstDeliveries(null);
							String fileName = null;

							// If the file cannot be opened, fileName is reset to null and the
							// listing silently goes to the console instead.
							try {
								fileName = pr.getParameterValue(0);
								if (fileName != null) {
									fos = new FileOutputStream(fileName);
								}
							} catch (Exception e) {
								fileName = null;
							}

							if (al != null) {

								Iterator<String> it = al.iterator();
								while (it.hasNext()) {
									if (fileName == null) {
										out.println(it.next());
									} else {
										// Each name is written with the platform line separator
										// and converted to bytes with the default charset.
										fos.write(((String) it.next() + System.getProperty("line.separator")).getBytes());
									}
								}

								// The list returned by the engine is emptied once its entries have
								// been printed.
								al.clear();

								if (fileName != null)
									out.println(Messages.getString("InternalEngineCommandsI.23") + fileName);
							} else {
								// A null list, not an empty one, produces the "nothing found"
								// message; an empty list prints nothing except the file
								// confirmation.
								out.println(Messages.getString("InternalEngineCommandsI.24"));
							}
						} finally {
							if (fos != null) {
								fos.close();
							}
						}
					}
				}
			});
			commandParser.AddCommand(comGetLstDeliveries);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
		}

	}

	/**
	 *
	 * Define command :
	 *
	 * get list triggers [to < file>]
	 *
	 *
	 */
	void comGetLstTriggersDefine() {
		// Same console-or-file output scheme as the deliveries listing, but driven by the trigger
		// names from getLstTriggers.
		try {
			CommandI comGetLstTriggers = new CommandI("get list triggers", "get list triggers [to < file>]", Messages.getString("InternalEngineCommandsI.25"),
					new ICommandExecutorI() {

				@Override
				public void execute(CommandInstanceI pr) throws Exception {
					if (connectOrReconnect()) {
						FileOutputStream fos = null;
						try {
							List<String> al = engineAPI.getLstTriggers();

							String fileName = null;

							try {
								fileName = pr.getParameterValue(0);
								if (fileName != null) {
									fos = new FileOutputStream(fileName);
								}
							} catch (Exception e) {
								fileName = null;
							}

							// An empty list prints the "none" message instead of writing anything,
							// so no confirmation line appears in that case.
							if (al.isEmpty() == false) {

								Iterator<String> it = al.iterator();
								while (it.hasNext()) {
									if (fileName == null) {
										out.println(it.next());
									} else {
										fos.write(((String) it.next() + System.getProperty("line.separator")).getBytes());
									}
								}

								if (fileName != null)
									out.println(Messages.getString("InternalEngineCommandsI.26") + fileName);
							} else {
								out.println(Messages.getString("InternalEngineCommandsI.27"));
							}
						} finally {
							if (fos != null) {
								fos.close();
							}
						}
					}
				}
			}, true, Messages.getString("InternalEngineCommandsI.28"));
			commandParser.AddCommand(comGetLstTriggers);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
		}

	}

	/**
	 *
	 * Define command :
	 *
	 * get trigger detail <triggerName> [to < file>]
	 *
	 *
	 */
	void comGetTriggersDetailDefine() {
		// The trigger name is parameter 0 and the optional file is parameter 1.
		try {
			CommandI comGetLstTriggers = new CommandI("get trigger detail", "get trigger detail <triggerName> [to < file>]", Messages.getString("InternalEngineCommandsI.29"),
					new ICommandExecutorI() {

				@Override
				public void execute(CommandInstanceI pr) throws Exception {
					if (connectOrReconnect()) {
						String triggerName = pr.getParameterValue(0);
						// Without a name nothing is fetched; only the usage message is printed.
						if (triggerName == null) {
							out.println(Messages.getString("InternalEngineCommandsI.30"));
						} else {
							out.println(Messages.getString("InternalEngineCommandsI.31") + triggerName);
							FileOutputStream fos = null;
							try {
								// The raw detail map from the engine is wrapped in
								// EngineScheduleDetail, whose toString supplies the printed or
								// written text.
								IEngineScheduleDetail esd = new EngineScheduleDetail(engineAPI.getTriggerDetail(triggerName));

								String fileName = null;

								try {
									fileName = pr.getParameterValue(1);
									if (fileName != null) {
										fos = new FileOutputStream(fileName);
									}
								} catch (Exception e) {
									fileName = null;
								}

								if (fileName == null) {
									out.println(esd.toString());
								} else {
									fos.write((esd.toString() + System.getProperty("line.separator")).getBytes());
								}

								if (fileName != null)
									out.println(Messages.getString("InternalEngineCommandsI.32") + fileName);

							} finally {
								if (fos != null) {
									fos.close();
								}
							}
						}
					}
				}
			}, true, Messages.getString("InternalEngineCommandsI.34"));
			commandParser.AddCommand(comGetLstTriggers);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
		}

	}

	/**
	 *
	 * Define command :
	 *
	 * get delivery schedules <deliveryName> [to < file>]
	 *
	 *
	 */
	void comGetDeliverySchedulesDefine() {
		// Prints every schedule attached to one delivery; parameter 0 is the delivery name and
		// parameter 1 the optional output file.
		try {
			CommandI comGetLstTriggers = new CommandI("get delivery schedules", "get delivery schedules <deliveryName> [to < file>]", Messages.getString("InternalEngineCommandsI.35"),
					new ICommandExecutorI() {

				@Override
				public void execute(CommandInstanceI pr) throws Exception {
					if (connectOrReconnect()) {
						String deliveryName = pr.getParameterValue(0);
						if (deliveryName == null) {
							out.println(Messages.getString("InternalEngineCommandsI.36"));
						} else {
							out.println(Messages.getString("InternalEngineCommandsI.37") + deliveryName);
							FileOutputStream fos = null;
							try {
								// Each map in the returned list is wrapped and printed separately,
								// one schedule per line.
								List<Map<String, Object>> lst = engineAPI.getLstSchedules(deliveryName);

								String fileName = null;

								try {
									fileName = pr.getParameterValue(1);
									if (fileName != null) {
										fos = new FileOutputStream(fileName);
									}
								} catch (Exception e) {
									fileName = null;
								}

								// A null list prints the "none" message; an empty list prints
								// nothing except the file confirmation when a file was given.
								if (lst != null) {
									for (int i = 0; i < lst.size(); i++) {

										IEngineScheduleDetail esd = new EngineScheduleDetail(lst.get(i));
										if (fileName == null) {
											out.println(esd.toString());
										} else {
											fos.write((esd.toString() + System.getProperty("line.separator")).getBytes());
										}

									}

									if (fileName != null)
										out.println(Messages.getString("InternalEngineCommandsI.38") + fileName);
								} else {
									out.println(Messages.getString("InternalEngineCommandsI.39"));
								}

							} finally {
								if (fos != null) {
									fos.close();
								}
							}
						}
					}
				}
			});
			commandParser.AddCommand(comGetLstTriggers);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
		}

	}

	/**
	 * Start, stop or restart a service
	 */
	void operationService() {
		// The action word is parameter 0 and the service name parameter 1, even though the name
		// appears first in the message arguments below.
		try {
			CommandI command = new CommandI("<start|stop|restart> <name> service", "<start|stop|restart> <name> service ", Messages.getString("InternalEngineCommandsI.43"),
					new ICommandExecutorI() {
						@Override
						public void execute(CommandInstanceI pr) throws Exception {
							if (connectOrReconnect()) {
								String name = pr.getParameterValue(1);
								String action = pr.getParameterValue(0);
								try {
									engineAPI.manageService(action, name);
									out.println(String.format(Messages.getString("InternalEngineCommandsI.manageService"), name, action));
								} catch (Exception e) {
									out.println(e.getMessage());
									throw e;
								}
							}
						}
					});
			commandParser.AddCommand(command);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
			logger.warn("unexpected", e);
		}

	}

	/**
	 * Get deliveries
	 */
	void getDeliveries() {
		// Builds an eleven-column table from the engine's delivery map, which the query map can
		// restrict by id and repository.
		try {
			CommandI command = new CommandI("get deliveries [id <id1,id2,idn>]", "get deliveries [id <id1,id2,idn>] [format <format>] [repository <name>]",
					"get deliveries [id <id1,id2,idn>]",

					new ICommandExecutorI() {
						@Override
						public void execute(CommandInstanceI pr) throws Exception {
							if (connectOrReconnect()) {
								try {
									// For example "a,,b" becomes [a, b], because empty pieces are
									// dropped and " b" is trimmed to "b".
									String idsParam = pr.getParameterValue(0);
									Map<String, Object> ques = new HashMap<>();
									if (idsParam != null) {
										List<String> ids = new ArrayList<>();
										for (String id : idsParam.split(","))
											if ((id != null) && (!id.isEmpty()))
												ids.add(id.trim());
										ques.put("ids", ids);

									}
									// The repository sits in slot 2 and format in slot 1, matching
									// the order in which they appear in the usage text.
									String repository = pr.getParameterValue(2);
									if (repository != null)
										ques.put("dir", repository);

									// Only the values of the returned map are used; its keys are
									// ignored.
									Map<String, Map<String, Object>> map = engineAPI.getDeliveries(ques);

									// Keys double as the placeholders of a user format, so "%name"
									// or "%builddate" refer to these entries.
									Map<String, Column> columns = new HashMap<>();
									int position = 0;
									columns.put("name", new Column(position++, Messages.getString("InternalEngineCommandsI.60"), 0));
									columns.put("builduser", new Column(position++, Messages.getString("InternalEngineCommandsI.61"), 0));
									columns.put("configuration", new Column(position++, Messages.getString("InternalEngineCommandsI.62"), 0));
									columns.put("description", new Column(position++, Messages.getString("InternalEngineCommandsI.63"), 0));
									columns.put("id", new Column(position++, Messages.getString("InternalEngineCommandsI.64"), 0));
									columns.put("packageid", new Column(position++, Messages.getString("InternalEngineCommandsI.65"), 0));
									columns.put("processid", new Column(position++, Messages.getString("InternalEngineCommandsI.66"), 0));
									columns.put("username", new Column(position++, Messages.getString("InternalEngineCommandsI.67"), 0));
									columns.put("version", new Column(position++, Messages.getString("InternalEngineCommandsI.68"), 0));
									columns.put("builddate", new Column(position++, Messages.getString("InternalEngineCommandsI.69"), 0));
									columns.put("exportdate", new Column(position++, Messages.getString("InternalEngineCommandsI.70"), 0));

									// Absent dates become empty strings rather than being skipped,
									// which keeps every column at the same row count.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

									for (Map<String, Object> deliv : map.values()) {
										DeliveryExchange de = new DeliveryExchange(deliv);
										columns.get("name").datas.add(de.getName());
										columns.get("builduser").datas.add(de.getBuildUser());
										columns.get("configuration").datas.add(de.getConfiguration());
										columns.get("description").datas.add(de.getDescription());
										columns.get("id").datas.add(de.getId());
										columns.get("packageid").datas.add(de.getPackageId());
										columns.get("processid").datas.add(de.getProcId());
										columns.get("username").datas.add(de.getUserName());
										columns.get("version").datas.add(de.getVersion());
										if (de.getBuildDate() != null)
											columns.get("builddate").datas.add(sdf.format(de.getBuildDate()));
										else
											columns.get("builddate").datas.add("");
										if (de.getExportDate() != null)
											columns.get("exportdate").datas.add(sdf.format(de.getExportDate()));
										else
											columns.get("exportdate").datas.add("");
									}

									// A null format gives the default table with headers; any
									// other value is used as a per-row template.
									String format = pr.getParameterValue(1);
									out.println(formatList2(columns, format));

								} catch (Exception e) {
									logger.error(Messages.getString("InternalEngineCommandsI.129"), e);
									out.println(e.getMessage());
									throw e;
								}

							}
						}
					});
			commandParser.AddCommand(command);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
			logger.warn("unexpected", e);
		}
	}
	/**
	 * Get triggers
	 */
	void getTriggers() {
		// Same table machinery as getDeliveries, built from trigger details; its final arguments
		// register it with "get schedule detail" as the see-command text.
		try {
			CommandI command = new CommandI("get triggers [name <name1,name2,namen>] [format <format>]", "get triggers [name <name1,name2,namen>] [format <format>]",
					"get triggers [name <name1,name2,namen>] [format <format>]",

					new ICommandExecutorI() {
						@Override
						public void execute(CommandInstanceI pr) throws Exception {
							if (connectOrReconnect()) {
								// Parsed like the delivery ids: comma-separated, empty pieces
								// dropped, others trimmed; with no filter every trigger is listed.
								String idsParam = pr.getParameterValue(0);
								List<String> names = null;
								if (idsParam != null) {
									names = new ArrayList<>();
									for (String id : idsParam.split(","))
										if ((id != null) && (!id.isEmpty()))
											names.add(id.trim());
								}

								Map<String, Column> columns = new HashMap<>();
								int position = 0;
								columns.put("name", new Column(position++, Messages.getString("InternalEngineCommandsI.71"), 0));
								columns.put("deliveryname", new Column(position++, Messages.getString("InternalEngineCommandsI.72"), 0));
								columns.put("cronexpression", new Column(position++, Messages.getString("InternalEngineCommandsI.73"), 0));
								columns.put("executiontype", new Column(position++, Messages.getString("InternalEngineCommandsI.75"), 0));
								columns.put("starttime", new Column(position++, Messages.getString("InternalEngineCommandsI.76"), 0));
								columns.put("endtime", new Column(position++, Messages.getString("InternalEngineCommandsI.77"), 0));
								columns.put("nextexecution", new Column(position++, Messages.getString("InternalEngineCommandsI.78"), 0));
								columns.put("purgesize", new Column(position++, Messages.getString("InternalEngineCommandsI.79"), 0));
								columns.put("purgeunit", new Column(position++, Messages.getString("InternalEngineCommandsI.80"), 0));
								columns.put("jobname", new Column(position++, Messages.getString("InternalEngineCommandsI.81"), 0));

								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
								// Each trigger's details are fetched one at a time, so the engine
								// is called once for the name list and once per selected trigger.
								for (String triggerName : engineAPI.getLstTriggers()) {

									if (names == null || names.contains(triggerName)) {
										// Filtering happens on the client side, after the full
										// trigger list has been retrieved.
										EngineScheduleDetail detail = new EngineScheduleDetail(engineAPI.getTriggerDetail(triggerName));

										columns.get("jobname").datas.add(detail.getJobName());
										columns.get("name").datas.add(detail.getTriggerName());
										columns.get("deliveryname").datas.add(detail.getDeliveryName());
										columns.get("cronexpression").datas.add(detail.getCronExpression());
										columns.get("executiontype").datas.add(String.valueOf(detail.getExecutionType()));

										if (detail.getStartTime() != null)
											columns.get("starttime").datas.add(sdf.format(detail.getStartTime()));
										else
											columns.get("starttime").datas.add("");

										if (detail.getEndTime() != null)
											columns.get("endtime").datas.add(sdf.format(detail.getEndTime()));
										else
											columns.get("endtime").datas.add("");

										if (detail.getNextExecution() != null)
											columns.get("nextexecution").datas.add(sdf.format(detail.getNextExecution()));
										else
											columns.get("nextexecution").datas.add("");

										columns.get("purgesize").datas.add(detail.getPurgeSize());
										columns.get("purgeunit").datas.add(detail.getPurgeUnit());
									}
								}

								// Unlike the other listings, failures here are not caught, so
								// engine exceptions propagate without a printed message.
								String format = pr.getParameterValue(1);
								out.println(formatList2(columns, format));

							}
						}
					}, true, "get schedule detail");
			commandParser.AddCommand(command);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
			logger.warn("unexpected error", e);
		}
	}
	/**
	 * Get services
	 */
	void getServices() {
		// Lists each service's name, status and duration as returned by getServicesInformations.
		try {
			CommandI command = new CommandI("get services ", "get services [name <name>] [format <format>]", "get services [name <name>] [format <format>]",

					new ICommandExecutorI() {
						@Override
						public void execute(CommandInstanceI pr) throws Exception {
							if (connectOrReconnect()) {
								try {
									String name = pr.getParameterValue(0);
									Map<String, Column> columns = new HashMap<>();
									int position = 0;
									columns.put("name", new Column(position++, Messages.getString("InternalEngineCommandsI.82"), 0));
									columns.put("status", new Column(position++, Messages.getString("InternalEngineCommandsI.83"), 0));
									// The duration column reuses position 2 without advancing the
									// counter, which is fine because it is the last column.
									columns.put("duration", new Column(position, Messages.getString("InternalEngineCommandsI.84"), 0));

									// Each entry is an array read as [name, status, duration].
									engineAPI.getServicesInformations(name).forEach(i -> {
										// The name is passed to the engine and the results are
										// also filtered locally by an exact match on the first
										// element; a null name keeps every entry.
										boolean ok = name == null;
										if ((name != null) && (i[0].equals(name)))
											ok = true;
										if (ok) {
											columns.get("name").datas.add(i[0]);
											columns.get("status").datas.add(i[1]);
											columns.get("duration").datas.add(i[2]);
										}
									});
									String format = pr.getParameterValue(1);
									out.println(formatList2(columns, format));

								} catch (Exception ex) {
									logger.error("Failed to list services state", ex);
									throw ex;
								}
							}
						}
					});
			commandParser.AddCommand(command);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
			logger.warn("unexpected", e);
		}
	}

	/**
	 * Stop runtime
	 */
	void comRuntime() {
		// Stops the runtime; mode 1 is the plain form, and mode 2 is chosen when the "wait
		// sessions" part is present.
		try {
			CommandI command = new CommandI("stop runtime [wait sessions] ", "stop runtime [wait sessions] ", "stop runtime [wait sessions] ",

					new ICommandExecutorI() {
						@Override
						public void execute(CommandInstanceI pr) throws Exception {
							if (connectOrReconnect()) {
								// Only the presence of parameter 0 matters; its text is never
								// read.
								int mode = 1;
								String modeParam = pr.getParameterValue(0);
								if (modeParam != null) {
									mode = 2;
								}
								try {

									out.println(Messages.getString("InternalEngineCommandsI.85"));
									Map<String, Object> parameters = new HashMap<>();
									parameters.put("type", 0);
									// Together with kill runtime, three mode values are sent with
									// type 0: 0 from kill, 1 from stop, 2 from stop with waiting.
									parameters.put("mode", mode);
									engineAPI.stopEngine(parameters);
								} catch (Exception e) {
									// Prefers the exception's own message, falls back to the
									// cause's message, and prints nothing when both are null.
									if (e.getMessage() != null)
										out.println(e.getMessage());
									else if (e.getCause() != null)
										out.println(e.getCause().getMessage());
									logger.error(Messages.getString("InternalEngineCommandsI.129"), e);
									throw e;

								}
							}
						}
					});
			commandParser.AddCommand(command);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
			logger.warn("unexpected", e);
		}
	}

	/**
	 * kill runtime
	 */
	void comKillRuntime() {
		// Same stop call as comRuntime but with mode 0.
		try {
			CommandI command = new CommandI("kill runtime", "kill runtime", Messages.getString("InternalEngineCommandsI.87"),

					new ICommandExecutorI() {
						@Override
						public void execute(CommandInstanceI pr) throws Exception {
							if (connectOrReconnect()) {
								try {
									out.println(Messages.getString("InternalEngineCommandsI.86"));
									Map<String, Object> parameters = new HashMap<>();
									parameters.put("type", 0);
									parameters.put("mode", 0);
									engineAPI.stopEngine(parameters);
								} catch (Exception e) {
									if (e.getMessage() != null)
										out.println(e.getMessage());
									else if (e.getCause() != null)
										out.println(e.getCause().getMessage());
									logger.error(Messages.getString("InternalEngineCommandsI.129"), e);
									throw e;

								}
							}
						}
					});
			commandParser.AddCommand(command);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
			logger.warn("unexpected", e);
		}
	}

	/** Display data like a table, optionally using a user format
	 */
	public static String formatList2(Map<String, Column> cols, String format) {
		// A null format gives the fixed layout; any other string is used as a per-row template.
		if (format == null)
			return formatList(new ArrayList<>(cols.values()));
		String ret = "";
		if (cols.size() > 0) {
			List<Column> list = new ArrayList<>(cols.values());
			// Any "#" in the template turns on padding, and widths are then the longest data value
			// only; headers are not printed in this mode.
			boolean pad = format.contains("#");
			if (pad)
				determineColSize(list, false);
			// The row count comes from whichever column the map's iteration order puts first, so
			// all columns must hold equal counts or get(i) fails.
			int dataSize = list.get(0).datas.size();
			// Rows run from last to first, so output order is the reverse of insertion order.
			if (dataSize > 0)
				for (int i = dataSize - 1; i >= 0; i--) {

					// "%%" and "$$" are swapped for marker sequences first so that key
					// substitution cannot consume them, and they are restored below as a literal
					// "%" and "$".
					String tmp = format.replace("%%", "¤µ²");
					tmp = tmp.replace("$$","²µ¤");

					// Keys are visited in HashMap order; for each key "%key#" is replaced before
					// "%key", so the padded form is not left with a stray "#".
					for (String key : cols.keySet()) {
						Column col = cols.get(key);
						String value = col.datas.get(i);
						value = value == null ? "" : value;
						int colType = col.type;
						// For example, with maxSize 6 and type 0, "%name#" receives the result of
						// rpad("ab", 6, " ").
						if (pad) {
							if (colType == 0)
								tmp = tmp.replace("%" + key + "#", ActionCodeTypeI.rpad(value, col.maxSize, " "));
							else
								tmp = tmp.replace("%" + key + "#", ActionCodeTypeI.lpad(value, col.maxSize, " "));
						}
						// This also replaces "%key" even when padding is on, so either form can
						// appear in a template.
						tmp = tmp.replace("%" + key, value);

					}
					tmp = tmp.replace("¤µ²", "%");
					tmp = tmp.replace("²µ¤", "$");
					
					// The two-character sequences backslash-n and backslash-t typed in a format
					// become a real newline and tab, e.g. "%name\t%status" yields
					// "s1<TAB>RUNNING".
					tmp = tmp.replace("\\n", "\n");
					tmp = tmp.replace("\\t", "\t");
					ret += tmp + "\n";
				}
		}
		ret += "\n";
		return ret;
	}

	/**
	 * Computes each column's maxSize as the longest non-null value, starting from the header
	 * length when useHeaderSize is true.
	 */
	private static void determineColSize(List<Column> cols, boolean useHeaderSize) {
		if (cols.size() > 0) {
			for (int col = 0; col < cols.size(); col++) {
				Column column = cols.get(col);
				// For example, values "ab" and "abcdef" give 6 either way, but a four-character
				// header with only "ab" gives 4 when headers count and 2 when they do not.
				if (useHeaderSize)
					column.maxSize = column.header.length();
				else
					column.maxSize = 0;
				if (column.datas.size() > 0) {
					for (int row = 0; row < column.datas.size(); row++) {
						String data = column.datas.get(row);
						// Null values are ignored here and print as empty strings later.
						if (data != null)
							if (data.length() > column.maxSize)
								column.maxSize = data.length();
					}
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Default layout: columns sorted by position, a padded header line, then data rows in reverse
	 * insertion order, each cell followed by one space.
	 */
	private static String formatList(List<Column> cols) {

		// The list is sorted in place; formatList2 passes a fresh copy of the map values, so the
		// caller's map is untouched.
		Collections.sort(cols);

		String ret = "";
		if (cols.size() > 0) {
			// Header length counts toward width here, so a column is never narrower than its
			// header.
			determineColSize(cols, true);

			for (int i = 0; i < cols.size(); i++)
				ret += ActionCodeTypeI.rpad(cols.get(i).header, cols.get(i).maxSize, " ") + " ";
			ret += "\n";
			// Row count comes from the first column by position; shorter columns get an empty cell
			// instead of failing.
			int dataSize = cols.get(0).datas.size();
			if (dataSize > 0) {

				// The same reverse traversal as formatList2, so both layouts show rows in the same
				// order.
				for (int i = dataSize - 1; i >= 0; i--) {
					for (int j = 0; j < cols.size(); j++) {
						Column col = cols.get(j);

						String value = "";
						if (col.datas.size() > i) {
							value = col.datas.get(i);

						} else
							System.out.print("");

						value = value == null ? "" : value;
						int colType = col.type;
						// Type 0 uses rpad and any other type uses lpad, with the column width as
						// the target length.
						if (colType == 0)
							ret += ActionCodeTypeI.rpad(value, col.maxSize, " ") + " ";
						else
							ret += ActionCodeTypeI.lpad(value, col.maxSize, " ") + " ";

					}
					ret += "\n";
				}
			}
		}
		ret += "\n";
		return ret;

	}

	/**
	 * Builds the session table columns; the two error columns are added only when error is true,
	 * which getSessions derives from the format.
	 */
	public static Map<String, Column> createSessionsColumns(boolean error) {
		Map<String, Column> columns = new HashMap<>();
		int position = 0;
		columns.put("name", new Column(position++, Messages.getString("InternalEngineCommandsI.88"), 0));
		columns.put("status", new Column(position++, Messages.getString("InternalEngineCommandsI.89"), 0));
		columns.put("begindate", new Column(position++, Messages.getString("InternalEngineCommandsI.90"), 0));
		columns.put("enddate", new Column(position++, Messages.getString("InternalEngineCommandsI.91"), 0));
		columns.put("configuration", new Column(position++, Messages.getString("InternalEngineCommandsI.92"), 0));
		columns.put("id", new Column(position++, Messages.getString("InternalEngineCommandsI.93"), 0));
		columns.put("deliveryid", new Column(position++, Messages.getString("InternalEngineCommandsI.94"), 0));
		columns.put("runtimehost", new Column(position++, Messages.getString("InternalEngineCommandsI.95"), 0));
		// Port, iteration and both return-code columns use type 1 and therefore go through lpad in
		// the fixed layout.
		columns.put("runtimeport", new Column(position++, Messages.getString("InternalEngineCommandsI.96"), 1));
		columns.put("executionmode", new Column(position++, Messages.getString("InternalEngineCommandsI.97"), 0));
		columns.put("guesthost", new Column(position++, Messages.getString("InternalEngineCommandsI.98"), 0));
		columns.put("iter", new Column(position++, Messages.getString("InternalEngineCommandsI.99"), 1));
		columns.put("launchmode", new Column(position++, Messages.getString("InternalEngineCommandsI.100"), 0));
		columns.put("parentid", new Column(position++, Messages.getString("InternalEngineCommandsI.101"), 0));
		columns.put("parsentiter", new Column(position++, Messages.getString("InternalEngineCommandsI.102"), 0));
		columns.put("parentiter", new Column(position++, Messages.getString("InternalEngineCommandsI.103"), 0));
		columns.put("logversion", new Column(position++, Messages.getString("InternalEngineCommandsI.104"), 0));
		// After this entry the counter has reached 18, so returnCode gets position 18 and the two
		// status-code keys keep distinct positions.
		columns.put("returncode", new Column(position++, Messages.getString("InternalEngineCommandsI.105"), 1));
		// Both spellings of the return-code key exist, so a format may use either.
		columns.put("returnCode", new Column(position, Messages.getString("InternalEngineCommandsI.105"), 1));
		if (error) {
			// Positions come from the current key count: 19 for errormessage, then 20 for
			// exception, which places them after every other column.
			columns.put("errormessage", new Column(columns.keySet().size(), Messages.getString("InternalEngineCommandsI.106"), 0));
			columns.put("exception", new Column(columns.keySet().size(), Messages.getString("InternalEngineCommandsI.107"), 0));
		}
		return columns;
	}

	/**
	 * Appends one session's values as a new row in every column and, when error columns exist,
	 * looks up the failure message and stack trace of the action that caused the failure.
	 */
	@SuppressWarnings("unused")
	public static void fillSessionsColumns(Map<String, Column> columns, Map<String, Object> session, SimpleDateFormat sdf, IEngineClient engineAPI2) {
		SessionDataExchange sde = new SessionDataExchange(session);
		int i = 0;
		columns.get("name").datas.add(sde.getName());
		// The status column shows a label from getStringEngineStatus while both return-code
		// columns hold the raw number, e.g. -1 gives "ERROR" and "-1".
		columns.get("status").datas.add(getStringEngineStatus(sde.getStatus()));
		columns.get("returncode").datas.add(String.valueOf(sde.getStatus()));
		columns.get("returnCode").datas.add(String.valueOf(sde.getStatus()));

		if (sde.getBeginDate() != null)
			columns.get("begindate").datas.add(sdf.format(sde.getBeginDate()));
		else
			columns.get("begindate").datas.add("");

		if (sde.getEndDate() != null)
			columns.get("enddate").datas.add(sdf.format(sde.getEndDate()));
		else
			columns.get("enddate").datas.add("");

		columns.get("configuration").datas.add(sde.getConfiguration());
		columns.get("id").datas.add(sde.getId());
		columns.get("deliveryid").datas.add(sde.getDeliveryId());
		columns.get("runtimehost").datas.add(sde.getEngineHost());
		columns.get("runtimeport").datas.add(String.valueOf(sde.getEnginePort()));
		columns.get("executionmode").datas.add(sde.getExecutionMode());
		columns.get("guesthost").datas.add(sde.getGuestHost());
		columns.get("iter").datas.add(String.valueOf(sde.getIter()));
		columns.get("launchmode").datas.add(sde.getLaunchMode());
		columns.get("parentid").datas.add(sde.getParentSessionId());
		columns.get("parsentiter").datas.add(String.valueOf(sde.getParentSessionIter()));
		columns.get("parentiter").datas.add(String.valueOf(sde.getParentSessionIter()));
		columns.get("logversion").datas.add(sde.getVersion());
		// The error lookup runs only when createSessionsColumns was asked for the error columns.
		if ((columns.get("errormessage") != null) || (columns.get("exception") != null)) {
			boolean ok = false;
			try {
				if (engineAPI2 != null) {
					// Lookup chain: root session variables give the failing action's id, the
					// action id gives its name, and that name selects matching entries from the
					// session error list.
					Map<String, Map<String, Object>> ret = engineAPI2.getLstRootSessionVariables(sde.getId());
					if (ret != null) {
						// The variable is looked up under its exact key first and then under the
						// same key with a trailing space.
						Map<String, Object> map = ret.get("CORE_SESSION_FAILURE_CAUSE_ACTION_ID");
						if (map == null) {
							map = ret.get("CORE_SESSION_FAILURE_CAUSE_ACTION_ID ");
						}
						if (map != null) {

							String actionId = (String) map.get("value");
							if (actionId != null) {
								Map<String, Object> actionInfo = engineAPI2.getActionExtInfo(sde.getId(), actionId);
								if (actionInfo != null) {
									String actionName = (String) actionInfo.get("name");

									// Each error entry is paired with the "source" value of its
									// action's stack-trace variable, or an empty string when that
									// variable has no such key.
									Map<String, Map<String, Object>> sessionErrors = engineAPI2.getLstSessionErrors(sde.getId());
									for (Map.Entry<String, Map<String, Object>> sessionEntry : sessionErrors.entrySet()) {
										String exception = "";
										Map<String, Object> stackTraceVariable = engineAPI2.getActionVariable(sde.getId(), sessionEntry.getKey(), VariableType.CORE_STACK_TRACE.getName());
										for (String key : stackTraceVariable.keySet()) {
											if ("source".equals(key)) {
												exception = (String) stackTraceVariable.get(key);
												break;
											}
										}

										// the error variable name is the action name followed by "/<variable>"
										String varname = (String) sessionEntry.getValue().get("name");
										// The owning action is the part of the error variable name
										// before the last "/", e.g. "A/msg" gives "A"; a name
										// without "/" throws, and the catch below falls through to
										// the empty values.
										String actionVarName = varname.substring(0, varname.lastIndexOf("/"));
										if (actionName.equals(actionVarName)) {
											columns.get("errormessage").datas.add((String) sessionEntry.getValue().get("value"));
											columns.get("exception").datas.add(exception);
											ok = true;
										}
									}
									// This return still passes through finally, which adds empty
									// values if no error entry matched the action.
									return;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// empty data is added in finally
			} finally {
				// Any path that found no match, including a null client, missing variables or an
				// exception, adds one empty value to each error column so row counts stay aligned.
				if (!ok) {
					columns.get("errormessage").datas.add("");
					columns.get("exception").datas.add("");
				}
			}
		}
	}

	/**
	 * Get list of sessions with some filters
	 */
	void getSessions() {

		try {
			// Parameters are read by position in exactly the order of this usage text, so
			// reordering it would shift every value read below.
			CommandI command = new CommandI(
					"get sessions [name <name>] [id <id1,id2,idn>] [status <running,error,done,stopped>] [duration <min>] [to <max>] [limit <limit>] [format <format>] [configuration <configuration>]",
					"get sessions [name <name>] [id <id1,id2,idn>] [status <running,error,done,stopped>] [duration <min>] [to <max>] [limit <limit>] [format <format>] [configuration <configuration>]",
					Messages.getString("InternalEngineCommandsI.108"),

					new ICommandExecutorI() {
						@Override
						public void execute(CommandInstanceI pr) throws Exception {
							if (connectOrReconnect()) {
								try {
									SessionFilterCriteria sfc = new SessionFilterCriteria();

									// The index is advanced once per slot, giving 0 name, 1 ids, 2
									// status, 3 min duration, 4 max duration, 5 limit, 6 format, 7
									// configuration.
									int index = 0;
									sfc.setSessName(pr.getParameterValue(index++));
									String idsParam = pr.getParameterValue(index++);
									String statusFilter = pr.getParameterValue(index++);
									String minduration = pr.getParameterValue(index++);
									String maxduration = pr.getParameterValue(index++);
									String limit = pr.getParameterValue(index++);
									String format = pr.getParameterValue(index++);
									sfc.setSessConfigName(pr.getParameterValue(index++));

									// Ids are split, filtered and trimmed the same way as in get
									// deliveries.
									if (idsParam != null) {
										List<String> ids = new ArrayList<>();
										for (String id : idsParam.split(","))
											if ((id != null) && (!id.isEmpty()))
												ids.add(id.trim());

										sfc.setLstSession(ids);
									}

									if (statusFilter != null) {
										List<Integer> status = new ArrayList<>();

										// Status words are matched case-insensitively: running 2,
										// error -1, stopped -2, done or executed 1.
										for (String state : statusFilter.split(","))
											if ((state != null) && (!state.isEmpty())) {
												if (state.toLowerCase().equals("running"))
													status.add(2);
												else if (state.toLowerCase().equals("error"))
													status.add(-1);
												else if (state.toLowerCase().equals("stopped"))
													status.add(-2);
												else if ((state.toLowerCase().equals("done")) || (state.toLowerCase().equals("executed")))
													status.add(1);
												else {
													// An unknown word prints a message and ends the
													// command without querying the engine, even when
													// other words were valid.
													out.println("status: " + state + " not supported");
													return;
												}
											}
										sfc.setLstStatus(status);
									}

									// The query is always restricted to the current engine.
									sfc.setCurrentEngine(true);

									SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

									if (minduration != null) {
										try {
											// Durations must parse as longs; a bad value prints a
											// message and rethrows the NumberFormatException.
											sfc.setMinDuration(Long.valueOf(minduration));
										} catch (NumberFormatException e) {
											out.println(Messages.getString("InternalEngineCommandsI.109") + minduration + Messages.getString("InternalEngineCommandsI.110"));
											throw e;
										}
									}

									if (maxduration != null) {
										try {
											sfc.setMaxDuration(Long.valueOf(maxduration));
										} catch (NumberFormatException e) {
											out.println(Messages.getString("InternalEngineCommandsI.111") + maxduration + Messages.getString("InternalEngineCommandsI.112"));
											throw e;
										}
									}

									// A non-numeric limit throws NumberFormatException from
									// Integer.valueOf; values above 1000 are rejected with a
									// message and an exception.
									if (limit != null) {
										if (Integer.valueOf(limit) > 1000) {
											out.println(Messages.getString("InternalEngineCommandsI.113"));
											throw new Exception(Messages.getString("InternalEngineCommandsI.114"));
										}
										sfc.setNbSessions(Integer.valueOf(limit));
									} else {
										// Without a limit at most 20 sessions are requested.
										sfc.setNbSessions(20);
									}
									try {
										Map<String, Map<String, Object>> ret = engineAPI.getLstSession(sfc.toMap());

										// The extra error lookups run only when the format names
										// errormessage or exception; a null format never triggers
										// them, so the default table has no error columns.
										Map<String, Column> columns = createSessionsColumns(format != null && (format.contains("errormessage") || format.contains("exception")));
										for (Map<String, Object> session : ret.values()) {
											fillSessionsColumns(columns, session, sdf, engineAPI);
										}
										out.println(formatList2(columns, format));

									} catch (Exception e) {
										out.println(e.getMessage());
										throw e;
									}

								} catch (Exception ex) {
									throw ex;
								}

							}
						}
					});
			commandParser.AddCommand(command);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
			logger.warn("unexpected", e);
		}

	}

	/**
	 * Display a readable session engine status from intStatus.
	 */
	public static String getStringEngineStatus(final int intStatus) {
		// Maps numeric session states to labels; the same numbers are used by the status filters
		// in get sessions and by the purge commands.
		String result = "";

		// For example 9 gives "PREPARING" and -4 gives "DEAD".
		switch (intStatus) {
		case 1:
			result = "EXECUTED";
			break;

		case -1:
			result = "ERROR";
			break;

		case 2:
			result = "RUNNING";
			break;

		case -2:
			result = "STOPPED";
			break;

		case 0:
			result = "NEVER_EXECUTED";
			break;

		case 9:
			result = "PREPARING";
			break;

		case 10:
			result = "PREPARED";
			break;

		case -4:
			result = "DEAD";
			break;
		case 6:
			result = "PAUSED";
			break;

		// Any number not listed, such as 3, gives "OTHER".
		default:
			result = "OTHER";
			break;
		}

		return result;
	}

	/**
	 * Define command :
	 *
	 * Schedule purge keep <number> <minute|hour|day|session> cron <cronExpression> [sessionname <name,name2,...>] [status <done,error,killed,dead>]
	 * [on host <hostname>] [port <hostport>] [currentRuntime]
	 *
	 */
	@SuppressWarnings("unchecked")
	void comSchedulePurgeLogCronDefine() {
		try {
			// Parameters are read by slot: 0 size, 1 unit, 2 cron, 3 session names, 4 status, 5
			// host, 6 port, 7 currentRuntime.
			CommandI command = new CommandI(
					"schedule purge", //$NON-NLS-1$
					"schedule purge keep <number> <minute|hour|day|session>  cron <cronExpression> [sessionname <name,name2,...>] [status <done,error,killed,dead>] [on host <hostname>] [port <hostport>] [currentRuntime]", //$NON-NLS-1$
					Messages.getString("InternalEngineCommandsI.115"), //$NON-NLS-1$
					new ICommandExecutorI() {
						@Override
						public void execute(CommandInstanceI pr) throws Exception {

							if (connectOrReconnect()) {
								try {
									Map purgePolicy = new HashMap();

									// The size is passed on as text; it is not parsed or checked
									// here.
									String size = pr.getParameterValue(0);
									purgePolicy.put("size", size); //$NON-NLS-1$
									String unit = pr.getParameterValue(1);
									// With no unit given, "day" is used.
									unit = unit == null ? "day" : unit;
									purgePolicy.put("unit", unit); //$NON-NLS-1$
									String cronExpression = pr.getParameterValue(2);
									String sessionName = pr.getParameterValue(3);
									if (sessionName != null) {
										// Names become numbered filter maps, e.g. "a,b" gives
										// {"0": {filter: a}, "1": {filter: b}}; pieces are not
										// trimmed.
										String[] tabSessionName = sessionName.split(","); //$NON-NLS-1$
										Map<String, Map<String, Object>> mapSessionName = new HashMap<>();
										int i = 0;
										for (String session : tabSessionName) {
											Map<String, Object> mapDetail = new HashMap<>();
											mapDetail.put("filter", session);
											mapSessionName.put(String.valueOf(i++), mapDetail);
										}
										purgePolicy.put("purgeSessionName", mapSessionName); //$NON-NLS-1$
									}

									// The port must parse as an int; otherwise the
									// NumberFormatException is caught below, printed and rethrown.
									String hostPort = pr.getParameterValue(6);
									if (hostPort != null) {
										purgePolicy.put("port", Integer.parseInt(hostPort)); //$NON-NLS-1$
									}

									String hostName = pr.getParameterValue(5);
									if (hostName != null) {
										purgePolicy.put("host", hostName); //$NON-NLS-1$
									}

									// Matching is by substring and the list is built in fixed
									// order, so "dead,done" gives [1, -4] and unknown words are
									// ignored.
									String status = pr.getParameterValue(4);
									if (status != null) {
										List<Integer> list = new ArrayList<>();
										// Here "killed" maps to -2, the value get sessions labels
										// "stopped".
										if (status.toLowerCase().contains("done")) { //$NON-NLS-1$
											list.add(1);
										}
										if (status.toLowerCase().contains("error")) { //$NON-NLS-1$
											list.add(-1);
										}
										if (status.toLowerCase().contains("killed")) { //$NON-NLS-1$
											list.add(-2);
										}
										if (status.toLowerCase().contains("dead")) { //$NON-NLS-1$
											list.add(-4);
										}
										purgePolicy.put("purgeStatusList", list); //$NON-NLS-1$
									}

									// Only the presence of the flag is recorded, with whatever
									// text the parser stored in that slot.
									String currentRuntime = pr.getParameterValue(7);
									if (currentRuntime != null) {
										purgePolicy.put("currentRuntime", currentRuntime); //$NON-NLS-1$
									}

									SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); //$NON-NLS-1$

									String jobName = null;

									List<Map<String, Object>> lst = new ArrayList<>();
									// A single schedule entry carries the cron expression and a
									// null job name, and it is sent as a map in a one-element
									// list.
									IEngineScheduleDetail esd = new EngineScheduleDetail(1);
									esd.setCronExpression(cronExpression);
									esd.setJobName(jobName);
									lst.add(esd.toMap());

									String ret;

									// The same null job name goes both into the schedule entry and
									// as the first argument.
									engineAPI.schedulePurgeLog(jobName, lst, purgePolicy);

								} catch (Exception e) {
									out.println(e.getMessage());
									throw e;
								}
							}
						}
					});
			commandParser.AddCommand(command);

		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
			logger.warn("unexpected", e); //$NON-NLS-1$
		}
	}

	/**
	 * Prepare a purge map from command for standart or scheduled purge
	 * 
	 * @param pr
	 * @param schedule :true if this is a sheduled purge
	 * @return Map : the purge Map
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	Map preparePurgeMap(CommandInstanceI pr, boolean schedule) throws Exception {
		// Builds a purge policy map; the positions of the later parameters shift by one depending
		// on schedule.
		Map purgePolicy = new HashMap();

		int k = 0;
		String size = pr.getParameterValue(k++);
		String unit = pr.getParameterValue(k++);
		// With schedule true, cron takes slot 2 and session names, status and currentRuntime take
		// 3, 4 and 5; without it they take 2, 3 and 4.
		String cronExpression = schedule ? pr.getParameterValue(k++) : null;
		String sessionName = pr.getParameterValue(k++);
		String status = pr.getParameterValue(k++);
		String currentRuntime = pr.getParameterValue(k++);
		String jobName = null;

		purgePolicy.put("size", size); //$NON-NLS-1$
		// Host and port come from the pHost and pPort fields rather than from the command, and are
		// stored even when null.
		purgePolicy.put("host", pHost); //$NON-NLS-1$
		purgePolicy.put("port", pPort); //$NON-NLS-1$
		unit = unit == null ? "day" : unit;
		purgePolicy.put("unit", unit); //$NON-NLS-1$

		Map<String, Map<String, Object>> mapSessionName = new HashMap<>();

		if (sessionName != null) {
			String[] tabSessionName = sessionName.split(","); //$NON-NLS-1$

			int i = 0;
			for (String session : tabSessionName) {
				Map<String, Object> mapDetail = new HashMap<>();
				mapDetail.put("filter", session);
				mapSessionName.put(String.valueOf(i++), mapDetail);
			}
			purgePolicy.put("purgeSessionName", mapSessionName); //$NON-NLS-1$
		}

		List<Integer> list = new ArrayList<>();
		if (status != null) {
			// Unlike comSchedulePurgeLogCronDefine, each comma piece is trimmed and must match
			// exactly; any other word aborts with an exception.
			for (String statusItem : status.split(",")) {
				String lowerStatus = statusItem.trim().toLowerCase();
				if (lowerStatus.equals("done")) //$NON-NLS-1$
					list.add(1);
				else if (lowerStatus.equals("error")) //$NON-NLS-1$
					list.add(-1);
				else if (lowerStatus.equals("killed")) //$NON-NLS-1$
					list.add(-2);
				else if (lowerStatus.equals("dead")) //$NON-NLS-1$
					list.add(-4);
				else {
					// The exception text embeds the rejected word after trimming and lowercasing,
					// e.g. " Foo" is reported as "foo".
					throw new Exception(Messages.getString("InternalEngineCommandsI.117") + lowerStatus
							+ Messages.getString("InternalEngineCommandsI.118")); //$NON-NLS-1$
				}
			}

			purgePolicy.put("purgeStatusList", list); //$NON-NLS-1$
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); //$NON-NLS-1$

		// Stored even when null, so the key is always present in the returned map.
		purgePolicy.put("currentRuntime", currentRuntime);

		return purgePolicy;
	}

	/**
	 * Execute command in file.(group command)
	 *
	 *
	 */
	void comExecuteCommandFileDefine() {
		// Runs a file of commands one line at a time, in file order.
		try {
			CommandI comExecuteCommandFile = new CommandI("execute commands file", "execute commands in file < file>", Messages.getString("InternalEngineCommandsI.125"),
					new ICommandExecutorI() {
						@Override
						public void execute(CommandInstanceI pr) throws Exception {
							try {
								String fileName = pr.getParameterValue(0);

								// The file is read as UTF-8, and both the stream and the scanner
								// are closed when the block ends.
								try (FileInputStream fis = new FileInputStream(fileName); Scanner scanner = new Scanner(fis, "UTF-8")) {

									while (scanner.hasNextLine()) {
										String line = scanner.nextLine();
										// Spaces and tabs are stripped only for this test, so
										// lines that are blank or start with "#" are skipped while
										// other lines run exactly as written.
										if (!line.replaceAll("[ \\t]*", "").startsWith("#") && !line.replaceAll("[ \\t]*", "").equals(""))
											executeCommand(line);
									}

								} catch (FileNotFoundException e) {
									// A missing file prints a message and is rethrown; errors on
									// single lines do not stop the loop, because executeCommand
									// catches them.
									out.println(Messages.getString("InternalEngineCommandsI.126"));
									throw e;
								} catch (SecurityException e) {
									out.println(Messages.getString("InternalEngineCommandsI.127") + e.getMessage());
									throw e;
								} catch (Exception e) {
									throw e;
								}
							} catch (Exception ex) {
								throw ex;
							}

						}
					});
			commandParser.AddCommand(comExecuteCommandFile);
		} catch (CommandParserExceptionI e) {
			out.println(MSG_SYNTAX_ERROR);
		}
	}

	/**
	 * Catches every exception from executeCommandWithException and prints its message, so callers
	 * learn of failures only through the output stream.
	 */
	public boolean executeCommand(String args) {
		boolean ret = false;
		try {
			executeCommandWithException(args);
		} catch (Exception e) {
			out.println(e.getMessage());
		}
		return ret;
	}

	public void executeCommandWithException(String args) throws Exception {
		// The annotation parser is tried first on the whole line.
		Object o = parser.parse(args);
		// Only a RuntimeCommand result is executed here, with the client, output stream and shared
		// context.
		if (o instanceof RuntimeCommand) {
			RuntimeCommand command = (RuntimeCommand) o;
			command.execute(this.engineAPI, out, this.ctx);
		} else {
			// Any other result, including null, sends the same line to the CommandI registry.
			InternalEngineCommandsI.this.commandParser.executeCommandLine(args);
		}
	}

	/**
	 *
	 * Define command :
	 *
	 * connect [to <host|connectionName>] [port <port>] [silent] [user <user>] [password <password>] [uncryptedPassword <password>]
	 */
	void comConnectDefine() {
		// Registers connect so that it parses and appears in help; its executor body is empty, so
		// running it here makes no connection.
		try {
			CommandI comConnect = new CommandI(
					"connect", //$NON-NLS-1$
					"connect [to <host|connectionName>] [port <port>] [silent] [user <user>] [password <password>] [uncryptedPassword <password>]", //$NON-NLS-1$
					Messages.getString("InternalEngineCommandsI.128"), //$NON-NLS-1$
					new ICommandExecutorI() {
						@Override
						public void execute(CommandInstanceI commandInstance) {
						}
					});

			commandParser.AddCommand(comConnect);
		} catch (CommandParserExceptionI e) {
			logger.error("unexpected", e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns true in every case, so each executor guarded by this check goes straight to its
	 * engine call.
	 */
	public boolean connectOrReconnect() {
		return true;
	}
}
