package com.zenriza.map.compute.graph.builder;

import com.zenriza.map.DataSet;
import com.zenriza.map.Map;
import com.zenriza.map.SetDescriptor;
import com.zenriza.map.impl.MapResolver;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the designer's flow graph of a mapping (com.zenriza.map.compute.graph.builder): which data sets feed
 * each set of a target container.
 */
public interface FlowGraphBuilder extends EObject {

	/** Walks the flow graph of a mapping. */
	interface GraphNavigator {

		/**
		 * The data sets that feed the set: the ones of the containers that its expressions and target filters name,
		 * with all the data sets joined to them.
		 */
		Collection<DataSet> getDataSetInputs(SetDescriptor descriptor);
	}

	static GraphNavigator createGraphNavigator(Map map) {
		MapResolver resolver = MapResolver.of(map);
		return resolver::getDataSetInputs;
	}
}
