package com.zenriza.gmf.proc.impl;

import com.drarara.xdi.stubs.emf.ModelFactory;
import com.zenriza.gmf.proc.ActionCode;
import com.zenriza.gmf.proc.ActionProcess;
import com.zenriza.gmf.proc.ActionProcessRef;
import com.zenriza.gmf.proc.AltId;
import com.zenriza.gmf.proc.DocumentRoot;
import com.zenriza.gmf.proc.Link;
import com.zenriza.gmf.proc.MetaDataLink;
import com.zenriza.gmf.proc.Parameter;
import com.zenriza.gmf.proc.ProcFactory;
import com.zenriza.gmf.proc.SubActionProcess;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: its factory. */
public class ProcFactoryImpl extends ModelFactory implements ProcFactory {

	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getName()) {
		case "DocumentRoot":
			return new ProcObjects.DocumentRootImpl(eClass);
		case "ActionProcess":
			return new ProcObjects.ActionProcessImpl(eClass);
		case "SubActionProcess":
			return new ProcObjects.SubActionProcessImpl(eClass);
		case "ActionCode":
			return new ProcObjects.ActionCodeImpl(eClass);
		case "ActionProcessRef":
			return new ProcObjects.ActionProcessRefImpl(eClass);
		case "AltId":
			return new ProcObjects.AltIdImpl(eClass);
		case "Link":
			return new ProcObjects.LinkImpl(eClass);
		case "MetaDataLink":
			return new MetaDataLinkImpl(eClass);
		case "Parameter":
			return new ProcObjects.ParameterImpl(eClass);
		default:
			return super.create(eClass);
		}
	}

	private <T> T create(String name) {
		@SuppressWarnings("unchecked")
		T o = (T) create((EClass) getEPackage().getEClassifier(name));
		return o;
	}

	@Override
	public DocumentRoot createDocumentRoot() {
		return create("DocumentRoot");
	}

	@Override
	public ActionProcess createActionProcess() {
		return create("ActionProcess");
	}

	@Override
	public SubActionProcess createSubActionProcess() {
		return create("SubActionProcess");
	}

	@Override
	public ActionCode createActionCode() {
		return create("ActionCode");
	}

	@Override
	public ActionProcessRef createActionProcessRef() {
		return create("ActionProcessRef");
	}

	@Override
	public AltId createAltId() {
		return create("AltId");
	}

	@Override
	public Link createLink() {
		return create("Link");
	}

	@Override
	public MetaDataLink createMetaDataLink() {
		return create("MetaDataLink");
	}

	@Override
	public Parameter createParameter() {
		return create("Parameter");
	}
}
