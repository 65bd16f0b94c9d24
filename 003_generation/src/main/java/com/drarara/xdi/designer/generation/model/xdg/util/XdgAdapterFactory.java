package com.drarara.xdi.designer.generation.model.xdg.util;

import com.drarara.xdi.designer.generation.model.xdg.Datastore;
import com.drarara.xdi.designer.generation.model.xdg.Delivery;
import com.drarara.xdi.designer.generation.model.xdg.DocumentRoot;
import com.drarara.xdi.designer.generation.model.xdg.Field;
import com.drarara.xdi.designer.generation.model.xdg.Item;
import com.drarara.xdi.designer.generation.model.xdg.MetadataHint;
import com.drarara.xdi.designer.generation.model.xdg.Model;
import com.drarara.xdi.designer.generation.model.xdg.PhysicalStore;
import com.drarara.xdi.designer.generation.model.xdg.Relation;
import com.drarara.xdi.designer.generation.model.xdg.Session;
import com.drarara.xdi.designer.generation.model.xdg.SourceSet;
import com.drarara.xdi.designer.generation.model.xdg.SourceSetField;
import com.drarara.xdi.designer.generation.model.xdg.Statistic;
import com.drarara.xdi.designer.generation.model.xdg.XdgPackage;
import com.drarara.xdi.designer.generation.model.xdg.XdiResource;

import java.util.Map;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * The <b>Adapter Factory</b> for the model.
 * It provides an adapter <code>createXXX</code> method for each class of the model.
 * <!-- end-user-doc -->
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage
 * @generated
 */
public class XdgAdapterFactory extends AdapterFactoryImpl {
	/**
	 * The cached model package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected static XdgPackage modelPackage;

	/**
	 * Creates an instance of the adapter factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public XdgAdapterFactory() {
		if (modelPackage == null) {
			modelPackage = XdgPackage.eINSTANCE;
		}
	}

	/**
	 * Returns whether this factory is applicable for the type of the object.
	 * <!-- begin-user-doc -->
	 * This implementation returns <code>true</code> if the object is either the model's package or is an instance object of the model.
	 * <!-- end-user-doc -->
	 * @return whether this factory is applicable for the type of the object.
	 * @generated
	 */
	@Override
	public boolean isFactoryForType(Object object) {
		if (object == modelPackage) {
			return true;
		}
		if (object instanceof EObject) {
			if (((EObject)object).eClass().getEPackage() == modelPackage) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}

	/**
	 * The switch that delegates to the <code>createXXX</code> methods.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected XdgSwitch<Adapter> modelSwitch =
		new XdgSwitch<Adapter>() {
			@Override
			public Adapter caseDatastore(Datastore object) {
				return createDatastoreAdapter();
			}
			@Override
			public Adapter caseDelivery(Delivery object) {
				return createDeliveryAdapter();
			}
			@Override
			public Adapter caseDocumentRoot(DocumentRoot object) {
				return createDocumentRootAdapter();
			}
			@Override
			public Adapter caseField(Field object) {
				return createFieldAdapter();
			}
			@Override
			public Adapter caseItem(Item object) {
				return createItemAdapter();
			}
			@Override
			public Adapter caseMetadataHint(MetadataHint object) {
				return createMetadataHintAdapter();
			}
			@Override
			public Adapter caseModel(Model object) {
				return createModelAdapter();
			}
			@Override
			public Adapter casePhysicalStore(PhysicalStore object) {
				return createPhysicalStoreAdapter();
			}
			@Override
			public Adapter caseRelation(Relation object) {
				return createRelationAdapter();
			}
			@Override
			public Adapter caseSession(Session object) {
				return createSessionAdapter();
			}
			@Override
			public Adapter caseSourceSet(SourceSet object) {
				return createSourceSetAdapter();
			}
			@Override
			public Adapter caseSourceSetField(SourceSetField object) {
				return createSourceSetFieldAdapter();
			}
			@Override
			public Adapter caseStatistic(Statistic object) {
				return createStatisticAdapter();
			}
			@Override
			public Adapter caseStringToStringMapEntry(Map.Entry<String, String> object) {
				return createStringToStringMapEntryAdapter();
			}
			@Override
			public Adapter caseXdiResource(XdiResource object) {
				return createXdiResourceAdapter();
			}
			@Override
			public Adapter defaultCase(EObject object) {
				return createEObjectAdapter();
			}
		};

	/**
	 * Creates an adapter for the <code>target</code>.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param target the object to adapt.
	 * @return the adapter for the <code>target</code>.
	 * @generated
	 */
	@Override
	public Adapter createAdapter(Notifier target) {
		return modelSwitch.doSwitch((EObject)target);
	}


	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.Datastore <em>Datastore</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.Datastore
	 * @generated
	 */
	public Adapter createDatastoreAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.Delivery <em>Delivery</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.Delivery
	 * @generated
	 */
	public Adapter createDeliveryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.DocumentRoot <em>Document Root</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.DocumentRoot
	 * @generated
	 */
	public Adapter createDocumentRootAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.Field <em>Field</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.Field
	 * @generated
	 */
	public Adapter createFieldAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.Item <em>Item</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.Item
	 * @generated
	 */
	public Adapter createItemAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.MetadataHint <em>Metadata Hint</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.MetadataHint
	 * @generated
	 */
	public Adapter createMetadataHintAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.Model <em>Model</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.Model
	 * @generated
	 */
	public Adapter createModelAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.PhysicalStore <em>Physical Store</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.PhysicalStore
	 * @generated
	 */
	public Adapter createPhysicalStoreAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.Relation <em>Relation</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.Relation
	 * @generated
	 */
	public Adapter createRelationAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.Session <em>Session</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.Session
	 * @generated
	 */
	public Adapter createSessionAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.SourceSet <em>Source Set</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.SourceSet
	 * @generated
	 */
	public Adapter createSourceSetAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.SourceSetField <em>Source Set Field</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.SourceSetField
	 * @generated
	 */
	public Adapter createSourceSetFieldAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.Statistic <em>Statistic</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.Statistic
	 * @generated
	 */
	public Adapter createStatisticAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link java.util.Map$Entry <em>String To String Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see java.util.Map.Entry
	 * @generated
	 */
	public Adapter createStringToStringMapEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.drarara.xdi.designer.generation.model.xdg.XdiResource <em>Xdi Resource</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.drarara.xdi.designer.generation.model.xdg.XdiResource
	 * @generated
	 */
	public Adapter createXdiResourceAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for the default case.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @generated
	 */
	public Adapter createEObjectAdapter() {
		return null;
	}

}
