package com.zenriza.gmf.proc;

import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc (see ProcPackage). */
public interface Parameter extends EObject {

	String getId();

	void setId(String value);

	String getName();

	void setName(String value);

	String getLabel();

	void setLabel(String value);

	String getValue();

	void setValue(String value);

	ParameterType getType();

	void setType(ParameterType value);

	String getMetaInf();

	void setMetaInf(String value);

	/** The parameter of the template process this one was copied from. */
	Parameter getRef();

	void setRef(Parameter value);

	boolean isInput();

	void setInput(boolean value);

	boolean isOutput();

	void setOutput(boolean value);

	boolean isFault();

	void setFault(boolean value);
}
