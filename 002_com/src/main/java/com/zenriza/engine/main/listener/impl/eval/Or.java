/*
 * Returns true as soon as one child test is true and skips the rest; with no children it returns
 * false.
 */
package com.zenriza.engine.main.listener.impl.eval;

import com.zenriza.engine.main.listener.impl.Several;

import java.util.Iterator;

// Or condition
public class Or extends Several implements Test {

	@Override
	public boolean eval(Evaluator eval) {
		Test test;
		Iterator<Test> it = allChildren();
		while (it.hasNext()) {
			test = it.next();
			if (test.eval(eval)) {
				return true;
			}
		}
		return false;
	}

}
