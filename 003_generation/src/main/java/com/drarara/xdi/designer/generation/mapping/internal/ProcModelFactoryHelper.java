/*
 * Builds process-model objects: references to action processes, metadata links and alternative
 * ids. createProcessRef names and ids the reference, then copies the parameters of the referenced
 * top-level process into it. A copy takes the template's value when the template has a parameter
 * of the same name, and each copy is recorded against its original in
 * duplicatedActionProcessRefParameters. handleParameters must run after every createProcessRef
 * call, so that each copy's ref points to the copy of the parameter its original referred to.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.gmf.proc.Action;
import com.zenriza.gmf.proc.ActionProcess;
import com.zenriza.gmf.proc.ActionProcessRef;
import com.zenriza.gmf.proc.AltId;
import com.zenriza.gmf.proc.MetaDataLink;
import com.zenriza.gmf.proc.Parameter;
import com.zenriza.gmf.proc.ProcFactory;
import com.zenriza.gmf.proc.SubActionProcess;
import com.zenriza.map.Template;
import com.zenriza.map.ref.RTemplate;
import com.drarara.xdi.designer.core.collections.BidiMap;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdStep;
import com.torrimex.md.MdNode;

import javax.xml.namespace.QName;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;

class ProcModelFactoryHelper {
	
	/**
	 * Maps each copied parameter (key) to the parameter it was copied from (value);
	 * handleParameters reads it in both directions.
	 */
	BidiMap<Parameter,Parameter> duplicatedActionProcessRefParameters = new BidiMap<>();

	/**
	 * Walks up through eContainer while the target is a SubActionProcess, so parameters always
	 * come from the enclosing top-level process.
	 */
	private void addParamters(ActionProcessRef process,Template tpl) {
		ActionProcess ref =  (ActionProcess) process.getTargetName();
		while ( ref instanceof SubActionProcess ) {
			ref = (ActionProcess)ref.eContainer();
		}
		if ( ref != null ) {
			for ( Parameter param :ref.getParameter()) {
				Parameter copy = ProcFactory.eINSTANCE.createParameter();
				com.zenriza.map.Parameter oParam = tpl.getParameter(param.getName());
				copy.setName(param.getName());
				copy.setType(param.getType());
				copy.setMetaInf(param.getMetaInf());
				copy.setFault(param.isFault());
				copy.setInput(param.isInput());
				copy.setLabel(param.getLabel());
				copy.setOutput(param.isOutput());
				// A template parameter of the same name overrides the process default value.
				if ( oParam != null ) {
					copy.setValue(oParam.getValue());
				} else {
					copy.setValue(param.getValue());
				}
				process.getParameter().add(copy);
				duplicatedActionProcessRefParameters.put(copy, param);
			}
		}
	}
	
	
	/**
	 * The target is an AnyType proxy carrying only the given URI.
	 */
	MetaDataLink addMdLlink(Action owner,String mdLinkName, URI refURI) {
		MetaDataLink l = ProcFactory.eINSTANCE.createMetaDataLink();
		l.setName(new QName(mdLinkName));
        AnyType ref = XMLTypeFactory.eINSTANCE.createAnyType();
        ((InternalEObject)ref).eSetProxyURI(refURI);
		l.setTarget(ref);
		owner.getMetaDataLink().add(l);
		return l;
	}

	private String truncate(String name) {
		if (name.length() > 30) {
			return name.substring(0,30);
		} else {
			return name;
		}
	}

	/**
	 * The step name must contain "_", or substring(0, -1) throws. Example: step "S01_LOAD",
	 * template "T_CUSTOMER" and suffix "A" give "S01-CUSTOMER-A". A null or empty suffix gives
	 * "S01-CUSTOMER". A template name without "_" is used whole, and the name part is cut to 30
	 * characters.
	 */
	String formatStepName(MdStep step,Template tpl,String suffix) {
		String prefix = step.name.substring(0,step.name.indexOf("_"));
		String name = truncate(tpl.getName().substring(tpl.getName().indexOf("_")+1));
		return String.format("%s-%s%s%s",prefix,name,(suffix==null ||suffix.isEmpty())?"":"-",suffix==null?"":suffix);
	}



	public ActionProcessRef createProcessRef(ActionProcess targetRef, MdStep step, Template tpl,MdNode refMd, String mapModelId, int stepTypeIndex, String suffix,int idSuffixIndex) {
		ActionProcessRef process = ProcFactory.eINSTANCE.createActionProcessRef();
		
		process.setTargetName(targetRef);
		process.setName(formatStepName(step, tpl, suffix));
		// With model id "M1", stepTypeIndex 2, a type prefix "P" and idSuffixIndex 3, the id is
		// "M1-proc2_P3".
		process.setId(String.format("%s-proc%d_%s%d",mapModelId,stepTypeIndex,((RTemplate)tpl.getMapReference()).getTemplateType().getProcessStepNamePrefix(),idSuffixIndex));
		addParamters(process,tpl);
		
		if ( refMd != null ) {
			addMdLlink(process, "REF", EcoreUtil.getURI(refMd));
		}
		
		return process;
	}


	void addAltId(Action owner,String origin, String value) {
		AltId altId = ProcFactory.eINSTANCE.createAltId();
		altId.setOrigin(origin);
		altId.setValue(value);
		owner.getAltId().add(altId);
	}
	
	/**
	 * For each copy, the original is fetched with getTo. When the original refers to another
	 * parameter, getFrom maps that parameter back to its copy, which becomes the copy's ref.
	 */
	void handleParameters() {
		for ( Object k : duplicatedActionProcessRefParameters.keySet()) {  
			Parameter origin = (Parameter) ((BidiMap) duplicatedActionProcessRefParameters).getTo(k);
			if ( origin.getRef() != null ) {
				Parameter ref = (Parameter) duplicatedActionProcessRefParameters.getFrom(origin.getRef());
				((Parameter)k).setRef(ref);
			}
		}
	}
}
