package com.zenriza.engine.core.main.action.variable;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.common.VariableDataType;
import com.zenriza.engine.core.common.VariablePublicationMode;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.Variable;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Variables of a session, one container per action path: the root container (path "") holds the session
 * variables, the child of a path the variables of the action of that path. A variable is kept under its
 * short name in the container of its action path and is found from any container by its absolute name.
 */
public class VariableContainer {

	/** Receives each variable of a scan. */
	public interface Scaner {
		void scan(Variable variable) throws EngineExceptionI;
	}

	/** Gives the key under which a variable is selected, null to leave it out. */
	public interface Selector {
		String selectReturnKey(Variable variable);
	}

	/** Evaluates the expressions of a value. */
	public interface Evaluator {
		String evaluate(String expression) throws EngineExceptionI;
	}

	/**
	 * Count, sum, min and max of the Integer and Long variables of one short name in a container and its
	 * sub-containers; {@link #getCurrent()} holds those of the container itself.
	 */
	public static class AggregateNumeric {
		private final String name;
		private long sum, min, max;
		private int count;
		private AggregateNumeric current;

		AggregateNumeric(String name) {
			this.name = name;
		}

		private void add(long value, boolean local) {
			min = count == 0 ? value : Math.min(min, value);
			max = count == 0 ? value : Math.max(max, value);
			sum += value;
			count++;
			if (local)
				getCurrent().add(value, false);
		}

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

		public double getAvg() {
			return count == 0 ? 0 : (double) sum / count;
		}

		public AggregateNumeric getCurrent() {
			if (current == null)
				current = new AggregateNumeric(name);
			return current;
		}
	}

	private final String path;
	private final VariableContainer parent;
	private final Map<String, Variable> variables = new ConcurrentHashMap<>();
	private final Map<String, VariableContainer> children = new ConcurrentHashMap<>();

	public VariableContainer(String path, VariableContainer parent) {
		this.path = path == null ? "" : path;
		this.parent = parent;
	}

	/** The container of an absolute action path ("/" separated), made when missing; the root for an empty path. */
	public VariableContainer getActionVariableContainer(String actionPath) {
		return container(actionPath, true);
	}

	private VariableContainer container(String actionPath, boolean create) {
		VariableContainer c = this;
		while (c.parent != null)
			c = c.parent;
		if (actionPath == null)
			return c;
		for (String name : actionPath.split("/")) {
			if (name.isEmpty())
				continue;
			final VariableContainer p = c;
			c = create ? p.children.computeIfAbsent(name, n -> new VariableContainer(p.path.isEmpty() ? n : p.path + "/" + n, p))
					: p.children.get(name);
			if (c == null)
				return null;
		}
		return c;
	}

	private static String actionPath(String absoluteName) {
		int i = absoluteName.lastIndexOf('/');
		return i < 0 ? null : absoluteName.substring(0, i);
	}

	private static String shortName(String absoluteName) {
		return absoluteName.substring(absoluteName.lastIndexOf('/') + 1);
	}

	public Variable getAbsolutVariable(String name) {
		if (name == null)
			return null;
		VariableContainer c = container(actionPath(name), false);
		return c == null ? null : c.variables.get(shortName(name));
	}

	/** Adds (or replaces) a variable in the container of the action path of its name. */
	public void addVariable(Variable variable) {
		container(variable.getActionName(), true).variables.put(variable.getShortName(), variable);
	}

	public void removeAbsolutVariable(String name) {
		VariableContainer c = name == null ? null : container(actionPath(name), false);
		if (c != null)
			c.variables.remove(shortName(name));
	}

	public Variable getLocalVariable(String name) {
		return name == null ? null : variables.get(name);
	}

