package com.zenriza.map.api;

import com.torrimex.md.MdNode;
import com.zenriza.map.IContainer;
import com.zenriza.map.IMetaData;

import org.eclipse.emf.ecore.EObject;

/**
 * Part of the stand-in for the designer's mapping API (com.zenriza.map.api): what the metadata of the containers of a
 * mapping tell about where they are: their connection (the top node of their metadata model: a server), the separator
 * of their field names, the levels of the staging areas.
 */
public interface IMetaDataInformationsProvider extends EObject {

	/** Where an evaluation is made: on the container's own metadata, or on its staging (work) area. */
	enum EvaluationLocation {
		ON_REF, ON_STAGING
	}

	/** The id of the connection of the container (its staging area's, when asked ON_STAGING and it has one). */
	String evaluateConnectionId(IContainer container, EvaluationLocation location);

	/** The separator between a container and a field name in expressions. */
	String evaluateFieldSeparator(IContainer container, EvaluationLocation location);

	/** The def type of the container level of the staging area of the container, or null. */
	String evaluateStageFieldContainerLevel(IContainer container);

	/** The def type of the field level of the staging area of the container, or null. */
	String evaluateStageFieldLevel(IContainer container);

	/** The parent of a sub-model of the metadata node, or null. */
	MdNode toSubMdParent(MdNode node);

	/** The def type of the metadata node of the item (its container level in the model). */
	String getLevelDefType(IMetaData item);
}
