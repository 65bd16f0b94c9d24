/*
 * Builds flat data objects from session and action records so they can be emitted as key/value
 * pairs or marshalled to XML through JAXB annotations. convert dispatches on the record's class to
 * one constructor per record type. Start and end constructors also convert nested variable and
 * aggregate records into child DTOs. DTO.read walks an object's fields by reflection and reports
 * each non-null value to a KeyValueReader. List fields are read recursively through the child
 * DTOs' own read overrides, which emit prefixed "var." or "stat." keys.
 */
package com.zenriza.engine.userLog.log4j;

import com.zenriza.engine.Global;
import com.zenriza.engine.common.monitoring.EngineStatusGlobalVar;
import com.zenriza.engine.core.common.VariableDataType;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.main.action.statics.VariableStatic;
import com.zenriza.engine.manager.ActionStatus;
import com.zenriza.engine.userLog.SessionRecorder;
import com.zenriza.engine.userLog.SessionRecorder.ActionEndRecord;
import com.zenriza.engine.userLog.SessionRecorder.ActionRecord;
import com.zenriza.engine.userLog.SessionRecorder.ActionStartRecord;
import com.zenriza.engine.userLog.SessionRecorder.AggregateRecord;
import com.zenriza.engine.userLog.SessionRecorder.SessionEndRecord;
import com.zenriza.engine.userLog.SessionRecorder.SessionRecord;
import com.zenriza.engine.userLog.SessionRecorder.SessionStartRecord;
import com.zenriza.engine.userLog.SessionRecorder.VariableRecord;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * DTO representations of session recorder objects, readable as key/value pairs
 * and mapped for <code>xml</code> marshalling.
 *
 */
class SessionRecordDTO {
	
	/**
	 * allow to read key values pair interface
	 */         
	interface KeyValueReader{
		/**
		 * Called once for each pair a DTO emits; Log4SessionLog's implementation stores each pair
		 * in the Log4j thread context map.
		 */
		void read(String key, String value);
	}
	
	static class DateTimeAdapter extends XmlAdapter<String, Date> {

		/**
		 * Keeps millisecond precision, and marshal and unmarshal share one pattern so a value
		 * round-trips. This adapter applies only to JAXB marshalling; the key/value path in
		 * DTO.read uses Date.toString instead.
		 */
		private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

		@Override
		public String marshal(Date object) throws Exception {
			return this.dateFormat.format(object);
		}

		@Override
		public Date unmarshal(String xml) throws Exception {
			return this.dateFormat.parse(xml);
		}
	}
	
	/**
	 * Copied into version by the DTO(SessionRecord) constructor. DTOs built through the
	 * no-argument constructor keep version 0.
	 */
	private static int VERSION=1;

	static abstract class DTO {
		
		String sessionId;
		int sessionIteration;
		String sessionName;
		String message;
	    
		String type;
		
		int version;

		/**
		 * Collects declared fields from the runtime class upward, stopping before Object, so
		 * inherited session fields are included. Each non-null value becomes one pair named after
		 * the field. Reflection errors on a field are caught, and that field produces no pair.
		 */
		void read(KeyValueReader kvr) {
			List<Field> fields = new ArrayList<>();
			for (Class<?> currentClass = this.getClass(); currentClass != Object.class;) {
				fields.addAll(Arrays.asList(currentClass.getDeclaredFields()));
				currentClass = currentClass.getSuperclass();
			}   
			for (Field field : fields) {
				try {
					Object obj = field.get(this);
					if (obj != null) {
						// Only fields whose declared type is exactly List qualify. Elements that
						// are not DTOs are ignored, and each DTO element uses its own read
						// override, so a VariableDTO contributes a single "var." key rather than
						// all of its fields.
						if (field.getType() == List.class) {
							List<?> lst = (List<?>) obj;
							for (Object o : lst) {
								if (o instanceof DTO)
									((DTO) o).read(kvr);
							}
						} else {
							// Primitive fields are boxed and never null, so they are always
							// emitted (an unset int gives "0"). Null reference fields produce no
							// key at all.
							kvr.read(field.getName(), field.get(this).toString());
						}
					}
				} catch (IllegalArgumentException | IllegalAccessException  e) {
				}
			}

		}
				