	/**
	 * Adds a variable of this container; an existing one is given the new value, type and report flag when
	 * replace is set, and kept as it is otherwise.
	 */
	public Variable addLocalVariable(String name, Object value, String type, boolean realTimeReport, boolean cumulative,
			boolean replace) {
		String sValue = value == null ? null : value.toString();
		String sType = type != null ? type : value != null ? value.getClass().getSimpleName() : "String";
		Variable[] created = new Variable[1];
		Variable var = variables.computeIfAbsent(name, n -> created[0] = new Variable(path.isEmpty() ? n : path + "/" + n,
				sValue, sType, realTimeReport, cumulative));
		if (var != created[0] && replace) {
			var.setValue(sValue, cumulative);
			var.setRealTimeReport(realTimeReport);
			var.setType(sType);
		}
		return var;
	}

	public void scanLocalVariable(Scaner scaner) throws EngineExceptionI {
		for (Variable v : variables.values())
			scaner.scan(v);
	}

	public void scanAllVariable(Scaner scaner) throws EngineExceptionI {
		scanLocalVariable(scaner);
		for (VariableContainer c : children.values())
			c.scanAllVariable(scaner);
	}

	/** The variables of this container and its sub-containers that the selector keys, under their key. */
	public Map<String, Variable> findAllVariable(Selector selector) {
		Map<String, Variable> ret = new TreeMap<>();
		find(selector, ret);
		return ret;
	}

	private void find(Selector selector, Map<String, Variable> ret) {
		for (Variable v : variables.values()) {
			String key = selector.selectReturnKey(v);
			if (key != null)
				ret.put(key, v);
		}
		for (VariableContainer c : children.values())
			c.find(selector, ret);
	}

	/** Copies of the variables of this container under their absolute name, added to the given map (or a new one). */
	public Map<String, Variable> getAllCopiedLocalVariables(Map<String, Variable> copies) {
		Map<String, Variable> ret = copies != null ? copies : new TreeMap<>();
		for (Variable v : variables.values())
			ret.put(v.getName(), new Variable(v.toMap()));
		return ret;
	}

	/** Same as {@link #getAllCopiedLocalVariables(Map)} over this container and its sub-containers. */
	public Map<String, Variable> getAllCopiedVariables(Map<String, Variable> copies) {
		Map<String, Variable> ret = getAllCopiedLocalVariables(copies);
		for (VariableContainer c : children.values())
			c.getAllCopiedVariables(ret);
		return ret;
	}

	/**
	 * Gives each static variable of this container the evaluation of its source, except the variables whose
	 * value was set from outside and the action code (evaluated by the action when it runs).
	 */
	public void evaluateAllVariable(Evaluator evaluator) throws EngineExceptionI {
		for (Variable v : variables.values())
			if (v.getVariablePublicationMode() == VariablePublicationMode.STATIC && !v.isOriginalSourceModified()
					&& v.getSource() != null && !v.getShortName().equals(VariableType.CORE_ACTION_TXT.getName()))
				v.setValueOnly(evaluator.evaluate(v.getSource()));
	}

	/** Aggregates by short name the Integer and Long variables of this container and its sub-containers. */
	public Map<String, AggregateNumeric> aggregateNumeric(Map<String, AggregateNumeric> aggregates) {
		Map<String, AggregateNumeric> ret = aggregates != null ? aggregates : new TreeMap<>();
		aggregate(ret, true);
		return ret;
	}

	private void aggregate(Map<String, AggregateNumeric> ret, boolean local) {
		for (Variable v : variables.values()) {
			VariableDataType t = VariableDataType.getVariableDataType(v.getType());
			if ((t == VariableDataType.Integer || t == VariableDataType.Long) && v.getValue() != null) {
				try {
					long n = Long.parseLong(v.getValue().trim());
					ret.computeIfAbsent(v.getShortName(), AggregateNumeric::new).add(n, local);
				} catch (NumberFormatException e) {
					// not a number: left out
				}
			}
		}
		for (VariableContainer c : children.values())
			c.aggregate(ret, false);
	}

	/** Frees the variables and the sub-containers. */
	public void clear() throws Exception {
		for (VariableContainer c : children.values())
			c.clear();
		children.clear();
		variables.clear();
	}
}
