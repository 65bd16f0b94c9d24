/*
 * Evaluates its And children against the action properties, switching the given evaluator to its
 * ActionFilter view before delegating to And.
 */
package com.zenriza.engine.main.listener.impl;

import com.zenriza.engine.main.listener.impl.eval.And;
import com.zenriza.engine.main.listener.impl.eval.Evaluator;
import com.zenriza.engine.main.listener.impl.eval.Test;

public class ActionFilter extends And implements Test {

	@Override
	public boolean eval(Evaluator context) {
		Evaluator eval = context.adapt(ActionFilter.class);
		return super.eval(eval);
	}
}
