package com.zenriza.map;

import com.zenriza.gmf.proc.ParameterType;

import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a parameter of the built process. */
public interface InputParameter extends EObject {

	String getName();

	String getLabel();

	String getValue();

	ParameterType getType();
}
