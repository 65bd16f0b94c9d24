/*
 * Models a process graph of steps, actions and links for XSL generation, and offers static hooks
 * that act on one current graph. Nodes are registered with addNode, which fills the id maps and
 * creates empty per-node edge lists. addEdge then appends to those lists, so both ends of an edge
 * must be added first. Static helpers read the graph set by setCurrentGraph and pass most calls to
 * a GenerationEventHandler that handleGenerationEvent creates on first use. Variables and
 * parameters take ids from two static maps shared across graphs, and node text is scanned for '%'
 * or '{' to decide whether it needs parsing at generation time.
 */
package com.drarara.xdi.designer.generation.xsl.gene.process;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class Graph {
	/**
	 * Node kind fixed by each subclass constructor: Step uses PROCESS, Action uses ACTION and
	 * NodeLink uses LINK.
	 */
	public static enum Type {
		PROCESS, ACTION, LINK
	}

	public static enum GenerationMode {
		OK, KO, OK_KO;

		/**
		 * OK matches OK or OK_KO, KO matches KO or OK_KO, and OK_KO matches every mode; for
		 * example KO.match(OK) is false and KO.match(OK_KO) is true. The non-short-circuit | gives
		 * the same result as || here.
		 */
		public boolean match(GenerationMode mode) {
			switch (this) {
			case OK:
				return mode == OK | mode == OK_KO;
			case KO:
				return mode == KO | mode == OK_KO;
			case OK_KO:
				return true;
			default:
				return false;
			}
		}
	}

	/**
	 * Read by every static helper and by Node.getProcContextPath; it is null until setCurrentGraph
	 * runs, so those calls need it set first.
	 */
	private static Graph currentGraph = null;

	public static void setCurrentGraph(Graph graph) {
		// After this clear, equal variable codes or parameter values share an id only among
		// objects built after the call; instances built earlier keep ids that later lookups no
		// longer know.
		parametersUUID.clear();
		variablesUUID.clear();
		currentGraph = graph;
	}

	/**
	 * Execution information attached to a node of the model
	 */
	public static class ModelInfo {
		public String metaInf;
		public String repetitionPublishParameters;
		public String toleratedErrors;
		public String dynamicName;
		public String nbCycles;
		public String restartPoint;
		public String stopBindOnError;
		public String encrypted;
		public String technologie;
		public String semaphoreName;
		public String executionType;
		public String executionCondition;
		public String executionTrigger;
		public String srcId;

		/**
		 * Tri-state caches: null means not yet computed. Each is computed once from its string
		 * field, so later changes to that field are not seen.
		 */
		private Boolean needParse = null;
		private Boolean dynamicNameNeedParse = null;
		private Boolean semaphoreNameNeedParse = null;

		/**
		 * Indicate if the execution condition contains generation markers
		 * 
		 * @return true if the execution condition has to be parsed
		 */
		public boolean needParse() {
			if (needParse == null) {
				// True only for a non-blank condition with at least one '%' or '{'; for example "a
				// = 1" gives false and "%x{v}" gives true.
				needParse = executionCondition != null && !executionCondition.trim().isEmpty()
						&& genPattern.matcher(executionCondition).find();
			}
			return needParse;
		}

		/**
		 * Use to generate an empty ModelInfo for partial MDs
		 * 
		 * @return a copy running the empty action code
		 */
		public ModelInfo cloneAsEmpty() {
			// Copies every execution setting except srcId, which stays null, and swaps technologie
			// for a fixed empty action code class. The parse caches start null, so they are
			// recomputed for the copy.
			ModelInfo i = new ModelInfo();
			i.dynamicName = dynamicName;
			i.encrypted = encrypted;
			i.executionCondition = executionCondition;
			i.executionTrigger = executionTrigger;
			i.executionType = executionType;
			i.metaInf = metaInf;
			i.nbCycles = nbCycles;
			i.repetitionPublishParameters = repetitionPublishParameters;
			i.restartPoint = restartPoint;
			i.stopBindOnError = stopBindOnError;
			i.toleratedErrors = toleratedErrors;
			i.technologie = "com.zenriza.engine.actionCodes.EmptyActionCodeI";
			i.semaphoreName = semaphoreName;
			return i;
		}

		/**
		 * Same lazy test as needParse, applied to dynamicName.
		 */
		public boolean needParse4DynamicName() {
			if (dynamicNameNeedParse == null) {
				dynamicNameNeedParse = dynamicName != null && !dynamicName.trim().isEmpty()
						&& genPattern.matcher(dynamicName).find();
			}
			return dynamicNameNeedParse;
		}

		/**
		 * Same lazy test, applied to semaphoreName.
		 */
		public boolean needParse4SemaphoreName() {
			if (semaphoreNameNeedParse == null) {
				semaphoreNameNeedParse = semaphoreName != null && !semaphoreName.trim().isEmpty()
						&& genPattern.matcher(semaphoreName).find();
			}
			return semaphoreNameNeedParse;
		}
	}

	/**
	 * Static maps from variable code, or from parameter value, to a random UUID that becomes
	 * md5Id. Equal content therefore gets the same id, and these ids are not digests.
	 */
	private static HashMap<String, String> variablesUUID = new HashMap<String, String>();
	private static HashMap<String, String> parametersUUID = new HashMap<String, String>();

	/**
	 * Represent a variable into the model
	 * 
	 */
	public static class XslVariable {
		public String id;
		public String varType;
		public String code;
		public String name;
		public String metaInf;
		public String md5Id;
		/**
		 * Stays -1 when the order string is null or not an integer.
		 */
		public int order = -1;
		private boolean needParse = false;
		boolean fromParameter;

		public boolean visibleInParent;

		public XslVariable(String id, String varType, String code, String order, String name, boolean fromParameter,
				boolean visibleInParent) {
			super();
			this.id = id;
			this.varType = varType;
			this.code = code;
			this.fromParameter = fromParameter;
			this.visibleInParent = visibleInParent;
			if (order != null) {
				// "3" gives 3; "x" throws, the exception is swallowed, and order keeps -1.
				try {
					this.order = Integer.valueOf(order);
				} catch (Exception e) {
				}
			}
			this.name = name;
			// varType must not be null, because equals is called on it. Every "xsl" variable needs
			// parsing, an "xpath" one only when its code contains "%x{", and other types never do.
			this.needParse = varType.equals("xsl");
			if (!needParse) {
				if (varType.equals("xpath")) {
					if (code != null) {
						this.needParse = code.contains("%x{");
					}
				}
			}
			// A null code is a valid HashMap key, so all variables with null code share one id.
			String uuid = variablesUUID.get(code);
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				// Draws again while the UUID is already in use, so two different codes never get
				// the same id; values().contains scans every entry.
				while (variablesUUID.values().contains(uuid)) {
					uuid = UUID.randomUUID().toString();
				}
				variablesUUID.put(code, uuid);
			}
			md5Id = uuid;
		}

		public boolean needParse() {
			return needParse;
		}

	}

	/**
	 * Alternative id tagged with its origin; this class reads the origins "compilation",
	 * "processRef" and "mapping".
	 */
	public static class AltId {
		public String origin;
		public String value;

		public AltId(String origin, String value) {
			super();
			this.origin = origin;
			this.value = value;
		}

	}

	/**
	 * Link data held in a Context; its name feeds Context.getMdLinkVariables.
	 */
	public static class MdLink {
		public String target;
		public String id;
		public String name;
		public String input;
		public String output;
		public String fault;
		public String publishParameter;
		public boolean visibleInParent = false;

		public MdLink(String target, String id, String name, String input, String output, String fault,
				String publishParameter, boolean visibleInParent) {
			this.target = target;
			this.id = id;
			this.name = name;
			this.input = input;
			this.output = output;
			this.fault = fault;
			this.publishParameter = publishParameter;
			this.visibleInParent = visibleInParent;
		}

	}

	/**
	 * Matches a single '%' or '{'; with find(), one such character anywhere is enough to flag a
	 * string.
	 */
	final static Pattern genPattern = Pattern.compile("[%\\{]");

	/**
	 * Created once at class load. If MD5 is unavailable, the RuntimeException makes class
	 * initialisation fail.
	 */
	final static MessageDigest MD5Digest;

	static {
		try {
			MD5Digest = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {

			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters.
	 */
	public static String MD5(String input) {
		try {
			byte[] array = MD5Digest.digest(input.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing 0x100 always yields three hex digits, so substring(1, 3) keeps two with a
				// leading zero: byte 0x0A becomes 0x10A, then "10a", then "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	    
	}

	/**
	 * A model parameter
	 */
	public static class Parameter {
		public String id;
		public String value;
		public String name;
		public String type;
		public String input;
		public String output;
		public String fault;
		public String md5Id;
		private boolean needParse = false;

		public Parameter(String id, String value, String name, String type, String input, String output,
				String fault) {
			this.id = id;
			this.value = value;
			this.name = name;
			this.type = type;
			this.input = input;
			this.output = output;
			this.fault = fault;
			// Parsing is needed only for a non-blank value holding '%' or '{'.
			this.needParse = !(value == null || value.trim().isEmpty()) && genPattern.matcher(value).find();
			// Only values that need parsing take a shared UUID; other parameters use their own id
			// as md5Id, which getParameterDiagnosticPath matches on.
			if (needParse) {
				// Parameters sharing the same value share the same UUID
				String uuid = parametersUUID.get(value);
				if (uuid == null) {
					uuid = UUID.randomUUID().toString();
					while (parametersUUID.values().contains(uuid)) {
						uuid = UUID.randomUUID().toString();
					}
					parametersUUID.put(value, uuid);
				}
				md5Id = uuid;
			} else {
				md5Id = id;
			}
		}

		Boolean needGen = null;

		/**
		 * Lazily cached version of the same blank-and-marker test used for needParse, so both give
		 * the same answer for an unchanged value.
		 */
		public boolean needGeneration() {
			if (needGen == null) {
				if (value != null && !value.trim().isEmpty()) {
					needGen = genPattern.matcher(value).find();
				} else {
					needGen = false;
				}
			}
			return needGen;
		}

		public boolean needParse() {
			return needParse;
		}
	}

	public static class CodeEvent {
		public String code;

		public CodeEvent(String code) {
			this.code = code;
		}
	}

	/**
	 * Context hold the different kind of variables in the code extracted from
	 * the MasterData Links and step content Steps and Actions will have a
	 * reference to their own Context
	 * 
	 * 
	 */
	public static class Context {
		/**
		 * Variables, links and parameters of one step or action; parent points to the enclosing
		 * context.
		 */
		public List<XslVariable> variables = new ArrayList<Graph.XslVariable>();
		public List<MdLink> mdLink = new ArrayList<Graph.MdLink>();
		public List<Parameter> parameter = new ArrayList<Parameter>();
		public String stepId;
		public List<String> orderedVarNames = null;
		public Map<String, Object> objs = null;
		public Context parent;

		public Context(String id, Context parent) {
			this.stepId = id;
			this.parent = parent;
		}

		/**
		 * objs is null until assigned from outside, so it must be set before this is called.
		 */
		public Object getVariable(String varName) {
			return objs.get(varName);
		}

		public List<Parameter> getParameters() {
			return parameter;
		}

		/**
		 * Counts only links and variables; a context holding just parameters still counts as
		 * empty.
		 */
		public boolean isEmpty() {
			if (mdLink.size() + variables.size() == 0) {
				return true;
			}
			return false;
		}

		private boolean sortedVar = false;

		/**
		 * Sorts the list in place once, with GraphContextClosure given a copy of the original
		 * order. sortedVar then stays true, so variables added later are not re-sorted.
		 */
		public List<XslVariable> getSortedVariables() {
			if (!sortedVar) {
				final List<XslVariable> initialOrder = new ArrayList<Graph.XslVariable>(variables);
				Collections.sort(variables, new GraphContextClosure(this, initialOrder));
				sortedVar = true;
			}
			return variables;
		}

		/**
		 * Collects link names from this context and every ancestor, removes names of variables at
		 * each level, and returns them without duplicates in alphabetical order. Example: parent
		 * links {a, b} and variable b give {a}; a child with link c and variable a then gives [c].
		 */
		public List<String> getMdLinkVariables() {
			Collection<String> r = new HashSet<String>();
			if (parent != null) {
				for (String s : parent.getMdLinkVariables()) {
					r.add(s);
				}
			}
			for (MdLink l : mdLink) {
				r.add(l.name);
			}
			for (XslVariable l : variables) {
				r.remove(l.name);
			}
			List<String> res = new ArrayList<String>(r);
			Collections.sort(res);
			return res;
		}

		/**
		 * Linear scan that returns the first parameter with that name, or null when none matches.
		 */
		public Parameter getParameter(String paramName) {
			for (Parameter p : parameter) {
				if (p.name.equals(paramName)) {
					return p;
				}
			}
			return null;
		}

	}

	/**
	 * A link to a subprocess
	 * 
	 */
	public static class NodeLink extends Node {

		private GenerationMode mode;
		private boolean isBind;

		/**
		 * A link has no repetition or generation order, so its order stays Integer.MAX_VALUE.
		 */
		public NodeLink(String id, String generationCondition, GenerationMode mode, boolean isBind,
				ModelInfo modelInfo) {
			super(Type.LINK, id, generationCondition, null, null, null, modelInfo, null);
			this.mode = mode;
			this.isBind = isBind;
		}

		public boolean isBind() {
			return isBind;
		}

		public GenerationMode getMode() {
			return mode;
		}

		@Override
		public String getComment() {
			return "Link " + getBaseId();
		}

		@Override
		public String getSrcId() {
			// A link's source id is simply its base id.
			return super.getBaseId();
		}

		@Override
		protected String getDiagnosticName() {
			return getComment();
		}

	}

	/**
	 * A relative of a Graph node Step
	 * 
	 */
	public static class Step extends Node {

		private String name;
		private boolean starting;
		/**
		 * Cache for getSrcId; it stays null, and is recomputed, when no matching alternative id
		 * exists.
		 */
		private String srcId;

		public Step(String id, String name, String generationCondition, String repetitionQuery,
				String repetitionQueryVar, String repetitionType, boolean starting, ModelInfo modelInfo,
				Integer generationOrder) {
			super(Type.PROCESS, id, generationCondition, repetitionQuery, repetitionQueryVar, repetitionType, modelInfo,
					generationOrder);
			this.name = name;
			this.starting = starting;
		}

		public String getName() {
			return name;
		}

		@Override
		public String getComment() {
			return "Step " + getName() + " " + getBaseId();
		}

		@Override
		public boolean isStarting() {
			return starting;
		}

		@Override
		public String getSrcId() {
			// A "processRef" value wins and ends the scan; otherwise the last "compilation" value
			// is used. For example [compilation:A, processRef:B] gives B and [compilation:A,
			// compilation:C] gives C. addNode stores the node under the value returned at that
			// moment, so alternative ids should be added before addNode.
			if (this.srcId == null) {
				String candidate = null;
				for (AltId a : getAltId()) {
					if (a.origin.equals("compilation")) {
						candidate = a.value;
					} else if (a.origin.equals("processRef")) {
						srcId = a.value;
						break;
					}
				}
				if (srcId == null) {
					// Last resort
					srcId = candidate;
				}
			}
			return srcId;
		}

		@Override
		protected String getDiagnosticName() {
			return getName();
		}

	}

	/**
	 * A node running an action code
	 * 
	 */
	public static class Action extends Node {

		/**
		 * actionCode is not a constructor argument; it stays null until setActionCode is called.
		 */
		public Action(String id, String name, String generationCondition, String repetitionQuery,
				String repetitionQueryVar, String repetitionType, boolean starting, ModelInfo modelInfo,
				Integer generationOrder, String moduleName) {
			super(Type.ACTION, id, generationCondition, repetitionQuery, repetitionQueryVar, repetitionType, modelInfo,
					generationOrder);
			this.name = name;
			this.starting = starting;
			this.moduleName = moduleName;
		}

		private String actionCode;
		private String name;
		private boolean starting;
		private String moduleName;
		private String srcId;

		@Override
		public String getSrcId() {
			// The last "compilation" value wins, else the base id. addNode calls this, so the
			// result is usually cached from then on and alternative ids added later do not change
			// it.
			if (this.srcId == null) {

				for (AltId a : getAltId()) {
					if (a.origin.equals("compilation")) {
						srcId = a.value;
					}
				}
				if (srcId == null) {
					srcId = getBaseId();
				}
			}
			return srcId;
		}

		@Override
		public String getComment() {
			return "Action " + getName() + " " + getBaseId();
		}

		public String getActionCode() {
			return actionCode;
		}

		public void setActionCode(String code) {
			this.actionCode = code;
		}

		public String getName() {
			return name;
		}

		@Override
		public boolean isStarting() {
			return starting;
		}

		public boolean needParse() {
			// True only for non-blank action code holding '%' or '{'.
			if (!(actionCode == null || actionCode.trim().isEmpty()) && genPattern.matcher(actionCode).find()) {
				return true;
			}
			return false;
		}

		@Override
		protected String getDiagnosticName() {
			return getName();
		}

		public String getModuleName() {
			return moduleName;
		}

		public boolean needParseModuleName() {
			// Same blank-and-marker test, applied to the module name.
			if (!(moduleName == null || moduleName.trim().isEmpty()) && genPattern.matcher(moduleName).find()) {
				return true;
			}
			return false;
		}

	}

	/**
	 * A node is part of the MD graph It can be a Step, an Action or a Link
	 * 
	 */
	public static abstract class Node {

		/**
		 * Base id; Graph uses it as the key of nodeMap and of applySubstitution.
		 */
		private String actionBaseId;
		protected String conditionCode;
		private String repetitionQuery;
		private String repetitionVariable;
		private String repetitionType;
		private Node parent;
		private Context context;
		private List<Node> children = new ArrayList<Node>();
		private Type type;
		private List<AltId> altIds;
		protected ModelInfo modelInfo;
		/**
		 * Keeps Integer.MAX_VALUE when the constructor receives a null order.
		 */
		private int generationOrder = Integer.MAX_VALUE;
		private String processContextPath = null;

		/**
		 * Built recursively from the root down through parents; a root step named Main with a
		 * child action Load gives "/Main/Load".
		 */
		public String getDiagnosticPath() {
			StringBuffer b = new StringBuffer();
			if (getParent() != null) {
				b.append(getParent().getDiagnosticPath());
			}
			b.append("/" + getDiagnosticName());
			return b.toString();
		}

		protected abstract String getDiagnosticName();

		public String getProcContextPath() {
			if (processContextPath == null) {
				String b = "";
				Node current = this;
				String s = null;
				while (current != null) {
					s = null;
					if (current.getType() == Type.LINK) {
						s = "link";
						// For a link, the node is replaced by the source of the first edge in
						// currentGraph that targets it. The segment then carries that source's id,
						// and the climb continues from the source's parent; if no edge targets the
						// link, the link itself is used.
						for (Edge e : currentGraph.getEdges()) {
							if (e.getTrg() == current) {
								current = e.getSource();
								break;
							}
						}
					} else if (current.getType() == Type.ACTION) {
						s = "actionCode";
					} else if (current.getParent() == null) {
						// Main process
						s = "proc:process";
					} else {
						// sub process
						s = "subProcess";
					}
					if (b.length() > 0) {
						b = s + "[@id='" + current.getBaseId() + "']/" + b;
					} else {
						b = s + "[@id='" + current.getBaseId() + "']";
					}
					current = current.getParent();
				}
				processContextPath = b;
			}
			return processContextPath;
		}

		private String repetitionQueryHash;

		/**
		 * A blank condition, query or query variable is stored as null, so whitespace-only
		 * conditions make hasCondition false; repetitionType is stored as given.
		 */
		public Node(Type type, String id, String generationCondition, String repetitionQuery,
				String repetitionQueryVar, String repetitionType, ModelInfo modelInfo, Integer generationOrder) {
			this.type = type;
			altIds = new ArrayList<AltId>();
			this.actionBaseId = id;
			if (!(generationCondition == null || generationCondition.trim().isEmpty())) {
				this.conditionCode = generationCondition;
			}
			if (!(repetitionQuery == null || repetitionQuery.trim().isEmpty())) {
				this.repetitionQuery = repetitionQuery;
			}
			if (!(repetitionQueryVar == null || repetitionQueryVar.trim().isEmpty())) {
				this.repetitionVariable = repetitionQueryVar;
			}
			this.repetitionType = repetitionType;
			this.modelInfo = modelInfo;
			if (generationOrder != null) {
				this.generationOrder = generationOrder;
			}
		}

		public abstract String getSrcId();

		public Integer getGenerationOrder() {
			return generationOrder;
		}

		public String getRepetitionType() {
			return repetitionType;
		}

		public List<Node> getChildren() {
			return children;
		}

		public String getRepetitionQueryVar() {
			return repetitionVariable;
		}

		public Node getParent() {
			return parent;
		}

		public void setParent(Node parent) {
			this.parent = parent;
		}

		public String getBaseId() {
			return actionBaseId;
		}

		public boolean hasCondition() {
			if (conditionCode != null) {
				return true;
			} else {
				return false;
			}
		}

		public String getCondition() {
			return conditionCode;
		}

		public String getRepetitionQuery() {
			return repetitionQuery;
		}

		/**
		 * Hash of the trimmed query, computed on first call. applySubstitution resets it, and
		 * findByRepetitionQueryHash only sees hashes already computed here.
		 */
		public String getRepetitionQueryHash() {
			if (repetitionQueryHash == null && repetitionQuery != null) {
				repetitionQueryHash = MD5(repetitionQuery.trim());
			}
			return repetitionQueryHash;
		}

		public Context getContext() {
			return context;
		}

		/**
		 * A node counts as a mapping when any of its alternative ids has origin "mapping".
		 */
		public boolean isMapping() {
			for (AltId a : getAltId()) {
				if ("mapping".equals(a.origin)) {
					return true;
				}
			}
			return false;
		}

		public abstract String getComment();

		public boolean isStarting() {
			return false;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public Type getType() {
			return type;
		}

		public void addAltId(AltId event) {
			altIds.add(event);
		}

		public List<AltId> getAltId() {
			return altIds;
		}

		public ModelInfo getModelInfo() {
			return modelInfo;
		}

		private Boolean needGen = null;

		/**
		 * Checks run in order and the first true one decides: parameters needing generation
		 * (non-links only, so a context must be set), dynamic name, semaphore name, then action
		 * code or module name for actions, then the execution condition for links. modelInfo must
		 * not be null. The result is cached, so later changes to these fields are ignored.
		 */
		public boolean needGeneration() {
			if (needGen == null) {
				if (getType() != Type.LINK) {
					for (Parameter p : getContext().getParameters()) {
						if (p.needGeneration()) {
							needGen = true;
							break;
						}
					}
				}
				if (needGen == null) {
					if (modelInfo.needParse4DynamicName()) {
						needGen = true;
					}
				}
				if (needGen == null) {
					if (modelInfo.needParse4SemaphoreName()) {
						needGen = true;
					}
				}
				if (needGen == null) {
					if (getType() == Type.ACTION) {
						// The cast holds because only the Action constructor passes Type.ACTION.
						// For example an action with plain parameters and names, code "run" and
						// module "%m" gets true from the module name check.
						needGen = ((Action) this).actionCode != null
								&& genPattern.matcher(((Action) this).actionCode).find();
						if (!needGen) {
							needGen = ((Action) this).needParseModuleName();
						}
					}
				}
				if (needGen == null) {
					if (getType() == Type.LINK) {
						needGen = getModelInfo().needParse();
					}
				}
				if (needGen == null) {
					needGen = false;
				}
			}
			return needGen;
		}

		/**
		 * 
		 * @return all the children and sub children recursively (without
		 *         circular)
		 */
		public Collection<Node> getAllContent() {
			// The set stops cycles, because add returns false for a node already visited. This
			// node itself is included only if it is reachable as its own descendant.
			Set<Node> l = new HashSet<Graph.Node>();
			collectContent(l);
			return l;
		}

		private void collectContent(Set<Node> l) {
			for (Node c : getChildren()) {
				if (l.add(c)) {
					c.collectContent(l);
				}
			}
		}

	}

	/**
	 * Inner class, so every edge is tied to its enclosing Graph instance.
	 */
	public class Edge {
		private Node source;
		private Node trg;

		public Edge(Node source, Node trg) {
			this.source = source;
			this.trg = trg;
		}

		public Node getSource() {
			return source;
		}

		public Node getTrg() {
			return trg;
		}

	}

	/*
	 * The different graph nodes
	 */
	private List<Node> nodes = new ArrayList<Graph.Node>();
	private List<Edge> edges = new ArrayList<Graph.Edge>();
	/*
	 * Names of the global XSL variables
	 */
	private Collection<String> globalVariables = Collections.emptyList();

	/**
	 * Keyed by base id: a later node with the same id replaces the earlier one here, while both
	 * stay in nodes.
	 */
	private HashMap<String, Node> nodeMap = new HashMap<>();
	private HashMap<String, List<Node>> nodeMapBySrcId = new HashMap<>();

	/*
	 * The base root process of this graph
	 */
	private Node root;

	/**
	 * Returns the id of the first input of that node info, or null when it has none;
	 * handleGenerationEvent must already have created geneHandler.
	 */
	public static String getLinkInputNodeInfoId(String nodeInfoId) {
		GenerationEventHandler.NodeInfo i = currentGraph.geneHandler.getNodeInfo(nodeInfoId);
		return i.getInputs().isEmpty() ? null : i.getInputs().iterator().next().getId();
	}

	/*
	 * Allow to rebuild a graph from nodes and edges
	 */
	public void addNode(Node node) {
		// Must be called for both ends before addEdge, which appends to the lists created below.
		// Adding the same node again swaps its edge and neighbour lists for empty ones.
		nodes.add(node);
		nodeMap.put(node.actionBaseId, node);

		// getSrcId is read here, so its value at this moment becomes the key in nodeMapBySrcId.
		List<Node> l = nodeMapBySrcId.get(node.getSrcId());

		// Several nodes can share the same source id, so a single Node per key
		// would not fit
		if (l == null) {
			nodeMapBySrcId.put(node.getSrcId(), l = new ArrayList<Node>());
		}
		l.add(node);

		// Ease the edges
		edgesCache.put(node, new ArrayList<Edge>());
		cacheTrgEdges.put(node, new ArrayList<Edge>());
		cachedOutputNodes.put(node, new ArrayList<Graph.Node>());
		cachedInputNodes.put(node, new ArrayList<Graph.Node>());
	}

	public Node getNodeById(String id) {
		return nodeMap.get(id);
	}

	/**
	 * Scans nodeMap rather than nodeMapBySrcId, so it still works after applySubstitution drops
	 * that map. When several nodes share a source id, which one is returned depends on hash order.
	 */
	public Node getNodeBySrcId(String id) {
		for (Node n : nodeMap.values()) {
			if (n != null && n.getSrcId().equals(id)) {
				return n;
			}
		}
		return null;
	}

	public void addEdge(Node source, Node trg) {
		// A null target is ignored. Duplicate edges are kept, so the same neighbour can appear
		// twice in the lists.
		if (trg == null) {
			return;
		}
		Edge e = null;
		edges.add(e = new Edge(source, trg));
		List<Edge> l = edgesCache.get(source);
		l.add(e);
		l = cacheTrgEdges.get(trg);
		l.add(e);
		cachedOutputNodes.get(source).add(trg);
		cachedInputNodes.get(trg).add(source);
	}

	public List<Node> getNodes() {
		return nodes;
	}

	private HashMap<Node, List<Edge>> edgesCache = new HashMap<Graph.Node, List<Edge>>();

	/**
	 * Returns the live list of outgoing edges, or null for a node never added.
	 */
	public List<Edge> getEdge(Node startingPoint) {
		return edgesCache.get(startingPoint);
	}

	public void setGlobalVariables(Set<String> xslGlobalVariables) {
		// Stores the given set itself as the global variable names.
		this.globalVariables = xslGlobalVariables;

	}

	public Collection<String> getGlobalVariables() {
		return globalVariables;
	}

	public void setRoot(Node root) {
		this.root = root;
	}

	public Node getRoot() {
		return root;
	}

	private HashMap<Node, Boolean> cacheStartingNodes = new HashMap<Graph.Node, Boolean>();
	private HashMap<Node, List<Edge>> cacheTrgEdges = new HashMap<Graph.Node, List<Edge>>();

	/**
	 * A node is starting when it flags itself so, or when no edge targets it; for example an
	 * unflagged action with one incoming edge is not starting. The answer is cached, so edges
	 * added after the first call do not change it, and the node must have been added through
	 * addNode.
	 */
	public boolean isStarting(Node n) {
		Boolean b = cacheStartingNodes.get(n);
		if (b == null) {
			if (n.isStarting()) {
				b = true;
			} else {
				List<Edge> l = cacheTrgEdges.get(n);
				if (!l.isEmpty()) {
					b = false;
				}
			}
			if (b == null) {
				b = true;
			}
			cacheStartingNodes.put(n, b);
		}
		return b;
	}

	/* package */GenerationEventHandler geneHandler = null;

	public static String handleGenerationEvent(String id, String eventTypeCode, String iterationName) {
		// The handler is created on the current graph at the first event. eventTypeCode must equal
		// a GenerationEventType constant name, or valueOf throws IllegalArgumentException.
		if (currentGraph.geneHandler == null) {
			currentGraph.geneHandler = new GenerationEventHandler(currentGraph);
		}
		return currentGraph.geneHandler.handleEvent(new GenerationEventHandler.GenerationEvent(id,
				GenerationEventHandler.GenerationEventType.valueOf(eventTypeCode), iterationName));
	}

	public static String getCurrentPath() {
		// This and the static helpers below need geneHandler, which only handleGenerationEvent
		// creates, so an event must be handled first.
		return currentGraph.geneHandler.getCurrentPath();
	}

	public static String getCurrentNodeInfoId() {
		return currentGraph.geneHandler.getCurrentNodeInfo().getId();
	}

	public static List<String> getChildrenInstance(String nodeInfoId) {
		List<String> l = currentGraph.geneHandler.getChildrenSteps(nodeInfoId);
		return l;
	}

	public static String getNodeId(String nodeInfoId) {
		String s = currentGraph.geneHandler.getNodeInfo(nodeInfoId).getNode().getBaseId();
		return s;
	}

	public static GenerationEventHandler.NodeInfo getNodeInfo(String nodeInfoId) {
		return currentGraph.geneHandler.getNodeInfo(nodeInfoId);
	}

	public static boolean isEvaluated(String nodeInfoId) {
		return currentGraph.geneHandler.isEvaluated(nodeInfoId);
	}

	public static boolean needGeneration(String nodeInfoId) {
		boolean b = currentGraph.geneHandler.needGeneration(nodeInfoId);
		return b;
	}

	public static String getFirstNodeInfoIdWithRepetition(String fromNodeInfoId) {
		return currentGraph.geneHandler.getFirstNodeInfoIdWithRepetition(fromNodeInfoId);
	}

	public GenerationEventHandler.NodeInfo getDeliveryGraph() throws Exception {
		// Uses this graph's own handler rather than the current graph's.
		return geneHandler.getDeliveryGraph();
	}

	/**
	 * Keys have the form "nodeId.condition" or "nodeId.repetitionQuery", for example
	 * "N1.condition"; every key must contain a dot. Unknown node ids and other suffixes are
	 * skipped. Values are stored without the blank check the constructor applies.
	 */
	public void applySubstitution(Map<String, String> substitutionMap) {
		String[] p;
		for (String k : substitutionMap.keySet()) {
			p = k.split("\\.");
			Node n = nodeMap.get(p[0]);
			if (n != null) {
				if (p[1].equals("condition")) {
					n.conditionCode = substitutionMap.get(k);
				} else if (p[1].equals("repetitionQuery")) {
					n.repetitionQuery = substitutionMap.get(k);
					// Cleared so the next getRepetitionQueryHash call hashes the new query.
					n.repetitionQueryHash = null;
				}
			}
		}
		this.nodeMapBySrcId.clear();
		// addNode reads this map, so nodes cannot be added after a substitution.
		nodeMapBySrcId = null;
	}

	public static String getProcNodeXPathExpression(String nodeId) {
		// The node id must exist in the current graph; the returned path is prefixed with the
		// variable $p1.
		return "$p1/" + currentGraph.getNodeById(nodeId).getProcContextPath();
	}

	public List<Edge> getEdges() {
		return edges;
	}

	private HashMap<Node, List<Node>> cachedOutputNodes = new HashMap<Graph.Node, List<Node>>();
	private HashMap<Node, List<Node>> cachedInputNodes = new HashMap<Graph.Node, List<Node>>();

	/**
	 * Live lists of neighbour nodes, one entry per edge, or null for a node never added.
	 */
	public List<Node> getInput(Node n) {
		return cachedInputNodes.get(n);
	}

	public List<Node> getOutput(Node n) {
		return cachedOutputNodes.get(n);
	}

	public static Graph getCurrentGraph() {
		return currentGraph;
	}

	/**
	 * Returns the diagnostic path of the first non-link node whose context holds a parameter with
	 * that md5Id, plus "/" and its name, such as "/Main/Load/p". Parameters that need parsing can
	 * share an md5Id, so the node found then depends on hash order.
	 */
	public String getParameterDiagnosticPath(String parameterSrcId) {
		for (Node n : nodeMap.values()) {
			if (n.getType() == Type.LINK) {
				continue;
			}
			for (Parameter p : n.context.parameter) {
				if (p.md5Id.equals(parameterSrcId)) {
					return n.getDiagnosticPath() + "/" + p.name;
				}
			}
		}
		return null;
	}

	/**
	 * Same search as getParameterDiagnosticPath, over context variables.
	 */
	public String getXslVariableDiagnosticPath(String xslVariableId) {
		for (Node n : nodeMap.values()) {
			if (n.getType() == Type.LINK) {
				continue;
			}
			for (XslVariable p : n.getContext().variables) {
				if (p.md5Id.equals(xslVariableId)) {
					return n.getDiagnosticPath() + "/" + p.name;
				}
			}
		}
		return null;
	}

	/**
	 * Compares only hashes already computed by getRepetitionQueryHash; nodes never asked for their
	 * hash are not found.
	 */
	public List<Node> findByRepetitionQueryHash(String hash) {
		List<Node> l = new ArrayList<Node>();
		for (Node n : nodeMap.values()) {
			if (n.repetitionQueryHash != null && n.repetitionQueryHash.equals(hash)) {
				l.add(n);
			}
		}
		return l;
	}

}
