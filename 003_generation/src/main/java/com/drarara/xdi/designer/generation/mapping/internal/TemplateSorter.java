/*
 * Builds a dependency graph over the templates that have targets and orders them so each template
 * follows its predecessors. The constructor indexes the targets of templates whose name starts
 * with "I". It then creates one ProcessGraphStep per template, with edges from those templates
 * toward steps that read their targets or containers of parent datasets, and from each step toward
 * the "I" template writing the same target. Last, it lists templates by a depth-first walk over
 * predecessors. The two maps between templates and steps are filled together.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.map.DataSet;
import com.zenriza.map.IContainer;
import com.zenriza.map.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Container of all sorted templates
 */
class TemplateSorter {

	/**
	 * Steps sit in TreeSets ordered by template name through compareTo, which reads
	 * processGraphStepToTpl. A step must therefore be registered there before it joins any set,
	 * and steps whose templates share a name count as one entry.
	 */
	class ProcessGraphStep implements Comparable<ProcessGraphStep> {

		Set<ProcessGraphStep> nextSteps = new TreeSet<>();
		Set<ProcessGraphStep> previousSteps = new TreeSet<>();

		Set<ProcessGraphStep> allPrevious = null;

		boolean done = false;

		Template tpl;

		ProcessGraphStep(Template tpl) {

			this.tpl = tpl;
		}

		void addNext(ProcessGraphStep sds) {
			if (sds == this)
				return;
			nextSteps.add(sds);
			sds.previousSteps.add(this);
		}

		@Override
		public int compareTo(ProcessGraphStep o) {
			return processGraphStepToTpl.get(this).getName().compareTo(processGraphStepToTpl.get(o).getName());

		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ProcessGraphStep) {
				if (obj == this)
					return true;
				return processGraphStepToTpl.get(this).getName().equals(processGraphStepToTpl.get(obj).getName());
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(tpl);
		}

		/**
		 * Caches the full ancestor set on first call, so it reflects only the edges present at
		 * that time.
		 */
		boolean belongsToPrevious(ProcessGraphStep tested) {
			if (allPrevious == null) {
				AncestorsVisitor v = new AncestorsVisitor();
				v.accept(this);
				allPrevious = v.visited;
			}
			return allPrevious.contains(tested);
		}
	}

	class AncestorsVisitor {

		Set<ProcessGraphStep> visited = new HashSet<>();

		/**
		 * Collects all transitive ancestors; the start step itself is included only if a cycle
		 * leads back to it.
		 */
		void accept(ProcessGraphStep sds) {
			for (ProcessGraphStep ancestor : sds.previousSteps) {
				visit(ancestor);
			}
		}

		private void visit(ProcessGraphStep ancestor) {
			if (visited.add(ancestor)) {
				ancestor.previousSteps.stream().forEach(this::visit);

			}

		}

	}

	static TemplateSorter of(MdModelBuilder builder) {
		return new TemplateSorter(builder);
	}

	Map<Template, ProcessGraphStep> tplToProcessGraphStep = new HashMap<>();
	Map<ProcessGraphStep, Template> processGraphStepToTpl = new HashMap<>();
	MdModelBuilder builder;
	Map<IContainer, Template> targetTemplate = new HashMap<>();
	private List<Template> graphSorted = new ArrayList<>();

	private TemplateSorter(MdModelBuilder builder) {
		this.builder = builder;
		List<Template> sortedTpl = builder.mapModel.getTemplate().stream()
				.filter(tpl -> !builder.buildHelper.getMapAPI().getTargetRef(tpl).isEmpty())
				.sorted((o11, o2) -> o11.getName().compareTo(o2.getName())).collect(Collectors.toList());

		for (Template t : sortedTpl) {
			// When several such templates write one container, the last one by name wins.
			if (t.getName().startsWith("I")) {
				for (IContainer cont : builder.buildHelper.getMapAPI().getTargetRef(t))
					targetTemplate.put(cont, t);
			}
		}

		for (Template t : sortedTpl)
			createSubset(t);
		sortedTpl.stream().forEach(this::visit);

	}

	public List<Template> getSortedTemplates() {
		return graphSorted;
	}

	/**
	 * Post-order: predecessors are added first, and done keeps each template to one entry.
	 */
	private void visit(Template t) {
		ProcessGraphStep sds = tplToProcessGraphStep.get(t);
		if (sds == null || sds.done)
			return;
		for (ProcessGraphStep parent : sds.previousSteps) {
			visit(processGraphStepToTpl.get(parent));
		}
		sds.done = true;
		graphSorted.add(t);
	}

	/**
	 * Returns the existing step when there is one. A new step is registered in both maps before
	 * recursing, so recursive calls on the same template reuse it. Example: if this template reads
	 * container C written by "I" template U, U's step gains an edge to this one.
	 */
	ProcessGraphStep createSubset(Template tpl) {
		ProcessGraphStep sds = tplToProcessGraphStep.get(tpl);

		if (sds != null)
			return sds;
		sds = new ProcessGraphStep(tpl);

		tplToProcessGraphStep.put(tpl, sds);
		processGraphStepToTpl.put(sds, tpl);

		for (IContainer container : builder.buildHelper.getMapAPI().getRef(tpl)) {
			// previous
			Template integration = targetTemplate.get(container);
			if (integration != null && integration != tpl) {
				ProcessGraphStep t = createSubset(integration);
				t.addNext(sds);
			}
			DataSet ds = container.getDataset();
			List<DataSet> parents = ds.getParent();
			for (DataSet parent : parents) {

				for (IContainer c : parent.getContainer()) {
					Template integrationTpl = targetTemplate.get(c);
					if (integrationTpl != null && integrationTpl != tpl) {
						ProcessGraphStep t = createSubset(integrationTpl);
						t.addNext(sds);
					}
				}

			}
		}
		for (IContainer container : builder.buildHelper.getMapAPI().getTargetRef(tpl)) {
			// next
			Template integration = targetTemplate.get(container);
			if (integration != null && integration != tpl) {
				ProcessGraphStep t = createSubset(integration);
				sds.addNext(t);
			}
		}

		return sds;
	}
}
