/*
 * Static description of a process action: a container of child actions keyed by name, the links
 * among them, and a flag that marks a process given a "mapping" alternate id. The parser adds
 * children and links; clear tears the tree down depth first before releasing the process's own
 * state.
 */
package com.zenriza.engine.main.action.statics;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ActionStaticProcess extends ActionStatic {
	public ActionStaticProcess(SessionStatic session, String name, String id) {
		super(session, name, id);
	}

	Map<String, ActionStatic> children = new HashMap<String, ActionStatic>();

	public Collection<ActionStatic> getChildren() {
		return this.children.values();
	}


	/**
	 * Call by the session parsing step
	 * 
	 * @param actionCode
	 */
	void addAction(ActionStatic actionCode) {

		// A child with the same name replaces the earlier one; the child gets this process as its
		// parent.
		this.children.put(actionCode.getActionName(), actionCode);
		actionCode.setParent(this);

	}

	private Set<LinkStatic> links = new HashSet<LinkStatic>();

	/**
	 * Call by the session parsing step
	 * 
	 * @param ls
	 */
	void addLink(LinkStatic ls) {
		this.links.add(ls);
	}

	public Collection<LinkStatic> getLinkStores() {
		return this.links;
	}

	boolean isMapping = false;

	@Override
	void addAltId(final String id, final String origin) {
		super.addAltId(id, origin);
		// Compared with equals, so a null origin throws after the id has already been recorded by
		// super.addAltId.
		if (origin.equals("mapping")) {
			this.isMapping = true;
		}
	}

	public boolean isMapping() {
		return this.isMapping;
	}

	@Override
	public void clear() throws Exception {
		// Links are cleared first, then each child recursively, and only then this process's own
		// ActionStatic state.
		if (this.links != null) {
			for (LinkStatic link : this.links) {
				link.clear();
			}
			this.links.clear();
			this.links = null;
		}

		if (this.children != null) {
			for (ActionStatic as : this.children.values()) {
				as.clear();
			}
			this.children.clear();
			this.children = null;
		}

		super.clear();
	}

}
