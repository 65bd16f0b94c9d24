package com.zenriza.engine.main;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.ISessionContext;
import com.zenriza.engine.main.action.ActionBindI;
import com.zenriza.engine.main.action.statics.LinkStatic;
import com.zenriza.engine.main.scripting.ScriptConditionI;
import com.zenriza.engine.main.scripting.ScriptManagerI;
import com.zenriza.engine.manager.Action;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.Date;

/**
 * An action gaph Link between two actions.
 * 
 */
public class ActionGraphLinkI {

	/**
	 * the state of the link
	 */
	int linkState = 0;

	/**
	 * the link condition
	 */
	public ScriptConditionI sCondition;

	/**
	 * the iteration of the link.
	 */
	int linkIter = 0;

	/**
	 * The dateof the active link.
	 */
	private Date date;

	private LinkStatic linkStatic;

	/**
	 * Returns the static instance of the link.
	 */
	public LinkStatic getLinkStatic() {
		return linkStatic;
	}

	/**
	 * update the link condition automaticly tested
	 * 
	 */
	public void maj() throws EngineExceptionI {

		// Restoring sOriginScript first means each call substitutes variables into the raw
		// condition text, never into text already rewritten by an earlier call.
		ScriptManagerI scriptManager = new ScriptManagerI();

		// reseting link command
		sCondition.sScript = sCondition.sOriginScript;

		// mise à jour des liens sur les variables
		sCondition.sScript = Global.transformVariableExpression(
				Global.getFatherInString(this.linkStatic.getSource()
						.getActionName()), sessionContext, sCondition.sScript);

		// condition mise à jour du lien
		try {

			// The tested condition replaces sCondition. When script errors are allowed, a failure
			// keeps the previous object with bValue forced to false.
			sCondition = scriptManager.testConditionScript(
					this.getActionSource().getFatherContext(), sCondition, "e");

		} catch (EngineExceptionI e) {
			// write error on the parent action
			getActionSource().writeErrorOnParent(Messages.getString("ActionGraphLinkI.0"), e,
					!isAllowedScriptErrors);
			// The error is written on the parent in both cases. The last argument is true only
			// when the error is also rethrown.
			if (!isAllowedScriptErrors)
				throw new EngineExceptionI(e);
			else
				// script errors are allowed: the condition is false
				sCondition.bValue = false;
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ActionGraphLinkI [linkId=" + linkStatic.getId() + "\nlinkIter="
				+ linkIter + "\nlinkMandatory=" + linkStatic.getMandatory()
				+ "\nlinkState=" + linkState + "\nlinkType="
				+ linkStatic.getType() + "\nsCondition=" + sCondition + "]";
	}

	/**
	 * clear method called to save memory. Eliminate
	 * all memory links.
	 * 
	 */
	public void clear() throws Exception {
		// After clear, sCondition and linkStatic are null, so maj() and toString() can no longer
		// run on this link.
		sCondition.bValue = false;
		sCondition.sScript = null;
		sCondition.sOriginScript = null;
		sCondition = null;
		if (linkStatic != null)
			linkStatic.clear();
		linkStatic = null;
		sessionContext = null;
		source = null;
		target = null;
	}

	/**
	 * Returns the source action.
	 */
	public Action getActionSource() {
		return source;
	}

	/**
	 * Returns the target action.
	 */
	public Action getActionTarget() {
		return target;
	}

	/**
	 * Main constructor.
	 */
	public ActionGraphLinkI(LinkStatic linkStatic, MainEngineI mainEngine) {
		this.linkStatic = linkStatic;
		isAllowedScriptErrors = mainEngine.isAllowedScriptErrors();
		sessionContext = mainEngine.getEngineContext();

		linkState = 0;
		// link condition by default
		sCondition = new ScriptConditionI();
		// A null or empty condition makes the link unconditionally true. Otherwise it starts false
		// until maj() tests it, and sOriginScript holds the raw text that maj() restores.
		if (linkStatic.getCondition() != null
				&& !linkStatic.getCondition().isEmpty()) {
			sCondition.bValue = false;
			sCondition.sScript = linkStatic.getCondition();
			sCondition.sOriginScript = new String(linkStatic.getCondition());
		} else {
			// no specified condition
			sCondition.bValue = true;
			sCondition.sScript = "";
			sCondition.sOriginScript = "";
		}

		linkIter = 0;
		// Both actions must resolve to non-null instances, since they are dereferenced below.
		source = mainEngine.getActionInstance(linkStatic.getSource());
		target = mainEngine.getActionInstance(linkStatic.getTarget());

		if (linkStatic.isBind()) {
			// One ActionBindI per source action name is shared: it is created by the first bind
			// link from this source and reused for every further target.
			ActionBindI aBind = (ActionBindI) source.getLstSrcBinds().get(
					source.getActionName());
			if (aBind == null) {
				aBind = new ActionBindI(source, linkStatic.getBindType());
				source.getLstSrcBinds().put(source.getActionName(), aBind);
			}
			aBind.addBindedAction(target);
			source.getLstTrgBinds().put(target.getActionName(), aBind);
			target.getLstSrcBinds().put(source.getActionName(), aBind);
			target.getLstTrgBinds().put(target.getActionName(), aBind);

			// The link becomes the target's condition only if it has a condition and the bind
			// already records a consummation for that target.
			if (linkStatic.getCondition() != null
					&& aBind.lstConsummations
							.containsKey(target.getActionName()))
				synchronized (aBind.lstConditions) {
					aBind.lstConditions.put(target.getActionName(), this);
				}
		}
		source.addChildGraphLink(this);
		target.addFatherLink(this);
	}

	public void incrementIter() {
		linkIter++;
	}

	/**
	 * Sets the state of the link.
	 */
	public void setState(int state) {
		this.linkState = state;
	}

	public int getState() {
		return linkState;
	}

	private Action source;
	private Action target;
	private boolean isAllowedScriptErrors;

	public boolean isActive() {
		// State 3 forces the link active whatever the dates are.
		if (linkState == 3)
			// FORCE
			return true;
		// State 1 counts only if the stored date equals the source end date, or the source is a
		// connected running bind. The target must then be unstarted, or the date must follow its
		// begin date and any end date.
		if (linkState == 1 && date != null
				&& (
				// after the execution of the son
				(getActionSource().getEndDate() != null && 
				 getActionSource().getEndDate().equals(date)) ||
				// or after the start time of the son if in bind and running
				getActionSource().isConnectedBindedAndRunning())) {
			if (getActionTarget().getBeginDate() == null)
				return true;
			// after driving date of the target
			if (date.after(getActionTarget().getBeginDate())
					&& (getActionTarget().getEndDate() == null || date
							.after(getActionTarget().getEndDate())))
				return true;
		}
		return false;
	}

	/**
	 * True if the link has already been actived whatever the condition is
	 */
	public boolean hasActived() {
		// State 2 with a date no later than the target's begin date means the link already fired
		// for this target run. A target never started gives false.
		if (linkState == 2 && date != null) {
			if (getActionTarget().getBeginDate() == null) {
				return false;
			}
			// after driving date of the target
			if (date.before(getActionTarget().getBeginDate())
					|| date.equals(getActionTarget().getBeginDate())) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Set the iteration of the target when the link is active
	 */
	public void setIter(int i) {
		linkIter = i;
	}

	/**
	 * Set the date when the link is active
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * returns the iteration of the target of the link.
	 */
	public int getIter() {
		return linkIter;
	}

	/**
	 * Returns the date when the target is actived.
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Reinit the link for a reexecution: the link still exists and it is
	 * inactivate now
	 */
	public void resetForReexecute() {

		// linkIter is kept across reexecution; only the state and the date are cleared.
		linkState = 0;
		date = null;
	}

	ISessionContext sessionContext;
}
