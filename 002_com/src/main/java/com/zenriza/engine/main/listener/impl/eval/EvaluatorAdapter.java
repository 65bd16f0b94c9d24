package com.zenriza.engine.main.listener.impl.eval;

// Adapts an object to an evaluator of the given class
public interface EvaluatorAdapter {
	
	/**
	 * Raw Class parameter, matching Evaluator.adapt.
	 */
	public Evaluator adapt(Class clz);

}
