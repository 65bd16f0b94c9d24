package com.zenriza.map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: builds one output field from input fields. */
public interface Inliner extends ISerde {

	EList<ILogicalField> getInputField();

	ILogicalField getOutputField();

	EObject getInputFieldsReference();
}
