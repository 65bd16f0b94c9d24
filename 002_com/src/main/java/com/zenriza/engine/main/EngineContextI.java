/*
 * Holds a session's variables and shared services. As the root variable container it stores
 * session variables, resolves relative variable paths against a calling action's path, and
 * forwards session-level queries to the owning MainEngineI. addVariable renames a variable through
 * resolveVariableName when an action name is given, then creates or updates it, and reports it at
 * once when it is marked real-time. Two nested classes let threads hand named objects to each
 * other: a manager maps names to containers whose semaphores act as gates, opened by setObject,
 * setReady and setCompleted. clear drops the engine, the named-object manager and the session
 * class loaders, after which the getters that check mainEngine return null.
 */
package com.zenriza.engine.main;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.IScriptingEngineProvider;
import com.zenriza.engine.core.ISessionContext;
import com.zenriza.engine.core.RuntimeContext;
import com.zenriza.engine.core.common.VariablePublicationMode;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.main.action.variable.VariableContainer;
import com.zenriza.engine.core.manager.INamedObjectManager;
import com.zenriza.engine.main.scripting.ScriptingEngineProvider;
import com.zenriza.engine.manager.ActionSynchronizer;
import com.zenriza.runtime.utils.StringUtils;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represnet externam context of a session.
 */
public class EngineContextI extends VariableContainer implements Cloneable, ISessionContext {


	private final Logger logger = LogManager.getLogger(this.getClass()) ;
	private MainEngineI mainEngine;
	/**
	 * Each context owns its own synchronizer, created together with the context.
	 */
	private ActionSynchronizer actionSynchronizer = new ActionSynchronizer(); 
	
	public ActionSynchronizer getActionSynchronizer(){
		return actionSynchronizer; 
	}
	
	public final 	ScriptingEngineProvider scriptingContext = new ScriptingEngineProvider() ;

	/**
	 * Ids come from MainEngineEnv.createId with no salt, so they share that class's lock and
	 * last-timestamp check with every other caller in the VM.
	 */
	public String createSessionId() {
		return MainEngineEnv.createId(); 
	}
	
	public int stopSession(String sessionId, boolean waitMode) throws InterruptedException {
		// Returns -1 when no engine server is set; otherwise the server's result is passed
		// through.
		if (Global.engineServer != null)
			return Global.engineServer.stopSession(sessionId, waitMode);
		return -1;
	}

	public VariableContainer getRootContainer() {
		// The context is its own root container, so scans and lookups from the root cover the
		// session variables stored here.
		return this;
	}

	public Map<String, Variable> getAllCopiedVariables() {
		return getAllCopiedVariables(null);
	}

	/**
	 * Resolve link in variables
	 * 
	 * @param pToResolveVar
	 * @param callingVariable
	 */
	@Override
	public String resolveVariableName(String pToResolveVar, String callingVariable) {

				
		String sToResolveVar = pToResolveVar; 
		try {

			if (sToResolveVar.startsWith("/*")) {
				// replace * variable
				String name = getVariable(VariableType.CORE_ROOT.getName()).getValue();
				sToResolveVar = sToResolveVar.replaceFirst("\\*", name);
			}

			if (sToResolveVar.startsWith("../")) {
				try {
					// Percent-encoding everything except slashes keeps each path part a separate
					// URI segment, so normalize can fold "..", and getPath decodes the result
					// again.
					URI uri = new URI(StringUtils
							.percentEncodeExceptSlash(callingVariable)
							+ "/"
							+ StringUtils
									.percentEncodeExceptSlash(sToResolveVar));
					sToResolveVar = uri.normalize().getPath();
				} catch (URISyntaxException e) {
					// URI Not correct, append the error message
					sToResolveVar += Messages.getString("EngineContextI.0");
				}

			} else if (sToResolveVar.startsWith("./")) {
				// Relative to calling node
				try {
					// The leading dot is cut off, so the remainder is appended under the calling
					// path.
					URI uri = new URI(StringUtils
							.percentEncodeExceptSlash(callingVariable)
							+ "/"
							+ StringUtils
									.percentEncodeExceptSlash(sToResolveVar
											.substring(1)));
					sToResolveVar = uri.normalize().getPath();
				} catch (URISyntaxException e) {
					// URI Not correct, append the error message
					sToResolveVar += Messages.getString("EngineContextI.1") + e.getMessage();
				}

			} else if (sToResolveVar.startsWith("/")) {
				// Absolute from root
				sToResolveVar = sToResolveVar.substring(1);

			} else if (sToResolveVar.startsWith("~/")) {
				// Absolute from root
				sToResolveVar = getVariable(VariableType.CORE_ROOT.getName()).getValue() + sToResolveVar.substring(1);

			} else {
				// Relative from currentnode

				try {
					// URI Special caracters allowed in directory names : '
					// '(spaces), '
					// Encode them while generating path from node name
					String _callingVariable = URLEncoder.encode(callingVariable, "UTF-8");
					// URLEncoder also encodes "/", so each of the two names is carried as one
					// piece until URLDecoder restores it; calling "a/b" with name "x" comes back
					// as "a/b/x".
					String _sToResolveVar = URLEncoder.encode(sToResolveVar, "UTF-8");
					// Build uri while url encoding every path
					URI uri = new URI(_callingVariable + "/" + _sToResolveVar);
					// Do only normalise because we need an absolute path at the
					// end
					sToResolveVar = URLDecoder.decode(uri.normalize()
							.toString(), "UTF-8");
				} catch (URISyntaxException e) {
					// URI Not correct, append the error message
					sToResolveVar +=Messages.getString("EngineContextI.2") + e.getMessage(); 
				}

			}

			// returns the variable path name */
		} catch (Exception e) {
			// Any exception not caught by the URI handlers above makes the method return the name
			// unchanged.
			return pToResolveVar;
		}
		return sToResolveVar;
	}

