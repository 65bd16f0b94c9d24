package com.zenriza.gmf.proc.impl;

import com.drarara.xdi.stubs.emf.ModelObject;
import com.zenriza.gmf.proc.MetaDataLink;
import com.zenriza.gmf.proc.VisibilityType;

import javax.xml.namespace.QName;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: a metadata link. */
public class MetaDataLinkImpl extends ModelObject implements MetaDataLink {

	protected MetaDataLinkImpl(EClass eClass) {
		super(eClass);
	}

	@Override
	public QName getName() {
		return get("name");
	}

	@Override
	public void setName(QName value) {
		set("name", value);
	}

	@Override
	public EObject getTarget() {
		return get("target");
	}

	@Override
	public void setTarget(EObject value) {
		set("target", value);
	}

	@Override
	public VisibilityType getVisibility() {
		return get("visibility");
	}

	@Override
	public void setVisibility(VisibilityType value) {
		set("visibility", value);
	}
}
