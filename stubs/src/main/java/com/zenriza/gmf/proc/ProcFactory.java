package com.zenriza.gmf.proc;

import com.zenriza.gmf.proc.impl.ProcFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: creates its objects. */
public interface ProcFactory extends EFactory {

	ProcFactory eINSTANCE = (ProcFactory) ProcPackage.eINSTANCE.getEFactoryInstance();

	DocumentRoot createDocumentRoot();

	ActionProcess createActionProcess();

	SubActionProcess createSubActionProcess();

	ActionCode createActionCode();

	ActionProcessRef createActionProcessRef();

	AltId createAltId();

	Link createLink();

	MetaDataLink createMetaDataLink();

	Parameter createParameter();
}
