package com.torrimex.tech.impl;

import com.drarara.xdi.stubs.emf.ModelFactory;
import com.drarara.xdi.stubs.emf.ModelObject;
import com.torrimex.tech.Level;
import com.torrimex.tech.MetaDataLinkType;
import com.torrimex.tech.Parameter;
import com.torrimex.tech.Property;
import com.torrimex.tech.PropertyType;
import com.torrimex.tech.Tech;
import com.torrimex.tech.Value;
import com.torrimex.tech.XpathExpression;
import com.torrimex.tech.XpathParameter;
import com.torrimex.tech.XpathParameterName;
import com.torrimex.tech.XpathVariable;

import javax.xml.namespace.QName;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the designer's technology model (com.torrimex.tech): its factory, and the implementations of its
 * classes (on EMF's dynamic objects, the features being those of {@link TechPackageImpl}).
 */
public class TechFactoryImpl extends ModelFactory {

	private final TechPackageImpl p;

	TechFactoryImpl(TechPackageImpl p) {
		this.p = p;
	}

	@Override
	public EObject create(EClass eClass) {
		if (eClass == p.tech) return new TechImpl(eClass);
		if (eClass == p.level) return new LevelImpl(eClass);
		if (eClass == p.property) return new PropertyImpl(eClass);
		if (eClass == p.value) return new ValueImpl(eClass);
		if (eClass == p.xpathExpression) return new XpathExpressionImpl(eClass);
		if (eClass == p.xpathParameter) return new XpathParameterImpl(eClass);
		if (eClass == p.xpathVariable) return new XpathVariableImpl(eClass);
		if (eClass == p.metaDataLinkType) return new MetaDataLinkTypeImpl(eClass);
		if (eClass == p.parameter) return new ParameterImpl(eClass);
		return super.create(eClass);
	}

	public static class TechImpl extends ModelObject implements Tech {
		TechImpl(EClass c) {
			super(c);
		}

		@Override
		public String getId() {
			return get("id");
		}

		@Override
		public EList<Level> getLevel() {
			return list("level");
		}

		@Override
		public Level getLevel(String code) {
			for (Level l : getLevel()) {
				if (l.getCode() != null && l.getCode().equals(code)) {
					return l;
				}
			}
			return null;
		}

		@Override
		public EList<XpathExpression> getXPathExpression() {
			return list("xPathExpression");
		}

		@Override
		public EList<MetaDataLinkType> getMetaDataLinkType() {
			return list("metaDataLinkType");
		}
	}

	public static class LevelImpl extends ModelObject implements Level {
		LevelImpl(EClass c) {
			super(c);
		}

		@Override
		public String getCode() {
			return get("code");
		}

		@Override
		public String getXmlName() {
			return get("xmlName");
		}

		@Override
		public String getConnectionClass() {
			return get("connectionClass");
		}

		@Override
		public boolean isIsFile() {
			return get("isFile");
		}

		@Override
		public boolean isSubMetaDataFileCapability() {
			return get("subMetaDataFileCapability");
		}

		@Override
		public String getParent() {
			return get("parent");
		}

		@Override
		public EList<Property> getAttribute() {
			return list("attribute");
		}

		@Override
		public Property getAttributeByCode(String fullCode) {
			for (Property prop : getAttribute()) {
				if (prop.getFullCode().equals(fullCode)) {
					return prop;
				}
			}
			return null;
		}

		@Override
		public EList<XpathExpression> getXPathExpression() {
			return list("xPathExpression");
		}
	}

	public static class PropertyImpl extends ModelObject implements Property {
		PropertyImpl(EClass c) {
			super(c);
		}

		@Override
		public String getCode() {
			return get("code");
		}

		@Override
		public String getFullCode() {
			EObject lvl = eContainer();
			return lvl instanceof Level ? ((Level) lvl).getCode() + "." + getCode() : getCode();
		}

		@Override
		public String getXmlName() {
			return get("xmlName");
		}

		@Override
		public String getDisplayName() {
			return get("displayName");
		}

		@Override
		public PropertyType getType() {
			return get("type");
		}

		@Override
		public String getDefault() {
			return get("default");
		}

		@Override
		public String getMdDefaultXpath() {
			return get("mdDefaultXpath");
		}

		@Override
		public boolean isExternalize() {
			return get("externalize");
		}

		@Override
		public boolean isExternalizable() {
			return get("externalizable");
		}

		@Override
		public boolean isSetExternalizable() {
			return isSet("externalizable");
		}

		@Override
		public boolean isSetXdgHarvested() {
			return isSet("xdgHarvested");
		}

		@Override
		public boolean isUnbounded() {
			return get("unbounded");
		}

		@Override
		public boolean isKeyValue() {
			return get("keyValue");
		}

		@Override
		public boolean supportDefaultValue() {
			return !isUnbounded() && !isKeyValue() && getType() != PropertyType.REFERENCE;
		}

		@Override
		public EList<Value> getValue() {
			return list("value");
		}
	}

	public static class ValueImpl extends ModelObject implements Value {
		ValueImpl(EClass c) {
			super(c);
		}

		@Override
		public String getId() {
			return get("id");
		}

		@Override
		public String getValue() {
			return get("value");
		}
	}

	public static class XpathExpressionImpl extends ModelObject implements XpathExpression {
		XpathExpressionImpl(EClass c) {
			super(c);
		}

		@Override
		public EList<QName> getCode() {
			return list("code");
		}

		@Override
		public String getDescription() {
			return get("description");
		}

		@Override
		public String getExpression() {
			return get("expression");
		}

		@Override
		public boolean isIsProvider() {
			return get("isProvider");
		}

		@Override
		public EList<XpathParameter> getXPathParameter() {
			return list("xPathParameter");
		}

		@Override
		public EList<XpathVariable> getXPathVariable() {
			return list("xPathVariable");
		}
	}

	public static class XpathParameterImpl extends ModelObject implements XpathParameter {
		XpathParameterImpl(EClass c) {
			super(c);
		}

		@Override
		public XpathParameterName getName() {
			return get("name");
		}

		@Override
		public String getDefaultValue() {
			return get("defaultValue");
		}

		@Override
		public boolean isSubstitution() {
			return get("substitution");
		}
	}

	public static class XpathVariableImpl extends ModelObject implements XpathVariable {
		XpathVariableImpl(EClass c) {
			super(c);
		}

		@Override
		public String getName() {
			return get("name");
		}

		@Override
		public String getExpression() {
			return get("expression");
		}
	}

	public static class MetaDataLinkTypeImpl extends ModelObject implements MetaDataLinkType {
		MetaDataLinkTypeImpl(EClass c) {
			super(c);
		}

		@Override
		public EList<String> getTechnology() {
			return list("technology");
		}

		@Override
		public EList<Level> getLevel() {
			return list("level");
		}

		@Override
		public EList<Parameter> getParameter() {
			return list("parameter");
		}

		@Override
		public EList<Parameter> getActionCoreProperty() {
			return list("actionCoreProperty");
		}
	}

	public static class ParameterImpl extends ModelObject implements Parameter {
		ParameterImpl(EClass c) {
			super(c);
		}

		@Override
		public String getName() {
			return get("name");
		}

		@Override
		public String getValue() {
			return get("value");
		}
	}
}
