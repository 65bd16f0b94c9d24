package com.zenriza.map.impl;

import static com.drarara.xdi.stubs.emf.ModelBuilder.attribute;
import static com.drarara.xdi.stubs.emf.ModelBuilder.containment;
import static com.drarara.xdi.stubs.emf.ModelBuilder.eEnum;
import static com.drarara.xdi.stubs.emf.ModelBuilder.id;
import static com.drarara.xdi.stubs.emf.ModelBuilder.newClass;
import static com.drarara.xdi.stubs.emf.ModelBuilder.reference;

import com.drarara.xdi.stubs.emf.ModelBuilder;
import com.zenriza.gmf.proc.ProcPackage;
import com.zenriza.map.JoinLocation;
import com.zenriza.map.JoinMode;
import com.zenriza.map.JoinType;
import com.zenriza.map.MapLocation;
import com.zenriza.map.MapPackage;
import com.zenriza.map.OperatorType;
import com.zenriza.map.RejectNullValueType;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.util.ExtendedMetaData;

/**
 * Part of the stand-in for the designer's mapping model com.zenriza.map: the EPackage built in code. Each class is
 * named like its interface; the features are named like the elements and attributes of the .map files.
 */
public class MapPackageImpl extends EPackageImpl implements MapPackage {

	private static MapPackageImpl instance;

	private EAttribute mapModelItemId;
	private EReference datastoreUpdateKeyRef;
	private EReference inlinerInputField;
	private EReference inlinerOutputField;
	private EReference outlinerInputField;
	private EReference outlinerOutputField;

	public static synchronized MapPackage init() {
		if (instance == null) {
			instance = new MapPackageImpl();
			instance.build();
		}
		return instance;
	}

	private MapPackageImpl() {
	}

