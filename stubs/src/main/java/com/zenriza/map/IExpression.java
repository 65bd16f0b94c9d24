package com.zenriza.map;

import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: an expression of the mapping. */
public interface IExpression extends EObject {

	String getExpression();

	/** Whether the expression is not empty. */
	boolean isMapped();
}
