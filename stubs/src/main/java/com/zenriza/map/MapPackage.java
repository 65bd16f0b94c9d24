package com.zenriza.map;

import com.zenriza.map.impl.MapPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * Stand-in for the designer's mapping model com.zenriza.map (the .map files, namespace {@value #eNS_URI}): its
 * EPackage, built in code with the features the generation plug-in uses. A .map file holds a map element: its
 * containers (datastores, queries, serializers) with their fields and the expressions of the fields, its joins,
 * filters and templates; expressions name fields as alias.field.
 */
public interface MapPackage extends EPackage {

	String eNS_URI = "http://www.zenriza.com/map";

	MapPackage eINSTANCE = MapPackageImpl.init();

	EAttribute getMapModelItem_Id();

	EReference getDatastore_UpdateKeyRef();

	EReference getInliner_InputField();

	EReference getInliner_OutputField();

	EReference getOutliner_InputField();

	EReference getOutliner_OutputField();
}
