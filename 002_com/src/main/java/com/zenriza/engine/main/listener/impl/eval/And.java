package com.zenriza.engine.main.listener.impl.eval;

import com.zenriza.engine.main.listener.impl.Several;

import java.util.Iterator;

// And condition
public class And extends Several implements Test {

	/** True when every child test is true */
	@Override
	public boolean eval(Evaluator eval) {
		Test test;
		Iterator<Test> it = allChildren();
		while (it.hasNext()) {
			test = it.next();
			if (!test.eval(eval))
				return false;
		}
		return true;
	}

}
