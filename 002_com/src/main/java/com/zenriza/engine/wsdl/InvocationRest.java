/*
 * Runs one REST delivery as an engine session and collects what the session produced. invoke
 * builds the session parameters, registers a stop handler that records status, response body,
 * headers, response code, output parameters, errors and warnings, initialises the session and
 * calls doRun. doRun evaluates each route's resource path, saves the request body to the one input
 * route's file, runs the engine and, for synchronous calls, streams the output route files back.
 * invoke's finally block deletes an unfinished prepared session, removes route files according to
 * the keep strategies, then calls clear, which nulls the references later calls would need.
 */
package com.zenriza.engine.wsdl;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.delivery.Delivery;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.action.IAction;
import com.zenriza.engine.remote.RemoteSessionManagement;
import com.zenriza.engine.userLog.UserLogManagerI;
import com.zenriza.runtime.wsdl.HttpRestDeliveryProperties;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.drarara.xdi.runtime.httpserver.RestInvocationHandler;

import jakarta.xml.ws.WebServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

public class InvocationRest extends InvocationCommon {

	/**
	 * state moves from NOTHING to PREPARED after initSession and to ENDED after the engine run,
	 * while RUNNING is compared with the first session status that was recorded.
	 */
	private static final int PREPARED = 0;
	private static final int NOTHING = -1;
	private static final int RUNNING = 1;
	private static final int ENDED = 2;

	void debug(String msg) {
		log.debug(() -> randomID + " - " + msg);
	}

	void debug(String msg, Throwable t) {
		log.debug(() -> randomID + " - " + msg, t);
	}

	void info(String msg) {
		log.info(() -> randomID + " - " + msg);
	}

	void info(String msg, Throwable t) {
		log.info(() -> randomID + " - " + msg, t);
	}

	void error(Throwable t) {
		log.error(randomID, t);
	}

	void error(String msg) {
		log.error(() -> randomID + " - " + msg);
	}

	void error(String msg, Throwable t) {
		log.error(() -> randomID + " - " + msg, t);

	}

	/**
	 * inputParameters is stored as given, not copied, so invoke adds the handler's params to the
	 * caller's map and clear later empties it.
	 */
	public InvocationRest(InputStream inputStream, OutputStream outputStream,
			Delivery delivery, String path, WsdlAPI wsdlAPI,
			Map<String, String> inputParameters, String userName, String clientHost) {
		this.clientHost = clientHost;
		this.variables = inputParameters;
		this.delivery = delivery;
		this.path = path;

		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.wsdlAPI = wsdlAPI;
		log = wsdlAPI.getLogger();
		// Until invoke replaces it with the session id, this id is the prefix of every log line.
		randomID = _UUID.INSTANCE.uniqueNum();
		this.userName=userName;

		info(Messages.getString("InvocationRest.0"));//$NON-NLS-1$
	}

	boolean isClear = false;

	/**
	 * isClear makes repeat calls do nothing. The variables map belongs to the caller and is
	 * emptied too; a failure to delete persistFile is logged, not thrown.
	 */
	public void clear() {
		if (!isClear) {
			isClear = true;
			delivery = null;
			inputStream = null;
			wsdlAPI = null;
			sessionId = null;
			if (variables != null) {
				variables.clear();
				variables = null;
			}
			if (resourcesEvaluated != null) {
				resourcesEvaluated.clear();

			}
			resourcesEvaluated = null;
			if (getParametersValues() != null) {
				getParametersValues().clear();

			}
			parametersValues = null;
			if (getOutputHeaderValues() != null) {
				getOutputHeaderValues().clear();
			}
			outputHeaderValues = null;
			responseBodyValue = null;
			mainEngine = null;

			if (persistFile != null) {
				try {
					Files.delete(persistFile.toPath());
				} catch (Exception e) {
					error(Messages.getString("InvocationRest.1") + persistFile.getAbsolutePath()); //$NON-NLS-1$
				}
			}
			persistFile = null;
		}
	}

