package com.zenriza.gmf.proc.impl;

import com.drarara.xdi.stubs.emf.ModelObject;
import com.zenriza.gmf.proc.Action;
import com.zenriza.gmf.proc.ActionCode;
import com.zenriza.gmf.proc.ActionProcess;
import com.zenriza.gmf.proc.ActionProcessRef;
import com.zenriza.gmf.proc.AltId;
import com.zenriza.gmf.proc.DocumentRoot;
import com.zenriza.gmf.proc.Link;
import com.zenriza.gmf.proc.LinkType;
import com.zenriza.gmf.proc.MandatoryType;
import com.zenriza.gmf.proc.MetaDataLink;
import com.zenriza.gmf.proc.Node;
import com.zenriza.gmf.proc.Parameter;
import com.zenriza.gmf.proc.ParameterType;
import com.zenriza.gmf.proc.SubActionProcess;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: the implementations of its objects. */
public final class ProcObjects {

	private ProcObjects() {
	}

	public static class NodeImpl extends ModelObject implements Node {

		protected NodeImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getId() {
			return get("id");
		}

		@Override
		public void setId(String value) {
			set("id", value);
		}

		@Override
		public String getName() {
			return get("name");
		}

		@Override
		public void setName(String value) {
			set("name", value);
		}

		@Override
		public EList<AltId> getAltId() {
			return list("altId");
		}

		@Override
		public EList<Parameter> getParameter() {
			return list("parameter");
		}

		@Override
		public EList<Link> getLink() {
			return list("link");
		}

		@Override
		public EList<MetaDataLink> getMetaDataLink() {
			return list("metaDataLink");
		}
	}

	public static class ActionCodeImpl extends NodeImpl implements ActionCode {

		protected ActionCodeImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getTechnology() {
			return get("technology");
		}

		@Override
		public void setTechnology(String value) {
			set("technology", value);
		}
	}

	public static class ActionProcessImpl extends NodeImpl implements ActionProcess {

		protected ActionProcessImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getTemplateType() {
			return get("templateType");
		}

		@Override
		public void setTemplateType(String value) {
			set("templateType", value);
		}

		@Override
		public EList<ActionCode> getActionCode() {
			return list("actionCode");
		}

		@Override
		public EList<SubActionProcess> getSubProcess() {
			return list("subProcess");
		}

		@Override
		public EList<ActionProcessRef> getActionProcessRef() {
			return list("actionProcessRef");
		}

		@Override
		public EList<Action> getAction() {
			EList<Action> all = new BasicEList<>();
			all.addAll(getActionCode());
			all.addAll(getSubProcess());
			all.addAll(getActionProcessRef());
			return ECollections.unmodifiableEList(all);
		}
	}

	public static class SubActionProcessImpl extends ActionProcessImpl implements SubActionProcess {

		protected SubActionProcessImpl(EClass eClass) {
			super(eClass);
		}
	}

	public static class ActionProcessRefImpl extends NodeImpl implements ActionProcessRef {

		protected ActionProcessRefImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public EObject getTargetName() {
			return get("targetName");
		}

		@Override
		public void setTargetName(EObject value) {
			set("targetName", value);
		}

		@Override
		public EObject getTargetAsProxy() {
			return (EObject) eGet(eClass().getEStructuralFeature("targetName"), false);
		}
	}

	public static class DocumentRootImpl extends ModelObject implements DocumentRoot {

		protected DocumentRootImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public ActionProcess getProcess() {
			return get("process");
		}

		@Override
		public void setProcess(ActionProcess value) {
			set("process", value);
		}
	}

	public static class AltIdImpl extends ModelObject implements AltId {

		protected AltIdImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getOrigin() {
			return get("origin");
		}

		@Override
		public void setOrigin(String value) {
			set("origin", value);
		}

		@Override
		public String getValue() {
			return get("value");
		}

		@Override
		public void setValue(String value) {
			set("value", value);
		}
	}

	public static class LinkImpl extends ModelObject implements Link {

		protected LinkImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public Action getTargetId() {
			return get("targetId");
		}

		@Override
		public void setTargetId(Action value) {
			set("targetId", value);
		}

		@Override
		public MandatoryType getMandatory() {
			return get("mandatory");
		}

		@Override
		public void setMandatory(MandatoryType value) {
			set("mandatory", value);
		}

		@Override
		public LinkType getGenerationType() {
			return get("generationType");
		}

		@Override
		public void setGenerationType(LinkType value) {
			set("generationType", value);
		}
	}

	public static class ParameterImpl extends ModelObject implements Parameter {

		protected ParameterImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getName() {
			return get("name");
		}

		@Override
		public void setName(String value) {
			set("name", value);
		}

		@Override
		public String getLabel() {
			return get("label");
		}

		@Override
		public void setLabel(String value) {
			set("label", value);
		}

		@Override
		public String getValue() {
			return get("value");
		}

		@Override
		public void setValue(String value) {
			set("value", value);
		}

		@Override
		public ParameterType getType() {
			return get("type");
		}

		@Override
		public void setType(ParameterType value) {
			set("type", value);
		}

		@Override
		public String getMetaInf() {
			return get("metaInf");
		}

		@Override
		public void setMetaInf(String value) {
			set("metaInf", value);
		}

		@Override
		public Parameter getRef() {
			return get("ref");
		}

		@Override
		public void setRef(Parameter value) {
			set("ref", value);
		}

		@Override
		public String getId() {
			return get("id");
		}

		@Override
		public void setId(String value) {
			set("id", value);
		}

		@Override
		public boolean isInput() {
			return Boolean.TRUE.equals(get("input"));
		}

		@Override
		public void setInput(boolean value) {
			set("input", value);
		}

		@Override
		public boolean isOutput() {
			return Boolean.TRUE.equals(get("output"));
		}

		@Override
		public void setOutput(boolean value) {
			set("output", value);
		}

		@Override
		public boolean isFault() {
			return Boolean.TRUE.equals(get("fault"));
		}

		@Override
		public void setFault(boolean value) {
			set("fault", value);
		}
	}
}