	/**
	 * Default constructor.
	 */
	public EngineContextI(MainEngineI mainEngine) {
		super("", null);
		// mainEngine must be set here because addVariable reports real-time variables through it.
		this.mainEngine = mainEngine; 
	}

	public Variable addSessionVariable(VariableType varType, Object value, boolean report, boolean cumul) {
		// Session variables take their name and type from the VariableType, and they are never
		// resolved against an action because the action name is null.
		return addVariable(varType.getName(), null, value, varType.getType(), report, cumul);
	}
	
	public Variable addSessionVariable(VariableType varType, Object value) {
		return addVariable(varType.getName(), null, value, varType.getType(), false, false);
	}

	/**
	 * Add a variable to the manager
	 */
	public Variable addVariable(String varName, String actName, Object varValue, String varType,
			boolean varRealTimeReport, boolean isCumulative) {
		// Uses the DYNAMIC publication mode by default.
		return addVariable(varName, actName, varValue, varType, varRealTimeReport, isCumulative,
		VariablePublicationMode.DYNAMIC);
	}

	/**
	 * Add a variable to the manager
	 */
	public Variable addVariable(String varName, String actName, Object varValue, String varType,
			boolean varRealTimeReport, boolean isCumulative, VariablePublicationMode mode) {
		Variable var = null;
		String _varName = null;
		// Only names given with an action are resolved: "x" with actName "a/b" is stored as
		// "a/b/x", while a null actName keeps the name as written.
		if (actName != null) {
			_varName = resolveVariableName(varName, actName);
		} else
			_varName = varName;

		// The value is kept in its string form, so when varType is null the type is "String"
		// whether or not a value was given.
		String _value = varValue!=null ? varValue.toString() : null ;
		String _type = varType != null ? varType : _value != null ? _value.getClass().getSimpleName() : "String"; //$NON-NLS-1$

		// An existing variable is updated in place (value, report flag and type) rather than
		// replaced, so any code holding that object sees the change.
		var = getVariable(_varName);
		if (var != null) {
			var.setValue(_value, isCumulative);
			var.setRealTimeReport(varRealTimeReport);
			var.setType(_type);
		} else {
			var = new Variable(_varName, _value, _type, varRealTimeReport, isCumulative);
			addVariable(var);
		}
		// The mode is applied to new and existing variables alike.
		var.setMode(mode); 
		// A real-time variable is reported through the engine on every add and on every update.
		if (var.isRealTimeReport()) {
			mainEngine.reportVariable(var, null);
		}
		return var;
	}

	/**
	 * Returns the full node name of the variable
	 */
	private static String getActioFullName(String varFullName) {

		int index = varFullName.lastIndexOf('/');
		if (index > -1) {
			return varFullName.substring(0, index - 1);
		} else
			return null;
	}