	private boolean asynchronous = false;
	private Delivery delivery;
	private Map<String, String> variables;
	WsdlAPI wsdlAPI;

	long delay;
	Logger log;
	private String sessionId;

	private Map<String, IVariable> errors = new HashMap<String, IVariable>();

	public Map<String, IVariable> getErrors() {
		return errors;
	}

	String responseCode;

	/**
	 * A null or non-numeric code such as "OK" gives null instead of throwing.
	 */
	public Integer getResponseCode() {
		try {
			return Integer.valueOf(responseCode);
		} catch (Exception e) {
			return null;
		}
	}

	private Map<String, IVariable> warnings = new HashMap<String, IVariable>();
	/**
	 * Filled only by the stop handler; its first entry is the status that doRun and
	 * getSessionStatus read.
	 */
	private List<Integer> status = new ArrayList<Integer>();
	Map<Delivery.Route, String> resourcesUUID = new HashMap<Delivery.Route, String>();

	Map<Delivery.Parameter, String> parametersValues = new HashMap<Delivery.Parameter, String>();
	Map<String, String> outputHeaderValues = new HashMap<String, String>();
	byte[] responseBodyValue = null;

	private MainEngineI mainEngine;

	private int state = NOTHING;
	private File persistFile;
	long delayBeforeClear = 0;
	InputStream inputStream;
	private String randomID;
	private OutputStream outputStream;
	private String path;
	private String userName;
	private String clientHost;

