package com.drarara.xdi.stubs.emf;

import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Part of the stand-ins for the designer's EMF models: base of their factories, which read enumeration values as the
 * Java enum constants of their literals (see {@link ModelBuilder#eEnum}).
 */
public class ModelFactory extends EFactoryImpl {

	@Override
	public Object createFromString(EDataType type, String value) {
		if (type instanceof EEnum && type.getInstanceClass() != null) {
			EEnumLiteral literal = ((EEnum) type).getEEnumLiteralByLiteral(value);
			if (literal == null) {
				throw new IllegalArgumentException("The value '" + value + "' is not a literal of " + type.getName());
			}
			return literal.getInstance();
		}
		return super.createFromString(type, value);
	}
}