		public DTO() {
		}
		
		abstract String getMessage();

		abstract String getType();

		
		/**
		 * getMessage and getType run here, before subclass field initializers. Their overrides
		 * must therefore return values that do not depend on subclass state.
		 */
		public DTO(SessionRecord record) {
			this.sessionId = record.getSessionID();
			this.sessionIteration  = record.getSessionIter();
			this.sessionName = record.getSessionName();
			this.version = VERSION;
			this.message = getMessage();
			this.type = getType();
		}
	};

	static abstract class ActionDTO extends DTO {

		String actionId;
		String actionType;
	    int actionIteration;
	    String actionPath;
	    String actionPathWithIteration;
	    String actionStatus;
	    int actionNumber;
		
		public ActionDTO() {
		}

		/**
		 * actionStatus holds the enum constant name that ActionStatus maps to the record's state
		 * code, and actionPath takes the action's name.
		 */
		public ActionDTO(ActionRecord record) {
			super(record);
			this.actionId = record.getAction().getActionId();
			this.actionIteration = record.getAction().getActionIteration();
			this.actionPath = record.getAction().getActionName();
			this.actionPathWithIteration = record.getAction().getPathWithIteration();
			this.actionStatus = ActionStatus.getStatusByCode(record.getActionState()).name();
			this.actionType = record.getActionStatic().getActionType();
			this.actionNumber = record.getNumAction();
		}
		
	}

	@XmlRootElement(name = "aggregate")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class AggregateDTO extends DTO {

		/** The count. */
		int count;

		/** The max. */
		long max;

		/** The min. */
		long min;

		/** The name. */
		String name;

		/** The session id. */
		String sessionID;

		/** The session iter. */
		int sessionIter;

		/** The sum. */
		long sum;

		AggregateDTO() {
		}

		/**
		 * The implicit no-argument DTO constructor runs here, so the inherited session fields stay
		 * null and version stays 0.
		 */
		AggregateDTO(AggregateRecord r) {
			this.count = r.getCount();
			this.max = r.getMax();
			this.min = r.getMin();
			this.name = r.getName();
			this.sum = r.getSum();
		}

		@Override
		void read(KeyValueReader kvr) {
			// Only the sum is emitted; count, min and max are left out of the key/value output.
			// For example, name "x" with sum 42 gives key "stat.x" and value "42".
			kvr.read("stat." + name, String.valueOf(sum));	
		}
		
		@Override
		String getMessage() {
			return null;
		}
		
		@Override
		String getType() {
			return null;
		}

	}

