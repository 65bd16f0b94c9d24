/*
 * Turns the template dependency graph into links between process actions. buildGraph first walks
 * the graph steps and collects edges in processBuilder.links, a map from each source action to an
 * ordered set of target actions. Along the way the last variable action goes before the earliest
 * steps, each previous step's during action precedes the step's during action, and before and
 * after actions are chained by setBefore and setAfter. It then adds edges between integration
 * actions by target priority. Finally it turns each edge into a mandatory OKKO Link on its source
 * action and drops a main step's direct link when another chain of main-step links reaches the
 * same target.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.gmf.proc.Action;
import com.zenriza.gmf.proc.ActionCode;
import com.zenriza.gmf.proc.Link;
import com.zenriza.gmf.proc.LinkType;
import com.zenriza.gmf.proc.MandatoryType;
import com.zenriza.gmf.proc.ProcFactory;
import com.zenriza.map.DataSet;
import com.zenriza.map.IContainer;
import com.drarara.xdi.designer.generation.mapping.internal.TemplateSorter.ProcessGraphStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

class ProcessGraphBuilder {

	static ProcessGraphBuilder of(MdModelBuilder builder, ProcessBuilder processBuilder) {
		ProcessGraphBuilder res = new ProcessGraphBuilder();

		res.builder = builder;
		res.processBuilder = processBuilder;

		return res;
	}

	MdModelBuilder builder;

	ProcessBuilder processBuilder;

	private ProcessGraphBuilder() {
	};

	private ProcessBuilder.GraphStepInformation getContrib(ProcessGraphStep sds) {
		return processBuilder.getSDSContrib(sds);
	}

	public void buildGraph() {
		for (ProcessGraphStep sds : builder.tplSorter.tplToProcessGraphStep.values()) {
			ActionCode varActionCode = processBuilder.getLastVariableAction();

			if (varActionCode != null) {
				attachActionToFirstStep(sds, varActionCode);
			}

			for (ProcessGraphStep p : sds.previousSteps) {
				if (getContrib(p).during != null)
					processBuilder.links.computeIfAbsent(getContrib(p).during, k -> new LinkedHashSet<>())
							.add(getContrib(sds).during);

			}

			if (getContrib(sds).after != null) {
				setAfter(sds, getContrib(sds).after);
				// Set only after the call, so setAfter on this step still walks downstream when it
				// has next steps.
				getContrib(sds).afterIsLinked = true;
			}

			if (getContrib(sds).before != null) {
				setBefore(sds, getContrib(sds).before);
				getContrib(sds).beforeIsLinked = true;
			}

		}

		// inverseLink maps a target's dataset to the datasets whose integration actions already
		// have an edge into that target's integration action.
		Map<IContainer, Integer> trgPriority = new HashMap<>();
		Map<DataSet, List<DataSet>> inverseLink = new HashMap<>();

		for (Entry<IContainer, Action> e : processBuilder.integrationActionPerTrg.entrySet()) {
			for (Action trgAction : processBuilder.links.getOrDefault(e.getValue(), Collections.emptyList())) {
				IContainer trg = processBuilder.integrationActionPerTrg.getFrom(trgAction);
				if (trg == null)
					continue;
				List<DataSet> list = inverseLink.computeIfAbsent(trg.getDataset(), k -> new ArrayList<>());
				if (!list.contains(e.getKey().getDataset()))
					list.add(e.getKey().getDataset());

			}
			trgPriority.put(e.getKey(), e.getKey().getPriorityOrder());
		}

		// link integrations of lower priority to those of higher priority, unless a
		// reverse dependency already exists between their datasets
		for (Entry<IContainer, Integer> containerPriority : trgPriority.entrySet()) {

			// Example: targets A with priority 1 and B with priority 2 give an edge from action(A)
			// to action(B), unless B's dataset is A's or is a predecessor of it through
			// inverseLink.
			trgPriority.entrySet().stream()
					.filter(e -> e != containerPriority
							&& e.getValue().intValue() > containerPriority.getValue().intValue())
					.forEach(e -> {
						Action min = processBuilder.integrationActionPerTrg.get(containerPriority.getKey());
						Action max = processBuilder.integrationActionPerTrg.get(e.getKey());
						if (!hasAlreadyContraflowLink(null, containerPriority.getKey().getDataset(),
								e.getKey().getDataset(), inverseLink)) {
							processBuilder.links.computeIfAbsent(min, k -> new LinkedHashSet<>()).add(max);
						}
					});
		}

		// removing the call of a process which is already called before:
		// if main actions A has a sub action B and an action C calling in the same
		// process
		// then removing the child A -> B
		Map<Action, Set<Link>> sourceLink = new HashMap<>();
		for (Entry<Action, Collection<Action>> relation : processBuilder.links.entrySet()) {
			// Only links leaving main steps are indexed in sourceLink, keyed by target action, for
			// existsLongerWay.
			boolean isMainAction = processBuilder.mainSteps.contains(relation.getKey());
			if (relation.getKey() == null)
				continue;
			for (Action trg : relation.getValue()) {
				if (trg == null)
					continue;
				Link link = ProcFactory.eINSTANCE.createLink();
				link.setMandatory(MandatoryType.MANDATORY);
				link.setGenerationType(LinkType.OKKO);
				link.setTargetId(trg);

				relation.getKey().getLink().add(link);
				if (isMainAction) {
					sourceLink.computeIfAbsent(trg, k -> new HashSet<>()).add(link);
				}
			}
		}

		// Removals are deferred so the link lists being iterated do not change mid-loop.
		Set<Link> toRemove = new HashSet<>();
		for (Action parent : processBuilder.mainSteps) {
			for (Link link : parent.getLink()) {
				if (existsLongerWay(parent, link, sourceLink))
					toRemove.add(link);
			}
		}
		for (Link link : toRemove) {
			Action parent = (Action) link.eContainer();
			parent.getLink().remove(link);
		}

	}

	/**
	 * Seeding visited with link keeps the direct edge from counting. Example: with A to B, B to C
	 * and A to C, checking A to C finds B to C, then A to B owned by A, so A to C is redundant.
	 */
	private boolean existsLongerWay(Action src, Link link, Map<Action, Set<Link>> sourceLink) {
		Set<Link> already = new HashSet<>();
		already.add(link);
		if (reachActions(src, link.getTargetId(), sourceLink, already) > 0)
			return true;
		return false;
	}

	/**
	 * Walks incoming main-step links backwards from trg and returns 1 once a link's owning action
	 * is src. The shared visited set explores each link once, which also ends cycles.
	 */
	private int reachActions(Action src, Action trg, Map<Action, Set<Link>> sourceLink, Set<Link> visited) {
		int found = 0;

		for (Link candidate : sourceLink.getOrDefault(trg, Collections.emptySet())) {
			if (visited.contains(candidate))
				continue;
			visited.add(candidate);
			if (candidate.eContainer() == src)
				return 1;
			found = reachActions(src, (Action) candidate.eContainer(), sourceLink, visited);
			if (found > 0)
				break;
		}

		return found;
	}

	/**
	 * True when search is source or is reached by following inverseLink predecessors from it.
	 * start holds the first source, so a walk looping back to it stops with false.
	 */
	private boolean hasAlreadyContraflowLink(DataSet start, DataSet source, DataSet search,
			Map<DataSet, List<DataSet>> inverseLink) {
		if (source == search)
			return true;
		if (start == source)
			return false;

		List<DataSet> list = inverseLink.get(source);
		if (list == null)
			return false;
		return list.stream()
				.anyMatch(p -> hasAlreadyContraflowLink((start == null) ? source : start, p, search, inverseLink));
	}

	/**
	 * Ancestors are tried first, so the action attaches only where no ancestor took it, to the
	 * before action or else the during action. True means it attached here or upstream.
	 */
	private boolean attachActionToFirstStep(ProcessGraphStep graphStep, ActionCode varActionCode) {
		boolean ok = false;
		for (ProcessGraphStep p : graphStep.previousSteps) {
			if (attachActionToFirstStep(p, varActionCode))
				ok = true;
		}
		if (!ok) {
			if (getContrib(graphStep).before != null) {
				processBuilder.links.computeIfAbsent(varActionCode, k -> new LinkedHashSet<>())
						.add(getContrib(graphStep).before);
				return true;
			} else if (getContrib(graphStep).during != null) {
				processBuilder.links.computeIfAbsent(varActionCode, k -> new LinkedHashSet<>())
						.add(getContrib(graphStep).during);
				return true;
			}
		}

		return false;
	}

	/**
	 * With no next steps, or when already linked, the edge comes from the step's own after action
	 * when it differs, else from its during action. Otherwise each next step that has an after
	 * action links it, and the rest are searched further. Example: A with next step B, and B
	 * without an after action or next steps: setAfter(A, a) adds an edge from B.during to a.
	 */
	private void setAfter(ProcessGraphStep graphStep, Action after) {
		if (graphStep.nextSteps.isEmpty() || getContrib(graphStep).afterIsLinked) {
			if (getContrib(graphStep).after != null && getContrib(graphStep).after != after) {
				processBuilder.links.computeIfAbsent(getContrib(graphStep).after, k -> new LinkedHashSet<>())
						.add(after);
			} else {
				processBuilder.links.computeIfAbsent(getContrib(graphStep).during, k -> new LinkedHashSet<>())
						.add(after);
			}
		} else {
			for (ProcessGraphStep next : graphStep.nextSteps) {
				if (getContrib(next).after != null) {
					processBuilder.links.computeIfAbsent(getContrib(next).after, k -> new LinkedHashSet<>())
							.add(after);
				} else {
					setAfter(next, after);
				}
			}
		}
	}

	/**
	 * The nearest ancestors' before actions precede before. The before action of this step and of
	 * each descendant with a during action precedes this step's during action.
	 */
	private void setBefore(ProcessGraphStep current, Action before) {
		List<ProcessGraphStep> firstBefore = setBeforeRetrieveBeforeParent(current);

		for (ProcessGraphStep parent : firstBefore) {
			processBuilder.links.computeIfAbsent(getContrib(parent).before, k -> new LinkedHashSet<>()).add(before);
		}

		List<ProcessGraphStep> lastChildren = setBeforeRetrieveDuringChildren(current);

		for (ProcessGraphStep child : lastChildren) {
			processBuilder.links.computeIfAbsent(getContrib(child).before, k -> new LinkedHashSet<>())
					.add(getContrib(current).during);
		}
	}

	/**
	 * Parents whose template hasNoLoad reports true are dropped and not searched through. A parent
	 * lacking a before action is replaced by its own nearest ones.
	 */
	private List<ProcessGraphStep> setBeforeRetrieveBeforeParent(ProcessGraphStep current) {
		Set<ProcessGraphStep> parents = new HashSet<>(current.previousSteps);
		for (ProcessGraphStep parent : current.previousSteps) {
			if (builder.buildHelper.getMapAPI().hasNoLoad(builder.tplSorter.processGraphStepToTpl.get(parent))) {
				parents.remove(parent);
			}
		}
		List<ProcessGraphStep> list = new ArrayList<>();

		for (ProcessGraphStep parent : parents) {
			if (getContrib(parent).before != null)
				list.add(parent);
			else
				list.addAll(setBeforeRetrieveBeforeParent(parent));
		}

		return list;
	}

	/**
	 * Depth-first; a step reached by several paths appears more than once, which the target sets
	 * absorb.
	 */
	private List<ProcessGraphStep> setBeforeRetrieveDuringChildren(ProcessGraphStep action) {
		List<ProcessGraphStep> list = new ArrayList<>();

		if (getContrib(action).during != null)
			list.add(action);
		for (ProcessGraphStep child : action.nextSteps) {
			list.addAll(setBeforeRetrieveDuringChildren(child));
		}
		return list;
	}

}
