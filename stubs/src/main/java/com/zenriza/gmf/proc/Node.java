package com.zenriza.gmf.proc;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Part of the stand-in for the designer's process model com.zenriza.gmf.proc: what actions and processes share, an id,
 * a name, alternative ids, parameters, links to the next actions and metadata links.
 */
public interface Node extends EObject {

	String getId();

	void setId(String value);

	String getName();

	void setName(String value);

	EList<AltId> getAltId();

	EList<Parameter> getParameter();

	EList<Link> getLink();

	EList<MetaDataLink> getMetaDataLink();
}
