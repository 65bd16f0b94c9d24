package com.zenriza.map;

import com.zenriza.map.ref.RExpression;

/**
 * Part of the stand-in for the designer's mapping model com.zenriza.map: the expression of a field for one set
 * descriptor, evaluated on the source, the work area (staging) or the target.
 */
public interface Expression extends MapModelItem, IExpression, IReferencable<RExpression> {

	MapLocation getLocation();

	boolean isAggregate();

	/** The set descriptor of the expression (when the file names none, the first one of its container). */
	SetDescriptor getSetDescriptorRef();
}
