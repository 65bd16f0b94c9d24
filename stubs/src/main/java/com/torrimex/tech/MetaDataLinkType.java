package com.torrimex.tech;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's technology model (com.torrimex.tech, an EMF model of the maker's that can't be had): how the steps of some technologies link to the md nodes of some levels. */
public interface MetaDataLinkType extends EObject {

	EList<String> getTechnology();

	EList<Level> getLevel();

	EList<Parameter> getParameter();

	EList<Parameter> getActionCoreProperty();
}
