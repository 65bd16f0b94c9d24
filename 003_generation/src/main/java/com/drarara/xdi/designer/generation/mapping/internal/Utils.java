/*
 * Static helpers used while building generated process and mapping models. They clean up names,
 * create metadata links and OK/KO links between actions, and decide whether a container or field
 * is generated as a datastore or as a query. A query counts as a datastore as soon as one of its
 * query fields has a non-null reference, and the field-level checks reuse that container rule.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.gmf.proc.Action;
import com.zenriza.gmf.proc.Link;
import com.zenriza.gmf.proc.LinkType;
import com.zenriza.gmf.proc.MandatoryType;
import com.zenriza.gmf.proc.MetaDataLink;
import com.zenriza.gmf.proc.ProcFactory;
import com.zenriza.gmf.proc.impl.MetaDataLinkImpl;
import com.zenriza.map.Datastore;
import com.zenriza.map.Field;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.ISerde;
import com.zenriza.map.Query;
import com.zenriza.map.QueryField;
import com.zenriza.map.SerdeField;

import javax.xml.namespace.QName;

import org.eclipse.emf.ecore.EObject;

public class Utils {

	private Utils() {}

	/**
	 * Replaces each character outside letters, digits and underscore with one underscore, so
	 * "my-table.v2" becomes "my_table_v2" and the length is unchanged; null text throws.
	 */
	public static String computeWorkName(String text) {
		return text.replaceAll("[^\\w]", "_");
	}
	
	/**
	 * Truncates the name to at most 30 characters.
	 *
	 */
	public static String truncation(String text) {
		final int MAX_NUMBER_CHAR_FOR_NAME = 30;
		String name = text;
		// A 35-character name keeps its first 30 characters, while shorter names are returned as
		// they are.
		if (name.length() > MAX_NUMBER_CHAR_FOR_NAME) {
			name = name.substring(0, MAX_NUMBER_CHAR_FOR_NAME);
		}
		return name;
	}
	
	/**
	 * Creates a metadata link named mdlName, attaches it to the action's list, then points it at
	 * referedEObject; the cast requires the factory to return the MetaDataLinkImpl implementation.
	 */
	public static MetaDataLink addMdREFOnAction(Action acinc, EObject referedEObject, String mdlName) {
		MetaDataLink mdl = ProcFactory.eINSTANCE.createMetaDataLink();
		mdl.setName(new QName(mdlName));
		acinc.getMetaDataLink().add(mdl);
		((MetaDataLinkImpl) mdl).setTarget(referedEObject);

		return mdl;
	}
	
	/**
	 * Adds a mandatory OK/KO link from step to nextStep unless one already exists.
	 *
	 */
	public static void link(Action step, Action nextStep) {
		// A null step or next step ends quietly, so callers can pass an absent step.
		if (step == null || nextStep == null) {
			return;
		}
		for (Link lnk : step.getLink()) {
			// Compares by identity: an existing link to the same action object blocks a second
			// one, whatever that link's type or mandatory flag.
			if (lnk.getTargetId() == nextStep) {
				return;
			}
		}
		Link link = ProcFactory.eINSTANCE.createLink();
		link.setMandatory(MandatoryType.MANDATORY);
		link.setGenerationType(LinkType.OKKO);
		link.setTargetId(nextStep);
		step.getLink().add(link);
	}
	/**
	 * A datastore is always true. A query is true when at least one of its logical fields is a
	 * QueryField with a non-null reference, read through basicGetRef. Any other container is
	 * false.
	 */
	public static boolean isGeneratedAsDatastore(IContainer iContainer) {
		boolean generatedAsDatastore=false;
		if(iContainer instanceof Datastore) {
			generatedAsDatastore=true;
		} else if(iContainer instanceof Query) {
			Query query=(Query)iContainer;
			for (ILogicalField iLogicalField : query.getLogicalField()) {
				if(iLogicalField instanceof QueryField) {
					QueryField queryField=(QueryField)iLogicalField;
					if(queryField.basicGetRef()!=null) {
						generatedAsDatastore=true;
						break;
					}
				}
			}
		}
		return generatedAsDatastore;
	}
	/**
	 * Mirrors the query branch above: it is true only for a query with no referencing QueryField.
	 * Any other container, including a datastore, gives false here.
	 */
	public static boolean isGeneratedAsQuery(IContainer iContainer) {
		boolean generatedAsQuery=false;
		if(iContainer instanceof Query) {
			Query query=(Query)iContainer;
			boolean _generatedAsDatastore=false;
			for (ILogicalField iLogicalField : query.getLogicalField()) {
				if(iLogicalField instanceof QueryField) {
					QueryField queryField=(QueryField)iLogicalField;
					if(queryField.basicGetRef()!=null) {
						_generatedAsDatastore=true;
						break;
					}
				}
			}
			if(!_generatedAsDatastore) {
				generatedAsQuery=true;
			}
			
		}
		return generatedAsQuery;
	}
	public static boolean isGeneratedAsDatastoreField(Object fieldImpl) {
		boolean generatedAsDatastore=false;
		// fieldImpl must be an EObject; anything else throws ClassCastException.
		EObject parent =((EObject)fieldImpl).eContainer();
		// Inside a serde, a SerdeField with its own reference decides at once. Otherwise the field
		// must be an ILogicalField inside an IContainer, and the container rule decides.
		if(parent instanceof ISerde) {
			if(fieldImpl instanceof SerdeField && ((SerdeField)fieldImpl).basicGetRef()!=null) {
				generatedAsDatastore=true;
			} else {
				generatedAsDatastore=isGeneratedAsDatastore((IContainer)((ILogicalField)fieldImpl).eContainer());
			}
		} else if(fieldImpl instanceof QueryField || fieldImpl instanceof Field) {
			if(fieldImpl instanceof QueryField ) {
				generatedAsDatastore=isGeneratedAsDatastore((IContainer)((ILogicalField)fieldImpl).eContainer());
			} else {
				generatedAsDatastore=true;
			}
		}
		return generatedAsDatastore;
	}
	public static boolean isGeneratedAsQueryField(Object fieldImpl) {
		// Non-query fields give false, so this is not the negation of isGeneratedAsDatastoreField.
		if(fieldImpl instanceof QueryField) {
			QueryField qfld=(QueryField)fieldImpl;
			return !isGeneratedAsDatastore((IContainer)qfld.eContainer());
		}
		return false;
	}
}
