package com.zenriza.gmf.proc;

import com.zenriza.gmf.proc.impl.ProcPackageImpl;

import org.eclipse.emf.ecore.EPackage;

/**
 * Stand-in for the designer's process model com.zenriza.gmf.proc (the .proc files: proc:process with its subProcess,
 * actionCode, actionProcessRef, link, parameter, metaDataLink and altId elements, namespace {@value #eNS_URI}): its
 * EPackage, built in code with the features the generation plug-in uses.
 */
public interface ProcPackage extends EPackage {

	String eNS_URI = "http://www.example.org/proc";

	ProcPackage eINSTANCE = ProcPackageImpl.init();
}
