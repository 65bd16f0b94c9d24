package com.zenriza.engine.main.listener.impl.eval;

// Negation of a condition
public class Not extends One implements Test {

	// Negates the first child test
	@Override
	public boolean eval(Evaluator eval) {
		// Only the test held in first is evaluated.
		return !first.eval(eval);
	}

}