	/**
	 * Returns the short name of the variable
	 */
	private static String getVariableShortName(String varFullName) {

		// Returns the text after the last '/'. For example, "a/b/x" gives "x", and a name with no
		// slash is returned whole.
		int index = varFullName.lastIndexOf('/');
		if (index > -1) {
			return varFullName.substring(index + 1);
		} else
			return varFullName;
	}

	/**
	 * Returns an session variable
	 */
	@Override
	public Variable getVariable(String varName) {

		// Lookups by a single name use absolute paths, so callers pass names that are already
		// resolved, as getExpressionVariable does.
		return getAbsolutVariable(varName);
	}

	public boolean existsVariable(String varName) {

		if (getVariable(varName) != null)
			return true;
		else
			return false;

	}

	public Variable getExpressionVariable(String varName, String actname)  throws EngineExceptionI {
		// Resolves the name relative to actname first; for example, "../y" from "a/b" looks up
		// "a/y".
		return getVariable(resolveVariableName(varName, actname));

	}

	/**
	 * Retuns the local variable of an action
	 */
	public Variable getVariable(String varName, String actName) {
		// Returns null when the action has no variable container.
		VariableContainer vc = getActionVariableContainer(actName);
		if (vc != null) {
			return vc.getLocalVariable(varName);
		}
		return null;
	}

	public Map<String, Variable> getAllActionVariables(String actName) {
		VariableContainer vc = getActionVariableContainer(actName);
		// Returns null rather than an empty map when the action has no container.
		if (vc != null) {
			return vc.getAllCopiedLocalVariables(null);
		}
		return null;

	}

	@Override
	public String toString() {
		final StringBuilder	ret = new StringBuilder(); 
		ret.append(Messages.getString("EngineContextI.3")+Global.dLog.getCarriageReturn());  //$NON-NLS-1$
		ret.append("--- "+Global.dLog.getCarriageReturn());  //$NON-NLS-1$

		ret.append(Messages.getString("EngineContextI.4")+Global.dLog.getCarriageReturn());  //$NON-NLS-1$
		ret.append("--- --"+Global.dLog.getCarriageReturn());  //$NON-NLS-1$

		try {
			// Lists every variable reachable from the root, one "name: value" line each. A scan
			// error is logged, and the text built so far is still returned.
			this.getRootContainer().scanAllVariable(new Scaner() {
				
				@Override
				public void scan(Variable v) throws EngineExceptionI {
					ret.append("--- -- --"+v.getName()+": \t\t"+v.getValue()+Global.dLog.getCarriageReturn());
				}
			});
		} catch (EngineExceptionI e) {
			logger.warn("unexpected", e) ;
		}
		return ret.toString();
	}

	/**
	 * get Parent Engine that Run this session
	 */
	public MainEngineI getMainEngine() {
		return mainEngine;
	}

	/**
	 * Free resources for garbage collector
	 */
	@Override
	public void clear() throws Exception {
			// From here on, the getters that test mainEngine for null return null.
			mainEngine = null;
			namedObjectManager = null; 
			// Empties the class-loader map, so names can be registered again.
			this.sessionClassloader.clear(); 
		super.clear();
	}

	public String getThreadName() {
		// For example, session id "S1", iteration 2 and name "load" give "SESSION|S1|2|load".
		return "SESSION|"+getMainEngine().getSessionID()+"|"+getMainEngine().getSessionIter()+"|"+getMainEngine().getSessionName();
	}

	private final ReentrantLock connectionlock = new ReentrantLock();
	INamedObjectManager namedObjectManager;

	@Override
	public synchronized ReentrantLock getConnectionlock() {
		// The lock is a single final object that lasts as long as the context.
		return connectionlock;
	}

	public IEngineClient getEngineApi()
			throws EngineExceptionI {
		if (mainEngine !=null)
			return getMainEngine().getEngineApi();
		return null;
	}

	public String getSessionID() {
		if (mainEngine !=null)
			return mainEngine.getSessionID();
		return null;
	}

	public Variable aggregateVariable(String callingAction, String variableName, int function, String startingPath, String valueFilter) {
		if (mainEngine !=null)
			return mainEngine.aggregateVariable(callingAction, variableName, function, startingPath, valueFilter);
		return null;
	}

	public Map<String, Variable> getLstSessionVariablesByName(String callingAction, String variableName,
			String startingPath, boolean withError) {
		if (mainEngine !=null)
			return mainEngine.getLstSessionVariablesByName(callingAction, variableName, startingPath, withError);
		return null;
	}

