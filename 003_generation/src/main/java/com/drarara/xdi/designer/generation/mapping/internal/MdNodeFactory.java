/*
 * Static helpers that attach attributes to an MdNode, reusing the node's attribute with the same
 * short code when one exists and otherwise creating one whose full code is the node's definition
 * type plus the short code. The definition type and attribute code constants name the node kinds
 * and attribute short codes that callers pass in.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdFactoryHelper;

import org.eclipse.emf.ecore.EObject;

/**
 * Tool class to help generating MD reference in mapping metadata
 *
 */
public class MdNodeFactory {

	/**
	 * Only static members are offered, so the class cannot be instantiated from outside.
	 */
	@SuppressWarnings("unused")
	private MdNodeFactory () {};
	
	// Definition type code
	public static final String DEF_TYPE_STEP = "com.torrimex.flow.step";
	public static final String DEF_TYPE_FIELD = "com.torrimex.flow.field";
	public static final String DEF_TYPE_EXTRA_FIELD = "com.torrimex.flow.extrafield";
	public static final String DEF_TYPE_SOURCE = "com.torrimex.flow.source";
	public static final String DEF_TYPE_JOIN = "com.torrimex.flow.join";
	public static final String DEF_TYPE_FILTER = "com.torrimex.flow.filter";
	public static final String DEF_TYPE_CONSTRAINT= "com.torrimex.flow.constraint";
	
	// Attribute codes
	public static final String ATT_OUTPUT_STRUCTURE_REF = "outputStructureRef";
	public static final String ATT_INPUT_STRUCTURE_REF = "inputStructureRef";
	public static final String ATT_TAG = "tag";
	public static final String ATT_MD_FIELD_REF = "mdFieldRef";
	public static final String ATT_STEP_INTEGRATION_STEP = "integrationStepName";
	public static final String ATT_INTEGRATION_UPDATE_KEY_REF = "trgUpdateKeyProviderRef";
	public static final String ATT_TARGET = "target";
	public static final String ATT_TYPE = "type";
	public static final String ATT_AGGREGATE = "aggregate";
	public static final String ATT_QUALITIFY = "qualify";
	public static final String ATT_BASE = "base";
	public static final String ATT_LOCATION = "location" ;
	public static final String ATT_NUMBER = "number";
	public static final String ATT_SOURCE_CONTAINER = "sourceContainer";
	public static final String ATT_SOURCE = "source";
	public static final String ATT_SOURCENAMES = "sourceNames";
	public static final String ATT_TARGETS = "targets";
	public static final String ATT_EXPR = "expr";
	public static final String ATT_JOIN_LEFT = "left";
	public static final String ATT_JOIN_RIGHT = "right";
	public static final String ATT_WORKNAME = "workname";
	public static final String ATT_VERSION = "version";
	public static final String ATT_JOINMODE = "mode";
	public static final String ATT_JOINTYPE = "type";
	public static final String ATT_ORDER = "order";
	public static final String ATT_STEPNAME = "stepName";
	public static final String ATT_SOURCECDC = "cdc";
	public static final String ATT_STAGINGSTEP_SETEXPRESSION = "setExpression";
	public static final String ATT_STAGEFIELD_SOURCESET = "sourceSet";
	public static final String ATT_SOURCE_SOURCESET = "sourceSet";
	public static final String ATT_FIELD_INSERT = "insert";
	public static final String ATT_FIELD_UPDATE = "update";
	public static final String ATT_FIELD_UPDATEKEY = "updatekey";
	public static final String ATT_FIELD_SERDEOUTPUT = "output";
	public static final String ATT_FIELD_SERDEINPUT = "input";
	public static final String ATT_SOURCE_OPERATORFILTERING = "filteringSource";
	public static final String ATT_FILTER_OPERATOR = "operator";
	public static final String ATT_SOURCENUMBER = "number";
	public static final String ATT_EXTRA_STATIC_FIELD_CHILD = "child";
	public static final String ATT_EXTRA_STATIC_FIELD_PARENT = "parent";
	
	/**
	 * Get or create the attribute for the given code
	 * @param node
	 * @param shortCode
	 * @return The existing or newly added attribute
	 */
    private static Attribute getOrCreateAttribute(MdNode node, String shortCode) {
    	// Lookup is by short code only, so each short code holds at most one attribute per node as
    	// long as attributes are added through this method.
    	Attribute attr = node.getAttributeByShortCode(shortCode);
    	if (attr == null) {
    		// For example, a node of type com.torrimex.flow.field given workname gets an attribute
    		// coded com.torrimex.flow.field.workname.
    		attr = MdFactoryHelper.createAttribute(node.getDefType() +"." + shortCode);
    		node.getAttribute().add(attr);
    	}
		return attr;
	}
    
   
    /**
     * Despite the name, a second call with the same code replaces the stored value instead of
     * adding another attribute.
     */
    public static void addStringAttribute(MdNode node, String code, String value) {
    	Attribute attr = getOrCreateAttribute(node, code);
    	attr.setValue(value);
    }
    
    /**
     * Same replace-on-repeat behaviour as addStringAttribute, but it sets the reference.
     */
    public static void addRefAttribute(MdNode node, String code, EObject ref) {
    	Attribute attr = getOrCreateAttribute(node, code);
    	attr.setRef(ref);
    }
    
    /**
     * Appends to the attribute's value list, so repeated calls with one code accumulate values
     * under a single attribute.
     */
    public static void addValueAttribute(MdNode node, String code, String value) {
    	Attribute attr = getOrCreateAttribute(node, code);
    	attr.getValues().add(value);
    }
}