	@XmlRootElement(name = "actionEnd")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class ActionEndDTO extends ActionDTO {

		long actionBindIteration;
		@XmlJavaTypeAdapter(value = DateTimeAdapter.class)
		Date actionEndDate;
		int actionExecutionCount;
		long actionDuration;
		String actionErrorMessage;
		List<VariableDTO> variables;
		List<AggregateDTO> aggregates = null;

		ActionEndDTO() {
		}

		ActionEndDTO(ActionEndRecord r, List<VariableRecord> innerVariableRecords) {
			super(r);
			// An empty or null error message leaves the field null, so no actionErrorMessage key
			// is emitted.
			if (r.getActionErrorMsg() != null && ! r.getActionErrorMsg().isEmpty())
					this.actionErrorMessage = r.getActionErrorMsg();
			
			if (r.getAggregates() != null) {
				aggregates = new ArrayList<>();
				// Each aggregate record is converted with no variable list, which selects the
				// AggregateDTO branch of convert.
				r.getAggregates().forEach(rec->aggregates.add((AggregateDTO)SessionRecordDTO.convert(rec, null)));
			}

			this.actionBindIteration = r.getCurrentBindIteration();
			this.actionEndDate = r.getEndDate();
			this.actionExecutionCount = r.getNbExecution();
			this.actionDuration = r.getDuration();
			// Variables are sorted by short name, and names in ACTION_END_DISCARDED_VARIABLES are
			// dropped. A null or empty input leaves variables null, so no "var." keys come from
			// this list.
			if (innerVariableRecords != null && ! innerVariableRecords.isEmpty()) {
				variables = new ArrayList<>(innerVariableRecords.size());
				innerVariableRecords.stream()
						.sorted(Comparator.comparing(SessionRecorder.VariableRecord::getShortName))
						.forEach(v->{
							if (! ACTION_END_DISCARDED_VARIABLES.contains(v.getShortName()))
								variables.add((VariableDTO) SessionRecordDTO.convert(v,null));
						});
			}
		}
		
		@Override
		void read(KeyValueReader kvr) {
			super.read(kvr);
		}
		
		@Override
		String getMessage() {
			return "Action end";
		}

		@Override
		String getType() {
			return "actionEnd";
		}

	}

	@XmlRootElement(name = "actionStart")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class ActionStartDTO extends ActionDTO {

		@XmlJavaTypeAdapter(value = DateTimeAdapter.class)
		Date actionBeginDate;
		String actionParentId;
		boolean actionIsBegin;
		int actionParentIteration;
		List<StaticVariableDTO> initVariables = new ArrayList<>();
		List<VariableDTO> variables;
		
		ActionStartDTO() {
		}

		ActionStartDTO(ActionStartRecord r, List<VariableRecord> innerVariableRecords) {
			super(r);
			this.actionType = r.getActionStatic().getActionType();
			this.actionBeginDate = r.getBeginDate();
			this.actionParentId = r.getFatherId();
			this.actionIsBegin = r.getBeginAction();
			this.actionParentIteration = r.getParentIteration();
			// Fixed to "RUNNING", replacing the status that ActionDTO derived from the record's
			// state code.
			this.actionStatus = "RUNNING"; // TODO use enum plutot qu'un string ?
			r.getActionStatic().getAllStaticVariables().values().stream()
				.sorted(Comparator.comparing(VariableStatic::getShortName))
				.forEach(v->{
					// Static variables with a null value are skipped, and so is CORE_ACTION_ID.
					// The rest are added in short-name order, with the short name passed as both
					// the full name and the name.
					if (v.getValue() != null){ // NPE protection
						// skip the action id variable
						if(v.getShortName().equals("CORE_ACTION_ID"))return;
						initVariables.add(new StaticVariableDTO(v.getDataType(), v.getShortName(), v.getShortName(), v.getValue()));
					}
				});
			if (innerVariableRecords != null && ! innerVariableRecords.isEmpty())
			{   variables = new ArrayList<>(innerVariableRecords.size());
			// Both initVariables and variables emit "var."-prefixed keys. When both lists hold the
			// same short name, a map-backed reader such as the thread context keeps whichever pair
			// is read last.
			innerVariableRecords.stream()
				.sorted(Comparator.comparing(SessionRecorder.VariableRecord::getShortName))
				.forEach(v->variables.add((VariableDTO) SessionRecordDTO.convert(v,null)));
			}
		}

		@Override
		String getMessage() {
			return "Action start";
		}

		@Override
		String getType() {
			return "actionStart";
		}
		
	}

	/**
	 * Matched against VariableRecord.getShortName when ActionEndDTO filters its variables; it
	 * mixes enum-derived names with literal names.
	 */
	private static final List<String> ACTION_END_DISCARDED_VARIABLES = Arrays.asList(
				VariableType.CORE_ACTION_TXT.getName(),
				VariableType.CORE_ACTION_TECHNOLOGY.getName(),
				VariableType.CORE_BEGIN_DATE.getName(),
				VariableType.CORE_END_DATE.getName(),
				"CORE_NAME",
				VariableType.CORE_NB_ENABLED_EXECUTIONS.getName(),
				VariableType.CORE_TOLERATED_ERROR.getName(),
				VariableType.CORE_END_DATE.getName(),
				"CORE_PATH",
				VariableType.CORE_ACTION_ID.getName()
				);
	
