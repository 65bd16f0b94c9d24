package com.zenriza.engine.main.listener.impl;

import com.zenriza.engine.main.listener.impl.eval.Evaluator;
import com.zenriza.engine.main.listener.impl.eval.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;

public class ActionEventProvider extends Listener implements Test {

	/**
	 * Defines when this listener is executed.
	 */
	@XmlEnum
	static public enum ActionTriggerOn {
		beforeExecution, afterExecution
	}

	/**
	 * Defines the list of filters assigned to the action listener.
	 */
	@XmlElement(name = "actionFilter")
	List<ActionFilter> actionFilters = new ArrayList<>();

	@Override
	public boolean eval(Evaluator evaluation) {
		// An empty filter list accepts every action.
		if (actionFilters.size() == 0)
			return true;
		// Filters combine as OR: the first one that passes returns true, so the remaining filters
		// are not evaluated.
		for (Test test : actionFilters) {
			boolean eval = test.eval(evaluation);
			if (eval)
				return true;
		}
		return false;
	}

	/**
	 * Defines when this action listener is triggered.
	 */
	@XmlAttribute(name = "triggerOn")
	ActionTriggerOn triggerOn = ActionTriggerOn.afterExecution;

	public ActionTriggerOn getTriggerOn() {
		return triggerOn;
	}
}
