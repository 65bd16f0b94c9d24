/*
 * Builds the tech EPackage in code through ModelBuilder, and each call of init makes and builds a
 * new package object; the init of an EMF-generated package instead returns the instance already
 * registered for its namespace after its first call.
 */
package com.torrimex.tech.impl;

import static com.drarara.xdi.stubs.emf.ModelBuilder.attribute;
import static com.drarara.xdi.stubs.emf.ModelBuilder.containment;
import static com.drarara.xdi.stubs.emf.ModelBuilder.eEnum;
import static com.drarara.xdi.stubs.emf.ModelBuilder.id;
import static com.drarara.xdi.stubs.emf.ModelBuilder.newClass;
import static com.drarara.xdi.stubs.emf.ModelBuilder.qualified;
import static com.drarara.xdi.stubs.emf.ModelBuilder.reference;
import static com.drarara.xdi.stubs.emf.ModelBuilder.unsettable;

import com.drarara.xdi.stubs.emf.ModelBuilder;
import com.torrimex.tech.PropertyType;
import com.torrimex.tech.TechPackage;
import com.torrimex.tech.XpathParameterName;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * Stand-in for the designer's technology model (com.torrimex.tech): the package built in code, with the features
 * that the generation names. A .tech file: root tech:tech (id), its level elements (code, xmlName, connectionClass,
 * isFile, subMetaDataFileCapability, mappingType, parent) holding attribute elements (the properties: code, xmlName,
 * displayName, type, default, mdDefaultXpath, externalize, externalizable, keyValue, unbounded, xdgHarvested, value
 * elements) and xPathExpression elements (code elements, description, expression, isProvider, xPathParameter,
 * xPathVariable); xPathExpression and metaDataLinkType elements under the root.
 */
public class TechPackageImpl extends EPackageImpl implements TechPackage {

	private EAttribute levelConnectionClass;
	private EAttribute levelMappingType;
	private EAttribute levelParent;
	private EAttribute metaDataLinkTypeTechnology;
	private EAttribute xpathExpressionIsProvider;
	private EAttribute xpathParameterDefaultValue;
	private EAttribute xpathParameterName;
	private EAttribute xpathParameterSubstitution;

	EClass documentRoot;
	EClass tech;
	EClass level;
	EClass property;
	EClass value;
	EClass xpathExpression;
	EClass xpathParameter;
	EClass xpathVariable;
	EClass metaDataLinkType;
	EClass parameter;

	public static TechPackage init() {
		TechPackageImpl p = new TechPackageImpl();
		ModelBuilder.init(p, "tech", eNS_URI, eNS_PREFIX, new TechFactoryImpl(p));
		p.build();
		return p;
	}

	private void build() {
		EDataType string = EcorePackage.Literals.ESTRING;
		EDataType bool = EcorePackage.Literals.EBOOLEAN;

		tech = newClass(this, "Tech");
		id(tech, "id", string);
		attribute(tech, "name", string, false);

		documentRoot = ModelBuilder.documentRoot(this);
		qualified(containment(documentRoot, "tech", tech, false), eNS_URI);

		value = newClass(this, "Value");
		id(value, "id", string);
		attribute(value, "value", string, false);

		property = newClass(this, "Property");
		attribute(property, "code", string, false);
		attribute(property, "xmlName", string, false);
		attribute(property, "displayName", string, false);
		attribute(property, "type", eEnum(this, "PropertyType", PropertyType.class, PropertyType.values()), false);
		attribute(property, "default", string, false);
		attribute(property, "mdDefaultXpath", string, false);
		attribute(property, "externalize", bool, false);
		unsettable(property, "externalizable", bool);
		attribute(property, "keyValue", bool, false);
		attribute(property, "unbounded", bool, false);
		unsettable(property, "xdgHarvested", bool);
		containment(property, "value", value, true);

		xpathParameter = newClass(this, "XpathParameter");
		xpathParameterName = attribute(xpathParameter, "name",
				eEnum(this, "XpathParameterName", XpathParameterName.class, XpathParameterName.values()), false);
		xpathParameterDefaultValue = attribute(xpathParameter, "defaultValue", string, false);
		xpathParameterSubstitution = attribute(xpathParameter, "substitution", bool, false);

		xpathVariable = newClass(this, "XpathVariable");
		attribute(xpathVariable, "name", string, false);
		attribute(xpathVariable, "expression", string, false);

		xpathExpression = newClass(this, "XpathExpression");
		attribute(xpathExpression, "code", XMLTypePackage.Literals.QNAME, true);
		attribute(xpathExpression, "description", string, false);
		attribute(xpathExpression, "expression", string, false);
		xpathExpressionIsProvider = unsettable(xpathExpression, "isProvider", bool);
		containment(xpathExpression, "xPathParameter", xpathParameter, true);
		containment(xpathExpression, "xPathVariable", xpathVariable, true);

		level = newClass(this, "Level");
		id(level, "code", string);
		attribute(level, "xmlName", string, false);
		levelConnectionClass = attribute(level, "connectionClass", string, false);
		attribute(level, "isFile", bool, false);
		attribute(level, "subMetaDataFileCapability", bool, false);
		levelMappingType = attribute(level, "mappingType", string, false);
		levelParent = attribute(level, "parent", string, false);
		containment(level, "attribute", property, true);
		containment(level, "xPathExpression", xpathExpression, true);

		parameter = newClass(this, "Parameter");
		attribute(parameter, "name", string, false);
		attribute(parameter, "value", string, false);

		metaDataLinkType = newClass(this, "MetaDataLinkType");
		attribute(metaDataLinkType, "name", string, false);
		metaDataLinkTypeTechnology = attribute(metaDataLinkType, "technology", string, true);
		reference(metaDataLinkType, "level", level, true);
		containment(metaDataLinkType, "parameter", parameter, true);
		containment(metaDataLinkType, "actionCoreProperty", parameter, true);

		containment(tech, "level", level, true);
		containment(tech, "xPathExpression", xpathExpression, true);
		containment(tech, "metaDataLinkType", metaDataLinkType, true);
	}

	@Override
	public EAttribute getLevel_ConnectionClass() {
		return levelConnectionClass;
	}

	@Override
	public EAttribute getLevel_MappingType() {
		return levelMappingType;
	}

	@Override
	public EAttribute getLevel_Parent() {
		return levelParent;
	}

	@Override
	public EAttribute getMetaDataLinkType_Technology() {
		return metaDataLinkTypeTechnology;
	}

	@Override
	public EAttribute getXpathExpression_IsProvider() {
		return xpathExpressionIsProvider;
	}

	@Override
	public EAttribute getXpathParameter_DefaultValue() {
		return xpathParameterDefaultValue;
	}

	@Override
	public EAttribute getXpathParameter_Name() {
		return xpathParameterName;
	}

	@Override
	public EAttribute getXpathParameter_Substitution() {
		return xpathParameterSubstitution;
	}
}