	public String getSessionName() {
		return mainEngine.getSessionName();
	}

	public String transformVariableExpression(final String callingVariable,
			final String vCode) {
		return Global.transformVariableExpression(callingVariable, this, vCode) ;
	}

	public RuntimeContext getRuntimeContext() {
		return Global.runtimeContext;
	}

	/**
	 * A rendezvous for one object. Each semaphore has its only permit taken in the constructor, so
	 * waiters block until the matching set call releases it. A waiter that gets the permit hands
	 * it straight back inside the monitor, so a single release lets every current and later waiter
	 * through, the way a latch does.
	 */
	private static class NamedObjectContainer {
		Semaphore  semForObject = new Semaphore(1); 
		Semaphore  semForStart = new Semaphore(1); 
		Semaphore  semForEnd = new Semaphore(1); 
		Object ps ;
		boolean isDispose ; 
		public String name; 
		private NamedObjectContainer() throws InterruptedException {
			super();
			// Starting with zero permits makes waitObject, waitReady and waitCompleted block until
			// they are opened.
			semForObject.acquire(); 
			semForStart.acquire(); 
			semForEnd.acquire(); 
		}
		private Object waitObject() throws Exception {
			checkIsDispose(); 

			// Blocks until setObject or dispose releases the permit.
			semForObject.acquire()  ;
			
			synchronized (this) {
				// Handing the permit back wakes the next waiter, so all waiters get the same
				// object.
				semForObject.release();
				// NOW THIS SECTION IS BLOCKED 
				// SO WE CANT DISPOSE THE OBJECT HERE 
				// BECAUSE WE DONT KNOW IF SEMAPPHORE for object is after the end using section 
			}
			
			// After dispose this returns whatever ps holds, which is null if nothing was set.
			return ps; 
		}
		private void checkIsDispose() throws Exception {
			synchronized (this) {
				if(isDispose)
					throw new Exception(Messages.getString("EngineContextI.5") + name
							+Messages.getString("EngineContextI.6")); 
			}
			
		}
		private void setObject(Object ps) throws Exception {
			checkIsDispose(); 
			synchronized (this) {
				// Only one object can be set per name; a second set throws, even with the same
				// value.
				if 	(this.ps != null)
					throw new Exception(Messages.getString("EngineContextI.7") + name
							+Messages.getString("EngineContextI.8")); 

				this.ps = ps;
				semForObject.release();
			}
		}
		private void waitReady() throws Exception {
			checkIsDispose();
			semForStart.acquire(); 
			// NOW THIS SECTION IS BLOCKED 
			// SO WE CANT DISPOSE THE OBJECT HERE 
			// BECAUSE WE DONT KNOW IF SEMAPPHORE for object is after the end using section 

			synchronized (this) {
				semForStart.release();
			}
		}
		private void waitCompleted() throws Exception {
			checkIsDispose(); 

			// Uses the same gate pattern as waitObject, here for the end signal.
			semForEnd.acquire();			
			// NOW THIS SECTION IS BLOCKED 
			// SO WE CANT DISPOSE THE OBJECT HERE 
			// BECAUSE WE DONT KNOW IF SEMAPPHORE for object is after the end using section 

			synchronized (this) {
				semForEnd.release();
			}
		}
		public void setCompleted() throws Exception {
			synchronized (this) {
				// Each call adds a permit; because waitCompleted hands the permit back, the first
				// call already opens the gate.
				semForEnd.release();
			}
		}
		public void setReady() throws Exception {
			synchronized (this) {
				semForStart.release();
			}
		}
		public void dispose() throws Exception {
			
			synchronized (this) {
				// Marks the container disposed, so later waits and sets throw in checkIsDispose,
				// and releases all three gates so threads that are already blocked return.
				this.isDispose = true; 	
										
				// free all waiting thread 
				semForStart.release(); 
				semForObject.release(); 
				semForEnd.release(); 
			}

		}
	}

	

	/**
	 * Keeps named objects keyed by name. With autoDeclare, any access declares a missing name and
	 * repeated declares are ignored; without it, a name must be declared once before use, and a
	 * second declare throws.
	 */
	public static class NamedObjectManager implements INamedObjectManager {
		boolean autoDeclare = false ; 
		Map<String ,NamedObjectContainer> namedPreparedStatements = new HashMap<String, NamedObjectContainer>(); 
		public NamedObjectManager(boolean autoDeclare) {
			super();
			this.autoDeclare = autoDeclare;
		}

