package com.zenriza.map.ref;

import com.zenriza.map.DataSet;
import com.zenriza.map.IContainer;

import org.eclipse.emf.common.util.EList;

/** Part of the stand-in for com.zenriza.map.ref: the references of a template. */
public interface RTemplate extends RItem {

	/**
	 * The types of templates. The name of a template starts with the prefix of its type; templates named I... are
	 * integrations, staging (the target is a query) or serialization (the target is a serializer) templates.
	 */
	enum Type {
		LOAD("L", "L", "load", false),
		INTEGRATION("I", "I", "integration", true),
		STAGING("I", "S", "staging", true),
		SERDE("I", "O", "serde", true),
		REJECT("C", "R", "reject", false);

		private final String mappingTemplateNamePrefix;
		private final String processStepNamePrefix;
		private final String stepMdTypeAttributeValue;
		private final boolean integration;

		Type(String mappingTemplateNamePrefix, String processStepNamePrefix, String stepMdTypeAttributeValue, boolean integration) {
			this.mappingTemplateNamePrefix = mappingTemplateNamePrefix;
			this.processStepNamePrefix = processStepNamePrefix;
			this.stepMdTypeAttributeValue = stepMdTypeAttributeValue;
			this.integration = integration;
		}

		/** The first letter of the names of the templates of the type in a mapping. */
		public String getMappingTemplateNamePrefix() {
			return mappingTemplateNamePrefix;
		}

		/** The prefix of the names of the steps built from templates of the type. */
		public String getProcessStepNamePrefix() {
			return processStepNamePrefix;
		}

		/** The value of the type attribute of the flow md's steps. */
		public String getStepMdTypeAttributeValue() {
			return stepMdTypeAttributeValue;
		}

		public String getLiteral() {
			return stepMdTypeAttributeValue;
		}

		/** Whether the template loads its target from its sources (integration, staging, serialization). */
		public boolean isIntegration() {
			return integration;
		}
	}

	Type getTemplateType();

	/** The containers the template loads. */
	EList<IContainer> getTargetRef();

	/** The containers the template reads. */
	EList<IContainer> getRef();

	/**
	 * The data set loaded: for a load template, the one of its first source; for another, the one a load template
	 * of the same target reads, or null when no load template feeds the target.
	 */
	DataSet getLoad();

	/** Whether a load template feeds the target of this one. */
	boolean hasLoad();
}
