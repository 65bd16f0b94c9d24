package com.zenriza.map.compute.graph;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for com.zenriza.map.compute.graph: a graph whose items can be sorted. */
public interface ISortedGraph extends EObject {

	/** The items of the graph, each after the ones it depends on. */
	List<URI> getAllSortedModelItem();
}