		public void declare(
				String name) throws Exception {
			// The map is guarded by its own monitor, while waiting happens on the container
			// outside it, so a blocked waiter does not stop other threads from declaring or
			// looking up names.
			synchronized (namedPreparedStatements) {
				NamedObjectContainer pm = namedPreparedStatements.get(name); 
				if(pm == null){
					pm = new NamedObjectContainer(); 
					pm.name = name; 
					namedPreparedStatements.put(name, pm); 
				}
				else if ( ! this.autoDeclare)
					throw new Exception(Messages.getString("EngineContextI.9") + name
							+Messages.getString("EngineContextI.10")); 
			}
		}

		public void setObject(String name, Object ps)
				throws Exception {
			NamedObjectContainer pm = getObjectContainer(name);
			pm.setObject(ps);
		}

		@Override
		public Object waitObject(String name) throws Exception {
			NamedObjectContainer pm = getObjectContainer(name);

			return pm.waitObject();
		}

		private NamedObjectContainer getObjectContainer(
				String name) throws Exception {
			// With autoDeclare, every lookup first calls declare, which creates the container if
			// it is absent.
			if (autoDeclare)
				declare(name); 
			NamedObjectContainer pm = null;
			synchronized (namedPreparedStatements) {
				pm =  namedPreparedStatements.get(name); 
				// Without autoDeclare, an undeclared name throws.
				if( pm == null )
					throw new Exception(Messages.getString("EngineContextI.11") + name
							+Messages.getString("EngineContextI.12")); 
			}
			return pm;
		}

		@Override
		public void waitCompleted(String name) throws Exception {
			NamedObjectContainer pm = getObjectContainer(name);
			pm.waitCompleted();
		}

		@Override
		public void setCompleted(String name) throws Exception {
			NamedObjectContainer pm = getObjectContainer(name);
			pm.setCompleted();
		}

		@Override
		public void setReady(String name) throws Exception {
			NamedObjectContainer pm = getObjectContainer(name);
			pm.setReady();
		}

		public void unDeclare(String name) throws Exception {
			synchronized (namedPreparedStatements) {
				NamedObjectContainer pm = namedPreparedStatements.get(name); 
				if(pm == null)
					throw new Exception(Messages.getString("EngineContextI.13") + name
							+Messages.getString("EngineContextI.14")); 
				// Disposing wakes blocked waiters before the name is removed; a later declare of
				// the same name gets a fresh container with closed gates.
				pm.dispose(); 
				namedPreparedStatements.remove(name); 
			}
		}

		public void waitReady(String name) throws Exception {
			NamedObjectContainer pm = getObjectContainer(name);
			pm.waitReady();
		}

	}


	public INamedObjectManager createNamedObjectManager() {
		// Contexts create managers without auto-declare, so names must be declared explicitly.
		return new NamedObjectManager(false); 
	}

	public INamedObjectManager getNamedObjectManager() {
		synchronized (this) {
			// The manager is created lazily once, through the engine's context, under this
			// context's monitor.
			if(namedObjectManager==null){
				namedObjectManager = getMainEngine().getEngineContext().createNamedObjectManager(); 
			}
			return namedObjectManager ;
		}
	}

	public IScriptingEngineProvider getScriptingProvider() {
		return scriptingContext;
	}
	/**
	 * The map is synchronized, and addSessionClassLoader also locks it explicitly so that its
	 * check and put happen as one step.
	 */
	Map<String, ClassLoader> sessionClassloader = Collections.synchronizedMap(new HashMap<String, ClassLoader>()); 
	@Override
	public void addSessionClassLoader(String name, ClassLoader cl) throws Exception {
			synchronized(sessionClassloader){
				ClassLoader c = sessionClassloader.get(name); 
				// A name can be registered only once; a second registration throws.
				if(c!=null)
					throw new Exception(Messages.getString("EngineContextI.15")); 
				
				sessionClassloader.put(name, cl); 
			}
	}
	@Override
	public ClassLoader getSessionClassLoader(String name) throws Exception {
		ClassLoader cl = sessionClassloader.get(name); 
		// A missing name throws instead of returning null.
		if(cl == null)
			throw new Exception(Messages.getString("EngineContextI.16")+name+"\""); 
		return cl;
	}
}
