package com.drarara.xdi.designer.generation.model.xdg;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * <!-- begin-user-doc -->
 * The document root of an xDG file: its single element is the '<em><b>model</b></em>'.
 * <!-- end-user-doc -->
 *
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage#getDocumentRoot()
 * @model extendedMetaData="name='' kind='mixed'"
 * @generated
 */
public interface DocumentRoot extends EObject {
	FeatureMap getMixed();

	EMap<String, String> getXMLNSPrefixMap();

	EMap<String, String> getXSISchemaLocation();

	Model getModel();

	void setModel(Model value);

} // DocumentRoot
