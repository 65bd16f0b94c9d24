package com.zenriza.map;

import com.zenriza.map.api.IMapAPI;
import com.zenriza.map.ref.RTemplate;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Part of the stand-in for the designer's mapping model com.zenriza.map: a template of a mapping, the process (of a
 * template .proc file) run for its target containers from its source containers. Its name starts with the prefix of
 * its type (see RTemplate.Type).
 */
public interface Template extends IReferencable<RTemplate> {

	IMapAPI getAPI();

	String getName();

	String getDescription();

	/** The template process. */
	EObject getProcess();

	EList<IContainer> getTarget();

	EList<IContainer> getSource();

	/** The parameter of that name given to the template process, or null. */
	Parameter getParameter(String name);
}
