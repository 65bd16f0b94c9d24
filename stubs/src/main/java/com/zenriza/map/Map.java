package com.zenriza.map;

import com.zenriza.map.api.IMapAPI;
import com.zenriza.map.ref.RMap;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Part of the stand-in for the designer's mapping model com.zenriza.map: a mapping, its containers (sources and
 * targets), joins, filters, templates, variables and UDF libraries.
 */
public interface Map extends IReferencable<RMap> {

	String getId();

	String getName();

	/** The technology of the mapping (a node of a .tech file). */
	EObject getTech();

	IMapAPI getAPI();

	EList<IContainer> getContainer();

	EList<Join> getJoin();

	EList<Filter> getFilter();

	EList<Template> getTemplate();

	EList<Variable> getVariable();

	EList<UDFRef> getUdfRef();

	EList<InputParameter> getInputParameter();

	/** The integration template (name starting with I) whose target is that container, or null. */
	Template getIntegrationTemplate(IContainer target);

	/** The templates whose target is that container. */
	EList<Template> getTemplateForTarget(IContainer target);
}