	/**
	 * Needs a session already created by initSession; an unknown session id gives no engine and
	 * ends in a WebServiceException.
	 */
	protected void doRun(RestInvocationHandler handler) throws Exception {
		mainEngine = Global.engineServer.getMainEngine(getSessionId());

		if (mainEngine == null) {
			WebServiceException e = new WebServiceException(
					delivery.getName() + Messages.getString("InvocationRest.5")); //$NON-NLS-1$
			error(e);
			throw e;
		}

		// A new remote-session id is registered with the client host and user, and its info is
		// attached to the engine before the run.
		String remoteSessionUUID = UUID.randomUUID().toString();
		RemoteSessionManagement.INSTANCE.getRemote(remoteSessionUUID, clientHost, userName);
		mainEngine.setRemoteSessionInfo(
					RemoteSessionManagement.INSTANCE.getRemoteSessionInfo(remoteSessionUUID));

		boolean inputIsRead = false;
		// Routes without a resource are removed from the map so that clearRoute and writeRoutes
		// skip them. Each other resource expression is evaluated through the main action, so its
		// path can depend on session variables.
		for (Delivery.Route route : delivery.getRoutes()) {
			if (route.getResource() == null) {
				resourcesEvaluated.remove(route);
				continue;
			}
			debug("Resource evaluation: " + route.getResource()); //$NON-NLS-1$
			String evaluated = mainEngine.getMyAction().evaluateExpression(
					route.getResource());
			resourcesEvaluated.put(route, evaluated);
			debug("Resource evaluation result: " + evaluated); //$NON-NLS-1$

			// The request body is first copied to a uniquely named .dat file in the temporary
			// folder, and only then moved onto the evaluated path.
			String resourceUUID = Global.TEMPORARY_FOLDER + File.separator
					+ _UUID.INSTANCE.randomUUID(log) + ".dat"; //$NON-NLS-1$
			if (route.isInput()) {// IN

				// The request stream can be read only once, so a second input route fails the
				// call.
				if (inputIsRead) {
					WebServiceException e = new WebServiceException(
							delivery.getName() + Messages.getString("InvocationRest.6")); //$NON-NLS-1$
					error(e);
					throw e;
				}

				try (OutputStream os = new FileOutputStream(resourceUUID)) {
					copy(inputStream, os);
				}

				inputIsRead = true;

				// An existing destination is deleted first, because renameTo may fail when the
				// target already exists.
				File dest = new File(evaluated);
				if (dest.exists()) {
					debug("Resource " + evaluated + " already exists, erase..."); //$NON-NLS-1$ //$NON-NLS-2$

					try {
						Files.delete(dest.toPath());
					} catch (Exception e) {
						WebServiceException we = new WebServiceException(delivery.getName() + Messages.getString("InvocationRest.7") //$NON-NLS-1$
								+ dest.getAbsolutePath());

						error(we);

						throw we;
					}
				}
				try {
					debug("Resource: " + resourceUUID + " renamed to: " //$NON-NLS-1$ //$NON-NLS-2$
							+ dest.getAbsolutePath() + "..."); //$NON-NLS-1$
					boolean ret = new File(resourceUUID).renameTo(dest);
					if (!ret) {
						WebServiceException e = new WebServiceException(delivery.getName()
								+ Messages.getString("InvocationRest.8") + resourceUUID + Messages.getString("InvocationRest.9") + dest.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
						error(e);
						throw e;
					}
					debug("Resource: " + resourceUUID + " is renamed to: " //$NON-NLS-1$ //$NON-NLS-2$
							+ dest.getAbsolutePath());
				} catch (Exception e) {
					WebServiceException we = new WebServiceException(delivery.getName()
							+ Messages.getString("InvocationRest.10") + resourceUUID + " to:" //$NON-NLS-1$ //$NON-NLS-2$
							+ dest.getAbsolutePath(), e);
					error(we);
					throw we;
				}

			}
		}

		debug("Starting session " + getSessionId() + "..."); //$NON-NLS-1$ //$NON-NLS-2$

		// After the run returns, state becomes ENDED and the handler is told before any output is
		// written.
		mainEngine.runMainEngineSync(false, !isAsynchronous());
		this.state = ENDED;
		handler.handleDone(this);

		if (!isAsynchronous()) {
			// Relies on the stop handler having recorded a status. Output is written when the
			// first status equals RUNNING (1), or when the delivery asks for output even on error.
			boolean output = status.get(0) == RUNNING;
			debug("Invocation is ended, return outputMessage");

			if (output || delivery.isProduceOutputIfError()) {
				writeRoutes(outputStream);
			}
		}
	}

	/**
	 * Every failure leaves as a WebServiceException, and the error flag it sets decides which
	 * route files clearRoute keeps.
	 */
	public void invoke(RestInvocationHandler handler, String parentSessionId, String sessionName,
			Integer logLevel, UserLogManagerI.SynchMode synchLogMode) {

		WsdlAPI wsdlAPI = this.wsdlAPI;
		
		boolean error = false;
		try {
			
			info(Messages.getString("InvocationRest.2") + path); //$NON-NLS-1$

			Map<String, String> params = new HashMap<>();
			// The handler may fill params, which are merged into the variables passed to
			// initSession, so they become session variables.
			handler.handleDeliveryFound(delivery, params);
			
			variables.putAll(params);

			errors = new HashMap<String, IVariable>();
			warnings = new HashMap<>();
			status = new ArrayList<>();

			if (delivery == null) {
				throw new Exception(Messages.getString("InvocationRest.11")); //$NON-NLS-1$
			}

			
			Map<String, Object> parameters = new HashMap<String, Object>();

			parameters.put("launchMode", "WEB_SERVICE");
			parameters.put("executionMode", "MEMORY");
			parameters.put("guestHost", InetAddress.getLocalHost().getHostName());

			List<MainEngineI.EngineHandler> handlers = new ArrayList<MainEngineI.EngineHandler>();
			// Runs before the engine stops. It records the status, resets the earlier response
			// values and evaluates the root action's variables. Each mapper then takes the action
			// variable's value and falls back to the mapper's static value. For example, if the
			// response-code variable holds "201", responseCode becomes "201"; if it is absent or
			// null, the mapper's value is used instead.
			handlers.add(new MainEngineI.EngineHandler() {
				@Override
				public void beforeStoping(MainEngineI mainEngine) {
					try {

						status.add(mainEngine.getSessionStatus());
						getParametersValues().clear();
						getOutputHeaderValues().clear();
						responseBodyValue = null;
						IVariable coreRootVar = mainEngine.getEngineContext()
								.getVariable(
										VariableType.CORE_ROOT.getName());
						IAction mainAction = mainEngine.lstActions
								.get(coreRootVar.getValue());

						mainAction.evaluateActionVariables();

						HttpRestDeliveryProperties hrdp = delivery.getHttpRestDeliveryProperties();
						if (hrdp != null && hrdp.getResponseBodyMapper() != null) {
							IVariable bodyVar = mainAction
									.getActionVariable(hrdp.getResponseBodyMapper()
											.getParameterName());
							String value = null;
							if (bodyVar != null && bodyVar.getValue() != null) {
								value = bodyVar.getValue();
								// getBytes() with no argument encodes with the platform default
								// charset.
								responseBodyValue = value.getBytes();
							} else {
								responseBodyValue = hrdp.getResponseBodyMapper()
										.getValue() != null ? hrdp
										.getResponseBodyMapper().getValueBytes()
										: null;
							}

						}
						
						if (hrdp != null && hrdp.getOutputHeaderMapper() != null)  {
							for (HttpRestDeliveryProperties.ResponseParameterHeader param : hrdp.getOutputHeaderMapper()) {
								
								IVariable headerVar = mainAction
										.getActionVariable(param.getParameterName());
								
								String value = null;
								if (headerVar != null && headerVar.getValue() != null) {
									value = headerVar.getValue();
								} else {
									value = param.getValue();
								}	
								// A header whose variable and default are both null is left out
								// rather than sent as null.
								if (value != null) {
									getOutputHeaderValues().put(param.getHeaderName(), value);
								}
								debug("Output Param Header: " + param.getHeaderName() + "="+value);  //$NON-NLS-1$ //$NON-NLS-2$
							}
						}

						for (Delivery.Parameter param : delivery.getParameters()
								.values()) {
							IVariable paramVar = mainAction
									.getActionVariable(param
											.getName());
							String value = null;
							// Only parameters whose action variable has a non-null value are
							// recorded.
							if (paramVar != null && paramVar.getValue() != null) {
								value = paramVar.getValue();
								getParametersValues().put(param, value);
							}
							debug("Param: " + param.getName() + "="+value); //$NON-NLS-1$ //$NON-NLS-2$
						}

						Map<String, Variable> map = mainEngine
								.getLstSessionErrors();
						// Errors and warnings are copied into new Variable objects built from each
						// entry's map.
						for (Map.Entry<String, Variable> e : map.entrySet()) {
							errors.put(e.getKey(),
									new Variable(e.getValue().toMap()));
						}
						if (hrdp != null && hrdp.getResponseCodeMapper() != null) {							

							IVariable codeVar = mainAction
									.getActionVariable(hrdp.getResponseCodeMapper()
											.getParameterName());
							String value = null;
							if (codeVar != null && codeVar.getValue() != null) {
								value = codeVar.getValue();
								responseCode = value;
							} else {
								responseCode =hrdp.getResponseCodeMapper().getValue();
							}			
						}
						map = mainEngine.getLstSessionWarnings();
						for (Map.Entry<String, Variable> e : map.entrySet()) {
							warnings.put(e.getKey(),
									new Variable(e.getValue().toMap()));
						}

					} catch (EngineExceptionI | UnsupportedEncodingException e) {
						error("unexpected", e); //$NON-NLS-1$
					}
					debug("Session " + mainEngine.getSessionID() + " is ended"); //$NON-NLS-1$ //$NON-NLS-2$
				}

				@Override
				public void beforeStarting(MainEngineI mainEngine) {

				}
			});

			// The handler is registered only for synchronous calls, so an asynchronous call
			// records no status, body, headers or errors.
			if (!isAsynchronous()) {
				parameters.put("handlers", handlers);
			}

			parameters.put("dir", "webservices");

			debug("Preparing session..."); //$NON-NLS-1$

			parameters.put("parentSessionId", parentSessionId);
			parameters.put("sessName", sessionName);
			parameters.put("synchLogMode", synchLogMode);

			if (logLevel != null) {
				parameters.put("logLevel", logLevel);
			}

			// An execution configuration is passed only for externalized deliveries.
			if (delivery.isExternalized() && executionConfiguration != null) {
				parameters.put("configuration", executionConfiguration);
			}

			sessionId = Global.engineServer.initSession(delivery.getName(),
					parameters, variables);

			this.state = PREPARED;

			info(Messages.getString("InvocationRest.4") + getSessionId()); //$NON-NLS-1$

			// From here on, log lines carry the session id instead of the random id.
			randomID = getSessionId();

			if (parentSessionId != null) {
				debug("attach parentSessionId: " + parentSessionId); //$NON-NLS-1$
				MainEngineI parentEngine = Global.engineServer
						.getMainEngine(parentSessionId);
				// If the parent engine is no longer found, linking the child session is skipped.
				if (parentEngine != null) {
					parentEngine
							.getMyAction()
							.getActionContext()
							.addChildSession(getSessionId(),
									1);
				}
			}

			debug("session is prepared: " + getSessionId()); //$NON-NLS-1$

			doRun(handler);

		} catch (Exception e) {
			error = true;
			// WebServiceExceptions are rethrown unchanged; any other exception is wrapped in one.
			if (e instanceof WebServiceException)
			{
				error(e);
				 throw (WebServiceException) e;
				
			}

			WebServiceException ex= new WebServiceException(e);
			error(ex);
			throw ex;

		} finally {

			try {
				// state is still PREPARED only when doRun did not reach ENDED. The session is then
				// deleted if no engine was found or its status is 10.
				if (!isAsynchronous() && getSessionId() != null
						&& state == PREPARED) {
					if (mainEngine == null
							|| mainEngine.getSessionStatus() == 10) {
						Global.engineServer.deleteSession(getSessionId(), 0);
					}
				}
			} catch (Exception e) {
				error(e);
			}
			// Keep strategies set to if_error treat either a thrown exception or any recorded
			// session error as an error.
			clearRoute(error || errors.size() > 0);
			try {
				clear();
			} catch (Exception e) {
				error(e);
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, and closes neither stream. For example,
	 * 2500 bytes are written as 1024, 1024 and 452.
	 */
	public static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int len = is.read(buffer);
		while (len != -1) {
			os.write(buffer, 0, len);
			len = is.read(buffer);
		}
	}

	/**
	 * Output route files are concatenated in route order into one response; paths that were not
	 * evaluated or files that do not exist are skipped.
	 */
	private void writeRoutes(OutputStream os) throws Exception {

		for (Delivery.Route route : delivery.getRoutes()) {
			if (route.isOutput()) {
				String evaluated = resourcesEvaluated.get(route);
				if (evaluated == null) {
					continue;
				}

				File out = new File(evaluated);

				if (out.exists()) {

					try (InputStream is = new FileInputStream(evaluated)) {
						copy(is, os);
					}
				}
			}
		}
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any case and false for any other text, so the
	 * catch is never reached.
	 */
	public void setAsynchronous(String asynchronous) {
		if (asynchronous != null) {
			try {
				this.asynchronous = Boolean.valueOf(asynchronous).booleanValue();
			} catch (Exception e) {
				error("Failed to set asynchronous", e); //$NON-NLS-1$
			}
		}
	}

	public void setExecutionConfiguration(String executionConfiguration) {
		this.executionConfiguration = executionConfiguration;
	}

	private String executionConfiguration = null;

	public Map<String, String> getVariables() {
		return variables;
	}

	public Map<Delivery.Parameter, String> getParametersValues() {
		return parametersValues;
	}

	public Map<String, String> getOutputHeaderValues() {
		return outputHeaderValues;
	}

	/**
	 * Returns -99 when no status was recorded, as for an asynchronous call.
	 */
	public int getSessionStatus() {
		return status.isEmpty() ? -99 : status.get(0);
	}

	public byte[] getResponseBodyValue() {
		return responseBodyValue;
	}

	public boolean isAsynchronous() {
		return asynchronous;
	}

}
