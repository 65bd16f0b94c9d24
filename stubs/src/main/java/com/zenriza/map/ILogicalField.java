package com.zenriza.map;

import com.zenriza.map.ref.RSourceItem;

import org.eclipse.emf.common.util.EList;

/**
 * Part of the stand-in for the designer's mapping model com.zenriza.map: a field of a container, known in expressions
 * by its full path (alias.name), with its expressions (one per set descriptor of its container).
 */
public interface ILogicalField extends MapModelItem, IReferencable<RSourceItem> {

	String getName();

	String getLabel();

	/** alias.name */
	String getFullPath();

	boolean isEnable();

	/** Whether one of its expressions is not empty. */
	boolean isMapped();

	EList<Expression> getExpression();

	/** The expression of that set descriptor, or null. */
	Expression getExpression(SetDescriptor setDescriptor);
}