	@XmlRootElement(name = "variable")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class VariableDTO extends DTO {
		
		Number cumulativeValue;
		String lastBindedValue;
		String name;
		String shortName;
		String type;
		String value;

		VariableDTO() {
		}

		VariableDTO(VariableRecord r) {
			// The cast throws ClassCastException if the record's cumulative value is not a Number;
			// name is never set here.
			this.cumulativeValue = (Number) r.getCumulativeValue();
			this.lastBindedValue = r.getLastBindedValue();
			this.shortName = r.getShortName();
			this.type = r.getType();
			this.value = r.getValue();
		}
		
		@Override
		void read(KeyValueReader kvr) {
			// Emits only the value, under the key "var." plus the short name.
			kvr.read("var." + shortName,value);
		}
		
		@Override
		String getMessage() {
			return null;
		}

		@Override
		String getType() {
			return null;
		}

	}

	@XmlAccessorType(XmlAccessType.FIELD)
	static class StaticVariableDTO extends DTO {

		String name;
		VariableDataType type;
		String value;

		StaticVariableDTO() {
		}

		StaticVariableDTO(VariableDataType type, String fullName, String name, String value) {
			super();
			this.type = type;
			this.name = name;
			this.value = value;
		}
		
		@Override
		void read(KeyValueReader kvr) {
			// Uses the same "var." prefix as VariableDTO, so static and runtime variables share
			// one key namespace.
			kvr.read("var." + name,value);
		}
		
		@Override
		String getMessage() {
			return null;
		}

		@Override
		String getType() {
			return null;
		}

	}

	@XmlRootElement(name = "sessionEnd")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class SessionEndDTO extends DTO {

		long sessionDuration;
		@XmlJavaTypeAdapter(value = DateTimeAdapter.class)
		Date sessionEndDate;
		String sessionStatus;
		
		String sessionErrorMessage;
		List<VariableDTO> variables;
		List<AggregateDTO> aggregates = null;

		SessionEndDTO() {
		}

		SessionEndDTO(SessionEndRecord r, List<VariableRecord> innerVariableRecords) {
			super(r);
			this.sessionDuration = r.getElapseTIme();
			this.sessionEndDate = r.getEndDate();
			this.sessionId = r.getSessionID();
			this.sessionIteration  = r.getSessionIter();
			this.sessionErrorMessage = r.getSessionMsg();
			this.sessionName = r.getSessionName();
			// The status text comes from EngineStatusGlobalVar. Log4SessionLog treats this session
			// end as an error only when the text equals "error".
			this.sessionStatus = EngineStatusGlobalVar.getStringEngineStatus(r.getSessionStatus()); // TODO check values ?
			
			if (r.getAggregates() != null) {
				aggregates = new ArrayList<>();
				r.getAggregates().forEach(rec->aggregates.add((AggregateDTO)SessionRecordDTO.convert(rec, null)));
			}
			
			if (innerVariableRecords != null && ! innerVariableRecords.isEmpty()) {
				variables = new ArrayList<>(innerVariableRecords.size());
				innerVariableRecords.stream()
						.sorted(Comparator.comparing(SessionRecorder.VariableRecord::getShortName))
						.forEach(v->variables.add((VariableDTO) SessionRecordDTO.convert(v,null)));
			}
		}

		@Override
		String getMessage() {
			return "Session end";
		}

		@Override
		String getType() {
			return "sessionEnd";
		}

	}