	private void build() {
		ModelBuilder.init(this, "map", eNS_URI, "map", new MapFactoryImpl());
		EcorePackage e = EcorePackage.eINSTANCE;
		EDataType string = e.getEString();
		EDataType bool = e.getEBoolean();

		EEnum joinLocation = eEnum(this, "JoinLocation", JoinLocation.class, JoinLocation.values());
		EEnum mapLocation = eEnum(this, "MapLocation", MapLocation.class, MapLocation.values());
		EEnum joinMode = eEnum(this, "JoinMode", JoinMode.class, JoinMode.values());
		EEnum joinType = eEnum(this, "JoinType", JoinType.class, JoinType.values());
		EEnum rejectNull = eEnum(this, "RejectNullValueType", RejectNullValueType.class, RejectNullValueType.values());

		EClass item = abstractClass("MapModelItem");
		mapModelItemId = id(item, "id", string);
		attribute(item, "tag", org.eclipse.emf.ecore.xml.type.XMLTypePackage.eINSTANCE.getQName(), true);

		EClass metaData = abstractClass("IMetaData");
		proxies(reference(metaData, "ref", e.getEObject(), false));

		EClass setDescriptor = newClass(this, "SetDescriptor", item);
		attribute(setDescriptor, "label", string, false);

		EClass expression = newClass(this, "Expression", item);
		attribute(expression, "expression", string, false);
		attribute(expression, "location", mapLocation, false);
		attribute(expression, "aggregate", bool, false);
		reference(expression, "setDescriptorRef", setDescriptor, false);

		EClass logicalField = abstractClass("ILogicalField", item);
		attribute(logicalField, "name", string, false);
		attribute(logicalField, "label", string, false);
		attribute(logicalField, "enable", bool, false).setDefaultValueLiteral("true");
		containment(logicalField, "expression", expression, true);

		EClass field = newClass(this, "Field", logicalField, metaData);
		attribute(field, "insert", bool, false).setDefaultValueLiteral("true");
		attribute(field, "update", bool, false).setDefaultValueLiteral("true");
		attribute(field, "updateKey", bool, false);
		attribute(field, "extraStatic", bool, false);
		attribute(field, "rejectNullValue", rejectNull, false);
		containment(field, "field", field, true);

		EClass queryField = newClass(this, "QueryField", logicalField, metaData);
		EClass serdeField = newClass(this, "SerdeField", logicalField, metaData);
		attribute(serdeField, "insert", bool, false).setDefaultValueLiteral("true");
		attribute(serdeField, "update", bool, false).setDefaultValueLiteral("true");
		attribute(serdeField, "updateKey", bool, false);

		EClass clause = abstractClass("Clause", item);
		attribute(clause, "expression", string, false);
		attribute(clause, "location", joinLocation, false);
		attribute(clause, "enable", bool, false).setDefaultValueLiteral("true");

		EClass container = abstractClass("IContainer", item);
		attribute(container, "alias", string, false);
		attribute(container, "order", e.getEIntegerObject(), false);
		attribute(container, "priorityOrder", e.getEIntegerObject(), false).setDefaultValueLiteral("0");
		attribute(container, "subExpression", string, false);
		proxies(reference(container, "stagingArea", e.getEObject(), false));
		containment(container, "setDescriptor", setDescriptor, true);

		EClass join = newClass(this, "Join", clause);
		reference(join, "left", container, false);
		reference(join, "right", container, false);
		attribute(join, "joinType", joinType, false);
		attribute(join, "joinMode", joinMode, false);
		attribute(join, "order", e.getEIntegerObject(), false);
		EClass filter = newClass(this, "Filter", clause);
		attribute(filter, "aggregate", bool, false);
		attribute(filter, "qualify", bool, false);
		EClass targetFilter = newClass(this, "TargetFilter", clause);
		attribute(targetFilter, "aggregate", bool, false);
		EClass operator = newClass(this, "Operator", clause);
		attribute(operator, "type", eEnum(this, "OperatorType", OperatorType.class, OperatorType.values()), false);
		reference(operator, "filteringContainer", container, false);
		containment(container, "targetFilter", targetFilter, true);

		EClass constraint = newClass(this, "Constraint", metaData);
		attribute(constraint, "name", string, false);
		attribute(constraint, "reject", bool, false);

		EClass datastore = newClass(this, "Datastore", container, metaData);
		attribute(datastore, "useCDC", bool, false);
		datastoreUpdateKeyRef = proxies(reference(datastore, "updateKeyRef", e.getEObject(), false));
		containment(datastore, "field", field, true);
		containment(datastore, "constraint", constraint, true);

		EClass query = newClass(this, "Query", container, metaData);
		containment(query, "field", queryField, true);

		EClass serde = abstractClass("ISerde", container);
		EClass inliner = newClass(this, "Inliner", serde);
		inlinerInputField = containment(inliner, "inputField", serdeField, true);
		inlinerOutputField = containment(inliner, "outputField", serdeField, false);
		proxies(reference(inliner, "inputFieldsReference", e.getEObject(), false));
		EClass outliner = newClass(this, "Outliner", serde);
		outlinerInputField = containment(outliner, "inputField", serdeField, false);
		outlinerOutputField = containment(outliner, "outputField", serdeField, true);
		proxies(reference(outliner, "outputFieldsReference", e.getEObject(), false));

		EClass templateParameter = newClass(this, "Parameter");
		attribute(templateParameter, "name", string, false);
		attribute(templateParameter, "value", string, false);
		EClass template = newClass(this, "Template");
		attribute(template, "name", string, false);
		attribute(template, "description", string, false);
		proxies(reference(template, "process", e.getEObject(), false));
		reference(template, "target", container, true);
		reference(template, "source", container, true);
		containment(template, "parameter", templateParameter, true);

		EClass variable = newClass(this, "Variable", metaData);
		attribute(variable, "alias", string, false);
		EClass udfRef = newClass(this, "UDFRef");
		attribute(udfRef, "identifier", string, false);
		EClass inputParameter = newClass(this, "InputParameter");
		attribute(inputParameter, "name", string, false);
		attribute(inputParameter, "label", string, false);
		attribute(inputParameter, "value", string, false);
		attribute(inputParameter, "type", ProcPackage.eINSTANCE.getEClassifier("ParameterType"), false);

		EClass map = newClass(this, "Map");
		id(map, "id", string);
		attribute(map, "name", string, false);
		proxies(reference(map, "tech", e.getEObject(), false));
		containment(map, "container", container, true);
		containment(map, "join", join, true);
		containment(map, "filter", filter, true);
		containment(map, "operator", operator, true);
		containment(map, "template", template, true);
		containment(map, "variable", variable, true);
		containment(map, "udfRef", udfRef, true);
		containment(map, "inputParameter", inputParameter, true);

		// computed from the mapping, never written
		newClass(this, "DataSet");
		newClass(this, "MapAPI");

		EClass root = ModelBuilder.documentRoot(this);
		ExtendedMetaData.INSTANCE.setNamespace(containment(root, "map", map, false), eNS_URI);
	}

	private EClass abstractClass(String name, EClass... superTypes) {
		EClass c = newClass(this, name, superTypes);
		c.setAbstract(true);
		return c;
	}

	/** A reference to objects of other files, written as their URIs. */
	private static EReference proxies(EReference r) {
		r.setResolveProxies(true);
		return r;
	}

	@Override
	public EAttribute getMapModelItem_Id() {
		return mapModelItemId;
	}

	@Override
	public EReference getDatastore_UpdateKeyRef() {
		return datastoreUpdateKeyRef;
	}

	@Override
	public EReference getInliner_InputField() {
		return inlinerInputField;
	}

	@Override
	public EReference getInliner_OutputField() {
		return inlinerOutputField;
	}

	@Override
	public EReference getOutliner_InputField() {
		return outlinerInputField;
	}

	@Override
	public EReference getOutliner_OutputField() {
		return outlinerOutputField;
	}
}
