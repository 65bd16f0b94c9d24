/*
 * Holds a debug view of a process: an ordered list of steps, each with its metadata links and
 * parameters, and a map from a source step id to the ids of the steps it links to.
 */
package com.drarara.xdi.designer.generation.mapping.internal.debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DebugProcModel {
	
	static class ProcMdLink {
		String name;
		String refId;
		String visibility;
	}
	
	static class ProcParam {
		String name;
		String value;
		String type;
		String metaInf;
		String label;
		String isFault;
		String isInput;
		String isOutput;
		String ref;
	}
	
	static abstract class ProcStep	 {
		String name;
		String id;
		List<ProcMdLink> mdLinks = new ArrayList<>();
		List<ProcParam> params = new ArrayList<>();
	}
	
	static class ProcStepReference extends ProcStep {
		String refURI;
	}
	
	static class ProcActionCode extends ProcStep {
		String javaclass;
	}
	
	static class SubStep extends ProcStep {
		String parent;
	}
	
	List<ProcStep> steps = new ArrayList<>();
	Map<String, Collection<String>> links = new HashMap<>();
	
	/**
	 * Returns the most recently added step, or null when no step has been added.
	 */
	public ProcStep getLastStep() {
		if(steps.isEmpty()) {
			return null;
		}
		return steps.get(steps.size() - 1);
	}

	public void addLink(String srcId, String trgId) {
		// Creates the target list on the first link from srcId; targets keep insertion order, and
		// duplicates are kept.
		links.computeIfAbsent(srcId, k -> new ArrayList<>()).add(trgId);
	}

}
