package com.zenriza.engine.main.listener.impl.eval;

/**
 * Contract shared by And, Or, Not and the property tests, which form the leaves of a condition
 * tree.
 */
public interface Test {

	/**
	 * Applies the test on the {@link Evaluator}
	 * @param eval The evaluator where the values to test are obtained from
	 * @return <strong>true</strong> if the test returns true.
	 */
	public boolean eval(Evaluator eval);
}
