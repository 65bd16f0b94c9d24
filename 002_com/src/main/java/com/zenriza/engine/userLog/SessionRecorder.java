/*
 * Builds flat snapshot records of a running session's events (session start and end, action start
 * and end, action log lines, child sessions, links, variables, deliveries and session activity) by
 * copying values from engine objects at the moment each factory method is called. Each create
 * method fills one inner record type and, for the session-scoped ones, calls fillSessionInfo to
 * stamp the session ID, iteration and name. Every factory method except
 * createSessionActivityRecord also draws an ordering number from the shared synchronized counter
 * behind newOffset. The record classes are non-static inner classes, so instances exist only
 * through a SessionRecorder, and they expose their data through getters plus a getUniqueName key
 * built from the captured IDs.
 */
package com.zenriza.engine.userLog;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.common.VariablePublicationMode;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.main.action.variable.VariableContainer.AggregateNumeric;
import com.zenriza.engine.main.ActionGraphLinkI;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.action.IAction;
import com.zenriza.engine.main.action.statics.ActionStatic;
import com.zenriza.engine.main.action.statics.LinkStatic;
import com.zenriza.engine.main.action.statics.SessionStatic;
import com.zenriza.engine.main.repository.IMemoryDelivery;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class SessionRecorder{
	
	private final Logger logger = LogManager.getLogger(com.zenriza.engine.Global.comIndyEngineMainLogger);
	
	/**
	 * Base carrier of session ID and iteration; SessionRecord subclasses hide these fields with
	 * their own copies, so reads should go through the getters.
	 */
	public class Record{
		String sessionID;
		int sessionIter;

		public String getSessionID() {
			return sessionID;
		}
		public int getSessionIter() {
			return sessionIter;
		}
	}

	/**
	 * Adds the ordering offset and the abstract key that every concrete record supplies from its
	 * captured IDs.
	 */
	public abstract class CommonRecord extends Record
	{
		/**
		 * Set from newOffset by the factory methods; stays 0 where no factory method assigns it.
		 */
		int offset;

		public CommonRecord() {
			super();
		}

		public abstract String getUniqueName() throws EngineExceptionI ;
	}
	
	/**
	 * Shared counter for all records made by this recorder; only newOffset changes it.
	 */
	int lastOffset = 0;
	/**
	 * Pre-increments under the instance lock, so the first record gets 1 and concurrent callers
	 * never get the same value until the int wraps past Integer.MAX_VALUE.
	 */
	private synchronized int newOffset() {
		return ++lastOffset;
	}	
	
	public abstract class SessionRecord extends CommonRecord{
		/**
		 * These hide Record's same-named fields; fillSessionInfo writes these copies, and the
		 * overridden getters below read them.
		 */
		String sessionID;	
		private String sessionName;
		int sessionIter;

		public SessionRecord() {
			super();
		}

		public String getSessionName() {
			return sessionName;
		}
		@Override
		public String getSessionID() {
			return sessionID;
		}
		@Override
		public int getSessionIter() {
			return sessionIter;
		}
	}
	
	/**
	 * Copies the session ID, iteration and name from the engine into the record; every
	 * session-scoped factory method calls this after filling its own fields.
	 */
	public void fillSessionInfo(MainEngineI main, SessionRecord si){
		si.sessionID = main.getSessionID();
		si.sessionIter = main.getSessionIter();
		si.sessionName = main.getSessionName();
	}
	
	/**
	 * Not a SessionRecord, so createDeliveryRecord leaves its session fields unset; it keeps a
	 * live reference to the delivery and serializes it only when getBaos is called.
	 */
	public class DeliveryRecord extends CommonRecord
	{
		String processName;
		String configuration;
		IMemoryDelivery delivery;

		public DeliveryRecord() {
			super();
		}

		/**
		 * Serializes the delivery's DOM into a fresh in-memory byte stream on each call, so the
		 * result reflects the document's state at call time rather than at record creation.
		 */
		public ByteArrayOutputStream getBaos()  throws EngineExceptionI{
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			Document doc = delivery.getDocument();
			synchronized (doc) { //prevent concurrent access to the document while serializing
				try {
					// Builds the Saxon factory by class name on every call and sets the JAXP
					// external DTD and stylesheet access attributes before creating the identity
					// transformer.
					TransformerFactory tf = TransformerFactory.newInstance(TransformerFactoryImpl.class.getName(),null);
					tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD,"");
	                tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET,"");
					Transformer trans = tf.newTransformer();
					// Text content of elements named step is written as CDATA sections in the
					// output.
					trans.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS, "step");
					trans.transform(new DOMSource(doc), new StreamResult(out));
				}
				catch (Exception e) {
					throw new EngineExceptionI(e);
				}
			}
			return out;

		}
		public String getProcessName() {
			return processName;
		}
		public String getConfiguration() {
			return configuration;
		}
		
		public SessionStatic getSessionStatic() throws EngineExceptionI{
			return delivery.getSessionStatic();
		}
		
		/**
		 * Keyed by the delivery ID from the session static data, for example dr_ followed by that
		 * ID.
		 */
		@Override
		public String getUniqueName() throws EngineExceptionI  {
			return "dr_"+getSessionStatic().getDlvId();
		}
	}

	/**
	 * Captures engine-level start data; created once per call to createSessionStartRecord.
	 */
	public class SessionStartRecord extends SessionRecord{
		private String userName;
		private String actionId;
		private int parentSessionIter;
		private String parentSessionId;
		private String configuration;
		private String guestHost;
		private String executionMode;
		private String launchMode;
		/**
		 * Hides SessionRecord's sessionName; createSessionStartRecord sets both to the engine's
		 * session name.
		 */
		private String sessionName;
		private Date beginDate;
		private SessionStatic sessionStatic;

		public SessionStartRecord() {
			super();
		}

		public String getLaunchMode() {
			return launchMode;
		}
		public String getExecutionMode() {
			return executionMode;
		}
		public String getGuestHost() {
			return guestHost;
		}
		public String getConfiguration() {
			return configuration;
		}
		public String getParentSessionId() {
			return parentSessionId;
		}
		public String getActionId() {
			return actionId;
		}
		public int getParentSessionIter() {
			return parentSessionIter;
		}
		public String getUserName() {
			return userName;
		}

		public String getSessionName() {
			return sessionName;
		}

		public Date getBeginDate() {
			return beginDate;
		}

		public SessionStatic getSessionStatic() {
			return sessionStatic;
		}

		/**
		 * Constant key, so at most one session start record per session can be told apart by name.
		 */
		@Override
		public String getUniqueName() throws EngineExceptionI {
			return "ssr";
		}
	}

	public class SessionEndRecord extends SessionRecord{
		private Date endDate;
		private int sessionStatus;
		private String sessionMsg;
		private String sessionName;

		public SessionEndRecord() {
			super();
		}

		/**
		 * Stays null when the engine reports no aggregates, so callers of getAggregates must check
		 * for null.
		 */
		List<AggregateRecord> aggregates = null;

		/**
		 * Milliseconds between the engine's end and begin dates, computed in
		 * createSessionEndRecord.
		 */
		private long elapseTime;

		public Date getEndDate() {
			return endDate;
		}

		public int getSessionStatus() {
			return sessionStatus;
		}

		public String getSessionMsg() {
			return sessionMsg;
		}

		public Collection<AggregateRecord> getAggregates() {
			return aggregates;
		}

		public String getSessionName() {
			return sessionName;
		}
		
		public long getElapseTIme(){
			return elapseTime;
		}

		/**
		 * Constant key, matching the one-start, one-end shape of a session.
		 */
		@Override
		public String getUniqueName() throws EngineExceptionI {
			return "ser";
		}
	}

	/**
	 * Copy of one numeric aggregate's name, count, sum, minimum and maximum, detached from the
	 * engine's live aggregate.
	 */
	public class AggregateRecord{
		private String name;
		private long sum;
		private int count;
		private long min;
		private long max;

		public String getName() {
			return name;
		}
		public long getSum() {
			return sum;
		}
		public int getCount() {
			return count;
		}
		public long getMin() {
			return min;
		}
		public long getMax() {
			return max;
		}
	}

	/**
	 * Identity of one action at capture time; shared by action, log, child session and variable
	 * records through createActionInfo.
	 */
	public class ActionInfo
	{
		private String actionName;
		private String actionId;
		private int actionIteration;
		/**
		 * Slash-separated chain from the root action down to this one, each part with its
		 * iteration in brackets.
		 */
		private String pathWithIteration;
		private boolean isProcess;

		public String getActionName() {
			return actionName;
		}
		public String getActionId() {
			return actionId;
		}
		public int getActionIteration() {
			return actionIteration;
		}
		public String getPathWithIteration() {
			return pathWithIteration;
		}

		public boolean isProcess() {
			return isProcess;
		}

	}

	/**
	 * Common action data filled by fillRecord; subclasses add start-only or end-only fields.
	 */
	public abstract class ActionRecord extends SessionRecord{
		ActionInfo action;
		int actionState;
		int numAction;
		String actionRuntimeName;
		ActionStatic actionStatic;

		public ActionRecord() {
			super();
		}

		public String getActionRuntimeName() {
			return actionRuntimeName;
		}

		public int getNumAction() {
			return numAction;
		}

		public ActionInfo getAction() {
			return action;
		}

		public int getActionState() {
			return actionState;
		}

		/**
		 * Start records always report false; ActionEndRecord overrides this with the captured
		 * flag.
		 */
		public boolean isProcess() {
			return false;
		}
		public ActionStatic getActionStatic() {
			return actionStatic;
		}
	}

	public class ActionStartRecord extends ActionRecord{
		boolean isBeginAction;
		String runtimeShortName;
		boolean hasFather;
		String fatherId;

		Date beginDate;
		/**
		 * Only set when the action has a father; otherwise it stays 0.
		 */
		int parentIteration;

		public ActionStartRecord() {
			super();
		}

		public Date getBeginDate() {
			return beginDate;
		}
		public String getFatherId() {
			return fatherId;
		}
		public boolean hasFather() {
			return hasFather;
		}

		public String getRuntimeShortName() {
			return runtimeShortName;
		}

		public boolean getBeginAction() {
			return isBeginAction;
		}

		public int getParentIteration() {
			return parentIteration;
		}

		/**
		 * Keyed by action ID, so repeated iterations of one action share the same key.
		 */
		@Override
		public String getUniqueName() throws EngineExceptionI {
			return "asr_"+getAction().getActionId();
		}
	}

	/**
	 * Captures an action's final state, timing and aggregates when createActionEndRecord is
	 * called.
	 */
	public class ActionEndRecord extends ActionRecord{
		public ActionEndRecord() {
			super();
		}

		List<AggregateRecord> aggregates = null;
		Date endDate;
		String actionErrorMsg;
		int nbExecution;
		/**
		 * Copied from the action's current bind iteration at end time.
		 */
		long currentBindIteration;
		boolean isProcess;
		long duration;

		/**
		 * Null when the action had no aggregates, not an empty collection.
		 */
		public Collection<AggregateRecord> getAggregates() {
			return aggregates;
		}
		
		/**
		 * Plain negation of the captured process flag.
		 */
		public boolean isAction(){
			return !isProcess;
		}
		
		@Override
		public boolean isProcess(){
			return isProcess;
		}
		public Date getEndDate() {
			return endDate;
		}
		public String getActionErrorMsg() {
			return actionErrorMsg;
		}
		public int getNbExecution() {
			return nbExecution;
		}
		public long getCurrentBindIteration() {
			return currentBindIteration;
		}
		public long getDuration() {
			return duration;
		}

		@Override
		public String getUniqueName() throws EngineExceptionI {
			return "aer_"+getAction().getActionId();
		}
	}

	public class ActionLogRecord extends SessionRecord{
		private int num;
		private ActionInfo action;
		private ActionInfo actionPath;
		private String path;
		private long timeInMillis;

		public String message;

		public ActionLogRecord() {
			super();
		}

		public String getMessage() {
			return message;
		}
		public int getNum() {
			return num;
		}
		public ActionInfo getAction() {
			return action;
		}
		public ActionInfo getActionPath() {
			return actionPath;
		}
		public long getTimeInMillis() {
			return timeInMillis;
		}
		public String getPath() {
			return path;
		}

		/**
		 * Combines the logging action's ID, the path action's ID and the path string, for example
		 * alr_A.B.p for action A, path action B and path p.
		 */
		@Override
		public String getUniqueName() throws EngineExceptionI {
			return "alr_"+getAction().getActionId() +"."+ getActionPath().getActionId() +"."+ getPath();
		}
	}

	/**
	 * Links the action that started a child session to that child session's ID and iteration.
	 */
	public class ChildSessionRecord extends SessionRecord{
		private ActionInfo action;
		private String childSessionId;
		private int iteration;

		public ChildSessionRecord() {
			super();
		}

		public ActionInfo getAction() {
			return action;
		}
		public String getChildSessionId() {
			return childSessionId;
		}
		public int getIteration() {
			return iteration;
		}

		@Override
		public String getUniqueName() throws EngineExceptionI {
			return "csr_"+getAction().getActionId();
		}
	}

	/**
	 * Snapshot of one graph link's condition scripts, state and iteration at a given date.
	 */
	public class LinkRecord extends SessionRecord{
		private Boolean withTxt;
		private Date date;
		private String sCondition_sOriginScript;
		private String sCondition_sScript;
		private int iter;
		private LinkStatic linkStatic;
		private int state;

		public LinkRecord() {
			super();
		}

		public String getsCondition_sScript() {
			return sCondition_sScript;
		}

		public String getsCondition_sOriginScript() {
			return sCondition_sOriginScript;
		}

		public LinkStatic getLinkStatic() {
			return linkStatic;
		}

		public int getIter() {
			return iter;
		}

		public Date getDate() {
			return date;
		}

		public int getState() {
			return state;
		}

		/**
		 * Unboxes withTxt, so a null passed to createLinkRecord makes this getter throw
		 * NullPointerException.
		 */
		public boolean getWithTxt(){
			return withTxt;
		}

		/**
		 * Keyed by the link's static ID.
		 */
		@Override
		public String getUniqueName() throws EngineExceptionI {
			return "lr_"+getLinkStatic().getId();
		}
	}

	/**
	 * Snapshot of one variable, either session-level (isSession true, no action) or bound to an
	 * action.
	 */
	public class VariableRecord extends SessionRecord{
		public boolean isSession;
		public int num;
		private String shortName;
		private ActionInfo action;
		private String type;
		private Object cumulativeValue;
		private boolean isOriginalSourceModified;
		private VariablePublicationMode variablePublicationMode;
		private String lastBindedValue;
		private String name;
		private String source;
		private String value;

		public VariableRecord() {
			super();
		}

		public String getValue() {
			return value;
		}

		public String getSource() {
			return source;
		}

		public String getName() {
			return name;
		}

		public String getLastBindedValue() {
			return lastBindedValue;
		}

		public VariablePublicationMode getVariablePublicationMode() {
			return variablePublicationMode;
		}

		public boolean isOriginalSourceModified() {
			return isOriginalSourceModified;
		}

		public Object getCumulativeValue() {
			return cumulativeValue;
		}

		public String getType() {
			return type;
		}

		public boolean isSession() {
			return isSession;
		}


		public ActionInfo getAction() {
			return action;
		}

		public String getShortName() {
			return shortName;
		}


		public long getNum() {
			return num;
		}

		@Override
		public String getUniqueName() throws EngineExceptionI {
			// Session variables are keyed by session ID and name, for example vr_S1.total; action
			// variables use the action ID instead, for example vr_A7.total.
			if(isSession()){
				return "vr_" +sessionID +"."+ getName();
			}
			else{
				return "vr_" +getAction().getActionId() +"."+ getName();
			}
		}
	}

	/**
	 * Lightweight status snapshot of a session, with no offset assigned by its factory method.
	 */
	public class SessionActivityRecord extends SessionRecord{
		public int sessionStatus;
		private String sessionName;

		public SessionActivityRecord() {
			super();
		}

		public int getSessionStatus() {
			return sessionStatus;
		}

		@Override
		public String getSessionName() {
			return sessionName;
		}

		/**
		 * Keyed by session ID, so successive activity records for one session share a key.
		 */
		@Override
		public String getUniqueName() throws EngineExceptionI {
			return "sar_" + getSessionID();
		}
	}



	/**
	 * Fills the common action fields first, then the start-specific ones, and finally the session
	 * info taken from the action's engine.
	 */
	public ActionStartRecord createActionStartRecord( IAction action, int num){
		ActionStartRecord ar = new ActionStartRecord();

		fillRecord(ar, action, num, false);
		ar.offset = newOffset();

		ar.actionRuntimeName = action.getActionRuntimeName();
		ar.beginDate = action.getBeginDate();
		ar.fatherId = action.getFatherId();
		ar.hasFather = action.hasFather();
		ar.isBeginAction = action.getBeginAction();
		ar.runtimeShortName = action.getRuntimeShortName();
		ar.actionStatic = action.getActionStatic();


		// A root action has no parent to read an iteration from, so parentIteration keeps its
		// default.
		if(action.hasFather()){
			ar.parentIteration = action.getParentAction().getIteration();
		}

		fillSessionInfo(action.getMainEngine(), ar);
		return ar;
	}

	/**
	 * Reads start data from the engine, its parent session exchange and its static data; the
	 * engine must already have its own action and session exchange set.
	 */
	public SessionStartRecord createSessionStartRecord( MainEngineI mainEngine){
		SessionStartRecord ssr = new SessionStartRecord();
		ssr.offset = newOffset();

		ssr.actionId = mainEngine.getMyAction().getActionId();
		ssr.configuration = mainEngine.getConfiguration();
		ssr.executionMode = mainEngine.getExecutionMode();
		ssr.guestHost = mainEngine.getGuestHost();
		ssr.launchMode = mainEngine.getLaunchMode();
		ssr.parentSessionId = mainEngine.getSessionDataExchange().getParentSessionId();
		ssr.parentSessionIter = mainEngine.getSessionDataExchange().getParentSessionIter();
		// Anonymous or local sessions have no remote session info, which leaves userName null.
		ssr.userName = (mainEngine.getRemoteSessionInfo() != null ? mainEngine.getRemoteSessionInfo().getUser() : null);
		ssr.sessionName = mainEngine.getSessionName();
		ssr.beginDate = mainEngine.getBeginDate();
		ssr.sessionStatic = mainEngine.getSessionStatic();
		fillSessionInfo(mainEngine, ssr);

		return ssr;

	}

	/**
	 * Calls getEndDate and getBeginDate on the engine, so both must be set before the session end
	 * record is created.
	 */
	public SessionEndRecord createSessionEndRecord( MainEngineI mainEngine){
		SessionEndRecord ser = new  SessionEndRecord();
		ser.offset = newOffset();

		ser.endDate  = mainEngine.getEndDate();
		ser.sessionMsg = mainEngine.getSessionMsg();
		ser.sessionStatus = mainEngine.getSessionStatus();

		// Passing null asks the engine context for its numeric aggregates; each value is copied
		// into a detached AggregateRecord.
		Map<String,AggregateNumeric> aggrs = mainEngine.getEngineContext().aggregateNumeric(null);
		if ((aggrs != null) && (aggrs.size() > 0)) {
			ser.aggregates = new ArrayList<>();
			for (AggregateNumeric _aggr : aggrs.values()){

				AggregateRecord arec = new AggregateRecord();
				arec.count = _aggr.getCount();
				arec.max = _aggr.getMax();
				arec.min = _aggr.getMin();
				arec.name = _aggr.getName();
				arec.sum = _aggr.getSum();

				ser.aggregates.add(arec);
			}

		}

		fillSessionInfo(mainEngine, ser);
		// Date.getTime gives milliseconds, so a begin of 1000 and an end of 4500 yield 3500.
		ser.elapseTime = mainEngine.getEndDate().getTime() - mainEngine.getBeginDate().getTime();
		ser.sessionName = mainEngine.getSessionName();

		return ser;

	}

	/**
	 * Captures action identity plus its full iterated path, built by walking up the parent chain.
	 */
	private ActionInfo createActionInfo( IAction action){
		ActionInfo ai = new ActionInfo();
		ai.actionId = action.getActionId();
		ai.actionName = action.getActionName();
		ai.actionIteration = action.getIteration();
		ai.isProcess = action.isProcess();
		StringBuilder tmp = new StringBuilder();
		computePathWithIteration(tmp,action);
		ai.pathWithIteration = tmp.toString();
		return ai;
	}

	/**
	 * Recurses to the root before appending, so the output reads top-down; a root main at
	 * iteration 1 with child load at iteration 3 gives main[1]/load[3].
	 */
	private void computePathWithIteration( StringBuilder path, IAction action){
		if(action.getParentAction()!=null){
			computePathWithIteration(path, action.getParentAction());
			path.append('/');
		}
		path.append(action.getRuntimeShortName());
		path.append('[');
		path.append(action.getIteration());
		path.append(']');
	}

	/**
	 * Requires both begin and end dates on the action, since duration is derived from them.
	 */
	public ActionEndRecord createActionEndRecord( IAction action, int num){

		ActionEndRecord ar = new ActionEndRecord();
		fillRecord(ar, action, num, true);
		ar.offset = newOffset();

		ar.isProcess = action.isProcess();
		ar.endDate = action.getEndDate();

		// Elapsed milliseconds, for example a begin of 2000 and an end of 2750 give 750.
		ar.duration = action.getEndDate().getTime()-action.getBeginDate().getTime();

		ar.actionErrorMsg = action.getActionErrorMsg();
		ar.nbExecution = action.getNbExecution();
		ar.currentBindIteration = action.getCurrentBindIteration();
		ar.actionStatic = action.getActionStatic();
		Map<String, AggregateNumeric> aggrs = action.getActionContext().getGetter().getAllAggregate();
		if ((aggrs != null) && (aggrs.size() > 0)){
			ar.aggregates = new ArrayList<>();

			for (AggregateNumeric _aggr : aggrs.values()){
				// Unlike the session end record, each action aggregate is read through getCurrent
				// before its values are copied.
				AggregateNumeric aggr = _aggr.getCurrent();

				AggregateRecord arec = new AggregateRecord();
				arec.count = aggr.getCount();
				arec.max = aggr.getMax();
				arec.min = aggr.getMin();
				arec.name = aggr.getName();
				arec.sum = aggr.getSum();

				ar.aggregates.add(arec);
			}

		}

		fillSessionInfo(action.getMainEngine(), ar);
		return ar;
	}

	/**
	 * Shared by the start and end factories to set action identity, state and sequence number.
	 */
	private void fillRecord( ActionRecord ar, IAction action, int num, boolean end){

		ar.action = createActionInfo(action);
		ar.actionState = action.getActionState();
		ar.numAction = num;
	}

	/**
	 * Describes both the action that logged and the action the path refers to, each with its own
	 * iterated path.
	 */
	public ActionLogRecord createActionLogRecord( IAction action, IAction actionPath, String path, String message, int num){
		ActionLogRecord alr = new ActionLogRecord();
		alr.offset = newOffset();

		alr.path = path;
		alr.message = message;
		alr.num = num;

		// Timestamp is taken when the record is built, not when the logged event happened.
		alr.timeInMillis = System.currentTimeMillis();
		alr.action = createActionInfo(action);
		alr.actionPath = createActionInfo(actionPath);
		alr.message = message;

		fillSessionInfo(action.getMainEngine(), alr);
		return alr;
	}

	/**
	 * Session info comes from the parent action's engine, while sessId names the child.
	 */
	public ChildSessionRecord createChildSessionRecord( IAction act, int iteration, String sessId){
		ChildSessionRecord csr = new ChildSessionRecord();
		csr.offset = newOffset();

		csr.iteration = iteration;
		csr.action = createActionInfo(act);
		csr.childSessionId = sessId;

		fillSessionInfo(act.getMainEngine(), csr);
		return csr;
	}
	
	/**
	 * Reads the condition scripts straight from the link's sCondition fields and session info from
	 * the link's source action engine.
	 */
	public LinkRecord createLinkRecord( ActionGraphLinkI agl, Boolean withTxt, Date date){
		LinkRecord lr = new LinkRecord();
		lr.offset = newOffset();

		lr.sCondition_sOriginScript = agl.sCondition.sOriginScript;
		lr.sCondition_sScript = agl.sCondition.sScript;

		lr.date = date;
		lr.withTxt = withTxt;
		lr.linkStatic = agl.getLinkStatic();
		lr.state = agl.getState();
		lr.iter = agl.getIter();

		fillSessionInfo(agl.getActionSource().getMainEngine(), lr);
		return lr;
	}

	/**
	 * Session info comes from the given engine, not from the action, so action may be null.
	 */
	public VariableRecord createVariableRecord( MainEngineI mainengine, IAction action, Variable var, int num){
		VariableRecord vr = new VariableRecord();
		vr.offset = newOffset();
		vr.num = num;
			// A null action marks the variable as session-level, which changes its unique-name
			// key.
			if(action != null){
				vr.action = createActionInfo(action);
			}
			else
				vr.isSession= true;
			vr.cumulativeValue = var.getCumulativeValue();
			vr.isOriginalSourceModified = var.isOriginalSourceModified();
			vr.lastBindedValue = var.getLastBindedValue();
			vr.name = var.getName();
			vr.shortName = var.getShortName();
			vr.source = var.getSource();
			vr.type = var.getType();
			vr.value = var.getValue();
			vr.variablePublicationMode = var.getVariablePublicationMode();

		fillSessionInfo(mainengine, vr);
		return vr;
	}

	/**
	 * Stores the live delivery reference; its document is serialized later by getBaos.
	 */
	public DeliveryRecord createDeliveryRecord(MainEngineI mainEngine) {
		DeliveryRecord dr = new DeliveryRecord();
		dr.offset = newOffset();

		dr.configuration = mainEngine.getConfiguration();
		dr.delivery = mainEngine.getMemoryDelivery();
		dr.processName = mainEngine.getMainEngineName();

		return dr;
	}

	/**
	 * Unlike the other factory methods, this one never calls newOffset, so the record's offset
	 * stays 0.
	 */
	public SessionActivityRecord createSessionActivityRecord( MainEngineI mainengine){
		SessionActivityRecord sar = new SessionActivityRecord();
		fillSessionInfo(mainengine, sar);
		sar.sessionStatus = mainengine.getSessionStatus();
		sar.sessionName = mainengine.getSessionName();
		return sar;
	}
}
