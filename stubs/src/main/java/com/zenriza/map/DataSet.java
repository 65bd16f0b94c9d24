package com.zenriza.map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Part of the stand-in for the designer's mapping model com.zenriza.map: the data set of a container, computed from the
 * mapping: its joins (those whose left container is the data set's), filters and operators; the data set of the right
 * container of a join is a child of the one of its left container.
 */
public interface DataSet extends EObject {

	EList<IContainer> getContainer();

	EList<Join> getJoin();

	EList<Filter> getFilter();

	EList<Operator> getOperator();

	EList<DataSet> getParent();

	EList<DataSet> getChild();

	/** The join of this data set with that child, or null. */
	Join getJoin4Child(DataSet child);

	/** The join of that parent with this data set, or null. */
	Join getJoin4Parent(DataSet parent);
}
