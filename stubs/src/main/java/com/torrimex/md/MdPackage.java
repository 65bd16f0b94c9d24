package com.torrimex.md;

import com.torrimex.md.impl.MdPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EPackage;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md, an EMF model of the maker's that can't be had): its
 * package, built in code by {@link MdPackageImpl}; .md files are XML in the namespace {@value #eNS_URI}.
 */
public interface MdPackage extends EPackage {

	String eNS_URI = "http://www.torrimex.com/md";

	String eNS_PREFIX = "md";

	MdPackage eINSTANCE = MdPackageImpl.init();

	EAttribute getMdRootNode_InternalVersion();
}