	@XmlRootElement(name = "sessionStart")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class SessionStartDTO extends DTO {

		/**
		 * A final field with a constant initializer, so every session start emits sessionStatus
		 * "RUNNING" through DTO.read.
		 */
		final String sessionStatus = "RUNNING";
		String sessionParentId;
		@XmlJavaTypeAdapter(value = DateTimeAdapter.class)
		Date sessionBeginDate;
		String processId;
		String processName;
		String deliveryId;
		String deliveryName;
		@XmlJavaTypeAdapter(value = DateTimeAdapter.class)
		Date deliveryBuildDate;
		String deliveryBuildUser;
		String deliveryVersion;
		String configuration;
		String runtimeHost;
		int runtimePort;

		String guestHost;
		String executionMode;
		String launchMode; // TODO enum ?
		int sessionLogLevel;
		/**
		 * These wrapper fields are omitted from the key/value output when null, whereas the int
		 * fields always emit a value, 0 if unset.
		 */
		Integer maxParallelExecutions;
		Integer autoRestartInterval;
		Integer autoRestartMaxTries;
		String launchUserName;
		

		SessionStartDTO() {
			
		}

		SessionStartDTO(SessionStartRecord r, List<VariableRecord> innerVariableRecords ) {
			super(r);
			this.deliveryBuildDate = r.getSessionStatic().getBuildDate();
			this.deliveryBuildUser = r.getSessionStatic().getBuildUser();
			this.deliveryName = r.getSessionStatic().getDeliveryName();
			this.deliveryId = r.getSessionStatic().getDlvId();
			this.deliveryVersion = r.getSessionStatic().getVersion();
			this.sessionLogLevel = r.getSessionStatic().getLogLevel();
			this.maxParallelExecutions = r.getSessionStatic().getNbMaxParallelSessions();
			this.processId = r.getSessionStatic().getProcId();
			this.processName = r.getSessionStatic().getProcName();
			this.autoRestartInterval = r.getSessionStatic().getRetryInterval();
			this.autoRestartMaxTries = r.getSessionStatic().getRetryNumber();
			this.configuration = r.getSessionStatic().getConfiguration();
			this.sessionBeginDate = r.getBeginDate();
			// Host and port are read from Global when the DTO is constructed, not taken from the
			// record.
			this.runtimeHost = Global.HTTP_HOST;
			this.runtimePort = Global.HTTP_PORT;
			this.executionMode = r.getExecutionMode();
			this.guestHost = r.getGuestHost();
			this.launchMode = r.getLaunchMode();
			this.sessionParentId = r.getParentSessionId();
			this.sessionId = r.getSessionID();
			this.sessionIteration  = r.getSessionIter();
			this.sessionName = r.getSessionName();
			this.launchUserName = r.getUserName();
		}

		@Override
		String getMessage() {
			return "Session start";
		}

		@Override
		String getType() {
			return "sessionStart";
		}
		
	}

	/**
	 * convert a recorder object to its DTO representation.
	 *
	 * @param record the record to convert
	 * @param innerVariableRecords the variable records attached to the record, may be null
	 * @return the DTO or null if the record could not be converted.
	 */
	public static DTO convert(Object record, List<VariableRecord> innerVariableRecords) {
		// Checks run in order and the first matching type wins. Any other object yields null,
		// which Log4SessionLog.write treats as nothing to log.
		if (record instanceof ActionEndRecord) return new ActionEndDTO((ActionEndRecord) record, innerVariableRecords);
		if (record instanceof ActionStartRecord) return new ActionStartDTO((ActionStartRecord) record, innerVariableRecords);
		if (record instanceof SessionStartRecord)return new SessionStartDTO((SessionStartRecord) record, innerVariableRecords);
		if (record instanceof SessionEndRecord) return new SessionEndDTO((SessionEndRecord) record, innerVariableRecords);
		if (record instanceof VariableRecord) return new VariableDTO((VariableRecord) record);
		if (record instanceof AggregateRecord) return new AggregateDTO((AggregateRecord) record);
		return null;
	}


}
