package com.zenriza.map;

import com.zenriza.map.api.IMapAPI;
import com.zenriza.map.ref.RItem;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Part of the stand-in for the designer's mapping model com.zenriza.map: a source or target of a mapping (a datastore,
 * a query, a serializer) with its fields, known in expressions by its alias.
 */
public interface IContainer extends MapModelItem, IReferencable<RItem> {

	IMapAPI getAPI();

	String getAlias();

	EList<ILogicalField> getLogicalField();

	/** The data set of the container (its joins and filters). */
	DataSet getDataset();

	Integer getOrder();

	Integer getPriorityOrder();

	/** The sets of expressions loaded into the container; a container has at least one. */
	EList<SetDescriptor> getSetDescriptor();

	EList<TargetFilter> getTargetFilter();

	EObject getStagingArea();

	boolean hasStagingArea();

	String getSubExpression();
}
