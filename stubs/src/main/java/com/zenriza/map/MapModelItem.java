package com.zenriza.map;

import javax.xml.namespace.QName;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the designer's mapping model com.zenriza.map (the .map files, see MapPackage): an item of a mapping,
 * with its id and tags.
 */
public interface MapModelItem extends EObject {

	String getId();

	EList<QName> getTag();
}
