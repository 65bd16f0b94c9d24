package com.zenriza.gmf.proc;

import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: a link to the next action. */
public interface Link extends EObject {

	Action getTargetId();

	void setTargetId(Action value);

	MandatoryType getMandatory();

	void setMandatory(MandatoryType value);

	LinkType getGenerationType();

	void setGenerationType(LinkType value);
}
