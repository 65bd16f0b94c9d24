package com.zenriza.map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: splits one input field into output fields. */
public interface Outliner extends ISerde {

	ILogicalField getInputField();

	EList<ILogicalField> getOutputField();

	EObject getOutputFieldsReference();
}
