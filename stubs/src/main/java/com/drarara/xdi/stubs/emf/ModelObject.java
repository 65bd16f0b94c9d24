package com.drarara.xdi.stubs.emf;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * Part of the stand-ins for the designer's EMF models: base of their implementation classes, whose features are the
 * features of the EClass built in code ({@link ModelBuilder}), read and written by name.
 */
public class ModelObject extends DynamicEObjectImpl {

	protected ModelObject(EClass eClass) {
		super(eClass);
	}

	@SuppressWarnings("unchecked")
	protected <T> T get(String feature) {
		return (T) eGet(eClass().getEStructuralFeature(feature));
	}

	protected <T> EList<T> list(String feature) {
		return get(feature);
	}

	protected void set(String feature, Object value) {
		eSet(eClass().getEStructuralFeature(feature), value);
	}

	protected boolean isSet(String feature) {
		return eIsSet(eClass().getEStructuralFeature(feature));
	}
}
