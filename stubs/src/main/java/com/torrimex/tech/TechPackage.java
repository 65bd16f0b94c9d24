package com.torrimex.tech;

import com.torrimex.tech.impl.TechPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EPackage;

/**
 * Stand-in for the designer's technology model (com.torrimex.tech, an EMF model of the maker's that can't be had):
 * its package, built in code by {@link TechPackageImpl}; .tech files are XML in the namespace {@value #eNS_URI}.
 */
public interface TechPackage extends EPackage {

	String eNS_URI = "http://www.torrimex.com/tech";

	String eNS_PREFIX = "tech";

	TechPackage eINSTANCE = TechPackageImpl.init();

	EAttribute getLevel_ConnectionClass();

	EAttribute getLevel_MappingType();

	EAttribute getLevel_Parent();

	EAttribute getMetaDataLinkType_Technology();

	EAttribute getXpathExpression_IsProvider();

	EAttribute getXpathParameter_DefaultValue();

	EAttribute getXpathParameter_Name();

	EAttribute getXpathParameter_Substitution();
}
