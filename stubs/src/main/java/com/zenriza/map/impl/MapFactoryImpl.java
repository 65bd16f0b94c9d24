package com.zenriza.map.impl;

import com.drarara.xdi.stubs.emf.ModelFactory;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: its factory. */
public class MapFactoryImpl extends ModelFactory {

	@Override
	public EObject create(EClass c) {
		switch (c.getName()) {
		case "Map":
			return new MapObjects.MapImpl(c);
		case "Datastore":
			return new MapObjects.DatastoreImpl(c);
		case "Query":
			return new MapObjects.QueryImpl(c);
		case "Inliner":
			return new MapObjects.InlinerImpl(c);
		case "Outliner":
			return new MapObjects.OutlinerImpl(c);
		case "Field":
			return new MapObjects.FieldImpl(c);
		case "QueryField":
			return new MapObjects.QueryFieldImpl(c);
		case "SerdeField":
			return new MapObjects.SerdeFieldImpl(c);
		case "Expression":
			return new MapObjects.ExpressionImpl(c);
		case "Join":
			return new MapObjects.JoinImpl(c);
		case "Filter":
			return new MapObjects.FilterImpl(c);
		case "TargetFilter":
			return new MapObjects.TargetFilterImpl(c);
		case "Operator":
			return new MapObjects.OperatorImpl(c);
		case "Constraint":
			return new MapObjects.ConstraintImpl(c);
		case "SetDescriptor":
			return new MapObjects.SetDescriptorImpl(c);
		case "Template":
			return new MapObjects.TemplateImpl(c);
		case "Parameter":
			return new MapObjects.ParameterImpl(c);
		case "Variable":
			return new MapObjects.VariableImpl(c);
		case "UDFRef":
			return new MapObjects.UDFRefImpl(c);
		case "InputParameter":
			return new MapObjects.InputParameterImpl(c);
		default:
			return super.create(c);
		}
	}
}
