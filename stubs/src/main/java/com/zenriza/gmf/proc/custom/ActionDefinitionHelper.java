package com.zenriza.gmf.proc.custom;

import com.drarara.xdi.designer.core.services.registry.ProcessToolDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the designer's ActionDefinitionHelper (com.zenriza.gmf.proc.custom, of the process model, which can't
 * be had): the action definitions that the installed technologies contribute to the process editor. The host adds
 * them; none is installed by default.
 */
public final class ActionDefinitionHelper {

	/** The definition of an action (a step) of a technology. */
	public interface ActionDefinition extends EObject {

		/** The class of the action code. */
		String getClassName();

		String getSmallIcon();

		String getLargeIcon();

		ProcessToolDescriptor.ActionDefinition getToolDescriptor();

		/** Whether parameters of the action are initialized from its metadata links. */
		boolean hasParamatersWithMdLinkInitializer();
	}

	private static final List<ActionDefinition> ACTIONS = new ArrayList<>();

	private ActionDefinitionHelper() {
	}

	public static synchronized void addAction(ActionDefinition action) {
		ACTIONS.add(action);
	}

	public static synchronized List<ActionDefinition> getAllAction() {
		return Collections.unmodifiableList(new ArrayList<>(ACTIONS));
	}
}
