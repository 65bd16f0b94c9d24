package com.drarara.xdi.designer.generation.model.xdg.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * <!-- begin-user-doc -->
 * The <b>Resource </b> associated with the package.
 * <!-- end-user-doc -->
 * @see com.drarara.xdi.designer.generation.model.xdg.util.XdgResourceFactoryImpl
 * @generated
 */
public class XdgResourceImpl extends XMLResourceImpl {
	/**
	 * Creates an instance of the resource.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param uri the URI of the new resource.
	 * @generated
	 */
	public XdgResourceImpl(URI uri) {
		super(uri);
	}

} //XdgResourceImpl
