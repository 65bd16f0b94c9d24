package com.zenriza.map.util.synchro.updaters.impl;

import com.zenriza.map.Field;
import com.zenriza.map.IContainer;

import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's FieldUpdater (com.zenriza.map.util.synchro.updaters.impl): the names of fields. */
public interface FieldUpdater extends EObject {

	/**
	 * The name of the field after the names of its parent fields (parent.child), after its container's alias too when
	 * asked.
	 */
	static String getFullAlias(Field field, boolean withContainerAlias) {
		StringBuilder b = new StringBuilder(field.getName());
		EObject o = field.eContainer();
		for (; o instanceof Field; o = o.eContainer())
			b.insert(0, ((Field) o).getName() + ".");
		if (withContainerAlias && o instanceof IContainer)
			b.insert(0, ((IContainer) o).getAlias() + ".");
		return b.toString();
	}
}
