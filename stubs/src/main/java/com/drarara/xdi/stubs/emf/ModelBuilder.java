package com.drarara.xdi.stubs.emf;

import java.util.Arrays;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.util.ExtendedMetaData;

/**
 * Part of the stand-ins for the designer's EMF models (com.torrimex.md, com.torrimex.tech): builds their EPackages in
 * code, with the extended metadata (element and attribute names, namespaces) of the XML files they read and write.
 */
public final class ModelBuilder {

	private static final EcoreFactory F = EcoreFactory.eINSTANCE;
	private static final ExtendedMetaData X = ExtendedMetaData.INSTANCE;

	private ModelBuilder() {
	}

	/** Names the package, gives it its factory and registers it under its namespace. */
	public static void init(EPackage p, String name, String nsURI, String nsPrefix, EFactory factory) {
		p.setName(name);
		p.setNsURI(nsURI);
		p.setNsPrefix(nsPrefix);
		p.setEFactoryInstance(factory);
		EPackage.Registry.INSTANCE.put(nsURI, p);
	}

	public static EClass newClass(EPackage p, String name, EClass... superTypes) {
		EClass c = F.createEClass();
		c.setName(name);
		c.getESuperTypes().addAll(Arrays.asList(superTypes));
		p.getEClassifiers().add(c);
		return c;
	}

	/** The document root: the root element of a file is the feature of this class named after the element. */
	public static EClass documentRoot(EPackage p) {
		EClass c = newClass(p, "DocumentRoot");
		X.setName(c, "");
		X.setContentKind(c, ExtendedMetaData.MIXED_CONTENT);
		return c;
	}

	/** A value feature: an XML attribute when single, else repeated elements. */
	public static EAttribute attribute(EClass c, String name, EClassifier type, boolean many) {
		EAttribute a = F.createEAttribute();
		a.setName(name);
		a.setEType(type);
		a.setUpperBound(many ? -1 : 1);
		c.getEStructuralFeatures().add(a);
		X.setFeatureKind(a, many ? ExtendedMetaData.ELEMENT_FEATURE : ExtendedMetaData.ATTRIBUTE_FEATURE);
		return a;
	}

	/** An attribute that keeps whether it was set. */
	public static EAttribute unsettable(EClass c, String name, EClassifier type) {
		EAttribute a = attribute(c, name, type, false);
		a.setUnsettable(true);
		return a;
	}

	public static EAttribute id(EClass c, String name, EClassifier type) {
		EAttribute a = attribute(c, name, type, false);
		a.setID(true);
		return a;
	}

	/** Contained objects, written as child elements. */
	public static EReference containment(EClass c, String name, EClass type, boolean many) {
		EReference r = reference(c, name, type, many);
		r.setContainment(true);
		X.setFeatureKind(r, ExtendedMetaData.ELEMENT_FEATURE);
		return r;
	}

	/** Objects of the same file, written as their ids. */
	public static EReference reference(EClass c, String name, EClass type, boolean many) {
		EReference r = F.createEReference();
		r.setName(name);
		r.setEType(type);
		r.setUpperBound(many ? -1 : 1);
		r.setResolveProxies(false);
		c.getEStructuralFeatures().add(r);
		return r;
	}

	/** Qualifies the element or attribute of the feature with a namespace. */
	public static <T extends EStructuralFeature> T qualified(T feature, String namespace) {
		X.setNamespace(feature, namespace);
		return feature;
	}

	/** An enumeration whose instances are the given Java enum constants (their toString is their literal). */
	public static EEnum eEnum(EPackage p, String name, Class<?> instanceClass, Enumerator[] values) {
		EEnum e = F.createEEnum();
		e.setName(name);
		e.setInstanceClass(instanceClass);
		for (Enumerator v : values) {
			EEnumLiteral l = F.createEEnumLiteral();
			l.setName(v.getName());
			l.setValue(v.getValue());
			l.setLiteral(v.getLiteral());
			l.setInstance(v);
			e.getELiterals().add(l);
		}
		p.getEClassifiers().add(e);
		return e;
	}
}
