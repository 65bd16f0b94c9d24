package com.zenriza.engine.main.listener.impl.eval;

// Used by tests to get the effective value of a property
public interface Evaluator {

	/** 
	 * Gets the effective value of a property.
	 * @param polPropertyId The property id
	 * @return The value of the property, or null if none
	 */
	public String getPropertyValue(String polPropertyId);
	
	/**
	 * Takes a raw Class, as EvaluatorAdapter.adapt does, so any class can be passed.
	 */
	public Evaluator adapt(Class clz);
}
