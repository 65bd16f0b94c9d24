/*
 * Implements the root model object as an EMF container with fourteen features: a single Delivery
 * child at feature id 0, a single Session child at 13, and twelve containment lists at ids 1
 * through 12 for resources, source sets, datastores, physical stores, metadata hints and six kinds
 * of Relation. The typed getters and setters are the direct API, and eGet, eSet, eUnset and eIsSet
 * route reflective access by feature id to those same members. The ids in every switch must
 * therefore match the ids given to the lists and notifications. The two single children are
 * swapped through a set/basicSet pair that detaches the old child, attaches the new one and sends
 * one batch of notifications.
 */
package com.drarara.xdi.designer.generation.model.xdg.impl;

import com.drarara.xdi.designer.generation.model.xdg.Datastore;
import com.drarara.xdi.designer.generation.model.xdg.Delivery;
import com.drarara.xdi.designer.generation.model.xdg.MetadataHint;
import com.drarara.xdi.designer.generation.model.xdg.Model;
import com.drarara.xdi.designer.generation.model.xdg.PhysicalStore;
import com.drarara.xdi.designer.generation.model.xdg.Relation;
import com.drarara.xdi.designer.generation.model.xdg.Session;
import com.drarara.xdi.designer.generation.model.xdg.SourceSet;
import com.drarara.xdi.designer.generation.model.xdg.XdgPackage;
import com.drarara.xdi.designer.generation.model.xdg.XdiResource;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

public class ModelImpl extends MinimalEObjectImpl.Container
  implements Model
{
  /**
   * Contained child at feature id 0; it stays null until set, and eIsSet treats null as unset.
   */
  protected Delivery delivery;

  /**
   * Each list field starts null and is created by its getter on first use, so read it through the
   * getter; outside the getters, only eIsSet reads these fields directly, which lets it answer
   * without allocating an empty list.
   */
  protected EList<XdiResource> mappingResource;

  protected EList<XdiResource> metaDataResource;

  protected EList<SourceSet> sourceSet;

  protected EList<Datastore> dataStore;

  protected EList<PhysicalStore> store;

  protected EList<MetadataHint> metaDataHint;

  /**
   * The six Relation lists each hold their Relation objects as contained children under their own
   * id, 7 to 12, so a given Relation sits in at most one of them at a time.
   */
  protected EList<Relation> sourceSetToTargetDatastore;

  protected EList<Relation> sourceSetDatastoreFieldMapping;

  protected EList<Relation> fieldLineage;

  protected EList<Relation> dataStorePhysicalStorage;

  protected EList<Relation> resourceOwner;

  protected EList<Relation> modelObjectMetadataHint;

  /**
   * Contained child at feature id 13, the highest id handled here; any other id falls through to
   * the superclass in every reflective switch.
   */
  protected Session session;

  protected ModelImpl()
  {
    super();
  }

  @Override
  protected EClass eStaticClass()
  {
    return XdgPackage.Literals.MODEL;
  }

  public Delivery getDelivery()
  {
    return delivery;
  }

  /**
   * Assigns the field without touching the child's container link and, if anyone listens, adds a
   * SET notification (feature 0, old to new) to msgs, making it the chain when msgs is null.
   * setDelivery calls it after the inverse calls, and eInverseRemove calls it when the child is
   * leaving.
   */
  public NotificationChain basicSetDelivery(Delivery newDelivery, NotificationChain msgs)
  {
    Delivery oldDelivery = delivery;
    delivery = newDelivery;
    if (eNotificationRequired())
    {
      ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 0, oldDelivery, newDelivery);
      if (msgs == null) msgs = notification; else msgs.add(notification);
    }
    return msgs;
  }

  /**
   * Example: with delivery d1, setDelivery(d2) asks d1 to drop its link to this container, asks d2
   * to take this model as its container, stores d2 with a SET notification, and then dispatches
   * the queued notifications together.
   */
  public void setDelivery(Delivery newDelivery)
  {
    // Setting the same instance skips the container calls but still sends a SET notification whose
    // old and new values are equal.
    if (newDelivery != delivery)
    {
      NotificationChain msgs = null;
      // containment without opposite: feature id is EOPPOSITE_FEATURE_BASE - 0
      if (delivery != null)
        msgs = ((InternalEObject)delivery).eInverseRemove(this, -1, null, msgs);
      if (newDelivery != null)
        msgs = ((InternalEObject)newDelivery).eInverseAdd(this, -1, null, msgs);
      msgs = basicSetDelivery(newDelivery, msgs);
      // Notifications are delivered only here, after both inverse calls and the field update, so
      // no listener runs partway through the swap.
      if (msgs != null) msgs.dispatch();
    }
    else if (eNotificationRequired())
      eNotify(new ENotificationImpl(this, Notification.SET, 0, newDelivery, newDelivery));
  }

  public Session getSession()
  {
    return session;
  }

  public NotificationChain basicSetSession(Session newSession, NotificationChain msgs)
  {
    Session oldSession = session;
    session = newSession;
    if (eNotificationRequired())
    {
      ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 13, oldSession, newSession);
      if (msgs == null) msgs = notification; else msgs.add(notification);
    }
    return msgs;
  }

  /**
   * Mirrors setDelivery for the session child; -14 encodes feature 13 in the same way that -1
   * encodes feature 0.
   */
  public void setSession(Session newSession)
  {
    if (newSession != session)
    {
      NotificationChain msgs = null;
      // containment without opposite: feature id is EOPPOSITE_FEATURE_BASE - 13
      if (session != null)
        msgs = ((InternalEObject)session).eInverseRemove(this, -14, null, msgs);
      if (newSession != null)
        msgs = ((InternalEObject)newSession).eInverseAdd(this, -14, null, msgs);
      msgs = basicSetSession(newSession, msgs);
      if (msgs != null) msgs.dispatch();
    }
    else if (eNotificationRequired())
      eNotify(new ENotificationImpl(this, Notification.SET, 13, newSession, newSession));
  }

  /**
   * Each list getter builds, on first use, an EObjectContainmentEList bound to this model and a
   * feature id. That id is carried by the list's notifications, and the feature a contained child
   * reports back through eInverseRemove comes from it.
   */
  public EList<XdiResource> getMappingResource()
  {
    if (mappingResource == null)
    {
      // Being a containment list, adding an object that already belongs to another container moves
      // it into this model.
      mappingResource = new EObjectContainmentEList<XdiResource>(XdiResource.class, this, 1);
    }
    return mappingResource;
  }

  public EList<XdiResource> getMetaDataResource()
  {
    if (metaDataResource == null)
    {
      metaDataResource = new EObjectContainmentEList<XdiResource>(XdiResource.class, this, 2);
    }
    return metaDataResource;
  }

  public EList<SourceSet> getSourceSet()
  {
    if (sourceSet == null)
    {
      sourceSet = new EObjectContainmentEList<SourceSet>(SourceSet.class, this, 3);
    }
    return sourceSet;
  }

  public EList<Datastore> getDataStore()
  {
    if (dataStore == null)
    {
      dataStore = new EObjectContainmentEList<Datastore>(Datastore.class, this, 4);
    }
    return dataStore;
  }

  public EList<PhysicalStore> getStore()
  {
    if (store == null)
    {
      store = new EObjectContainmentEList<PhysicalStore>(PhysicalStore.class, this, 5);
    }
    return store;
  }

  public EList<MetadataHint> getMetaDataHint()
  {
    if (metaDataHint == null)
    {
      metaDataHint = new EObjectContainmentEList<MetadataHint>(MetadataHint.class, this, 6);
    }
    return metaDataHint;
  }

  public EList<Relation> getSourceSetToTargetDatastore()
  {
    if (sourceSetToTargetDatastore == null)
    {
      sourceSetToTargetDatastore = new EObjectContainmentEList<Relation>(Relation.class, this, 7);
    }
    return sourceSetToTargetDatastore;
  }

  public EList<Relation> getSourceSetDatastoreFieldMapping()
  {
    if (sourceSetDatastoreFieldMapping == null)
    {
      sourceSetDatastoreFieldMapping = new EObjectContainmentEList<Relation>(Relation.class, this, 8);
    }
    return sourceSetDatastoreFieldMapping;
  }

  public EList<Relation> getFieldLineage()
  {
    if (fieldLineage == null)
    {
      fieldLineage = new EObjectContainmentEList<Relation>(Relation.class, this, 9);
    }
    return fieldLineage;
  }

  public EList<Relation> getDataStorePhysicalStorage()
  {
    if (dataStorePhysicalStorage == null)
    {
      dataStorePhysicalStorage = new EObjectContainmentEList<Relation>(Relation.class, this, 10);
    }
    return dataStorePhysicalStorage;
  }

  public EList<Relation> getResourceOwner()
  {
    if (resourceOwner == null)
    {
      resourceOwner = new EObjectContainmentEList<Relation>(Relation.class, this, 11);
    }
    return resourceOwner;
  }

  public EList<Relation> getModelObjectMetadataHint()
  {
    if (modelObjectMetadataHint == null)
    {
      modelObjectMetadataHint = new EObjectContainmentEList<Relation>(Relation.class, this, 12);
    }
    return modelObjectMetadataHint;
  }

  /**
   * Runs when a contained child leaves by another route, such as being added elsewhere, and clears
   * only this side. basicSet with null and basicRemove do not call back into the child, which is
   * already doing its own inverse step. Returns the chain with any new notifications added.
   */
  @Override
  public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs)
  {
    switch (featureID)
    {
      case 0:
        return basicSetDelivery(null, msgs);
      case 1:
        return ((InternalEList<?>)getMappingResource()).basicRemove(otherEnd, msgs);
      case 2:
        return ((InternalEList<?>)getMetaDataResource()).basicRemove(otherEnd, msgs);
      case 3:
        return ((InternalEList<?>)getSourceSet()).basicRemove(otherEnd, msgs);
      case 4:
        return ((InternalEList<?>)getDataStore()).basicRemove(otherEnd, msgs);
      case 5:
        return ((InternalEList<?>)getStore()).basicRemove(otherEnd, msgs);
      case 6:
        return ((InternalEList<?>)getMetaDataHint()).basicRemove(otherEnd, msgs);
      case 7:
        return ((InternalEList<?>)getSourceSetToTargetDatastore()).basicRemove(otherEnd, msgs);
      case 8:
        return ((InternalEList<?>)getSourceSetDatastoreFieldMapping()).basicRemove(otherEnd, msgs);
      case 9:
        return ((InternalEList<?>)getFieldLineage()).basicRemove(otherEnd, msgs);
      case 10:
        return ((InternalEList<?>)getDataStorePhysicalStorage()).basicRemove(otherEnd, msgs);
      case 11:
        return ((InternalEList<?>)getResourceOwner()).basicRemove(otherEnd, msgs);
      case 12:
        return ((InternalEList<?>)getModelObjectMetadataHint()).basicRemove(otherEnd, msgs);
      case 13:
        return basicSetSession(null, msgs);
    }
    return super.eInverseRemove(otherEnd, featureID, msgs);
  }

  /**
   * Returns live objects: for ids 1 to 12 this is the list itself, created if still null, so edits
   * to it change the model; resolve and coreType are only passed on for other ids.
   */
  @Override
  public Object eGet(int featureID, boolean resolve, boolean coreType)
  {
    switch (featureID)
    {
      case 0:
        return getDelivery();
      case 1:
        return getMappingResource();
      case 2:
        return getMetaDataResource();
      case 3:
        return getSourceSet();
      case 4:
        return getDataStore();
      case 5:
        return getStore();
      case 6:
        return getMetaDataHint();
      case 7:
        return getSourceSetToTargetDatastore();
      case 8:
        return getSourceSetDatastoreFieldMapping();
      case 9:
        return getFieldLineage();
      case 10:
        return getDataStorePhysicalStorage();
      case 11:
        return getResourceOwner();
      case 12:
        return getModelObjectMetadataHint();
      case 13:
        return getSession();
    }
    return super.eGet(featureID, resolve, coreType);
  }

  /**
   * For list ids, clear detaches every current child, and then addAll attaches each element of
   * newValue. newValue must be a non-null Collection, or the cast or addAll throws after the list
   * has already been emptied. The unchecked cast is what the annotation suppresses.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void eSet(int featureID, Object newValue)
  {
    switch (featureID)
    {
      case 0:
        setDelivery((Delivery)newValue);
        return;
      case 1:
        getMappingResource().clear();
        getMappingResource().addAll((Collection<? extends XdiResource>)newValue);
        return;
      case 2:
        getMetaDataResource().clear();
        getMetaDataResource().addAll((Collection<? extends XdiResource>)newValue);
        return;
      case 3:
        getSourceSet().clear();
        getSourceSet().addAll((Collection<? extends SourceSet>)newValue);
        return;
      case 4:
        getDataStore().clear();
        getDataStore().addAll((Collection<? extends Datastore>)newValue);
        return;
      case 5:
        getStore().clear();
        getStore().addAll((Collection<? extends PhysicalStore>)newValue);
        return;
      case 6:
        getMetaDataHint().clear();
        getMetaDataHint().addAll((Collection<? extends MetadataHint>)newValue);
        return;
      case 7:
        getSourceSetToTargetDatastore().clear();
        getSourceSetToTargetDatastore().addAll((Collection<? extends Relation>)newValue);
        return;
      case 8:
        getSourceSetDatastoreFieldMapping().clear();
        getSourceSetDatastoreFieldMapping().addAll((Collection<? extends Relation>)newValue);
        return;
      case 9:
        getFieldLineage().clear();
        getFieldLineage().addAll((Collection<? extends Relation>)newValue);
        return;
      case 10:
        getDataStorePhysicalStorage().clear();
        getDataStorePhysicalStorage().addAll((Collection<? extends Relation>)newValue);
        return;
      case 11:
        getResourceOwner().clear();
        getResourceOwner().addAll((Collection<? extends Relation>)newValue);
        return;
      case 12:
        getModelObjectMetadataHint().clear();
        getModelObjectMetadataHint().addAll((Collection<? extends Relation>)newValue);
        return;
      case 13:
        setSession((Session)newValue);
        return;
    }
    super.eSet(featureID, newValue);
  }

  /**
   * Single children become null through the setters, so they are detached with notification; lists
   * are cleared rather than nulled, so eIsSet still reports them unset.
   */
  @Override
  public void eUnset(int featureID)
  {
    switch (featureID)
    {
      case 0:
        setDelivery((Delivery)null);
        return;
      case 1:
        getMappingResource().clear();
        return;
      case 2:
        getMetaDataResource().clear();
        return;
      case 3:
        getSourceSet().clear();
        return;
      case 4:
        getDataStore().clear();
        return;
      case 5:
        getStore().clear();
        return;
      case 6:
        getMetaDataHint().clear();
        return;
      case 7:
        getSourceSetToTargetDatastore().clear();
        return;
      case 8:
        getSourceSetDatastoreFieldMapping().clear();
        return;
      case 9:
        getFieldLineage().clear();
        return;
      case 10:
        getDataStorePhysicalStorage().clear();
        return;
      case 11:
        getResourceOwner().clear();
        return;
      case 12:
        getModelObjectMetadataHint().clear();
        return;
      case 13:
        setSession((Session)null);
        return;
    }
    super.eUnset(featureID);
  }

  /**
   * A list counts as set only when it exists and has an element, so a never-created list and an
   * emptied one both give false. Example: after getSourceSet().add(s) and then remove(s), id 3
   * reports false.
   */
  @Override
  public boolean eIsSet(int featureID)
  {
    switch (featureID)
    {
      case 0:
        return delivery != null;
      case 1:
        return mappingResource != null && !mappingResource.isEmpty();
      case 2:
        return metaDataResource != null && !metaDataResource.isEmpty();
      case 3:
        return sourceSet != null && !sourceSet.isEmpty();
      case 4:
        return dataStore != null && !dataStore.isEmpty();
      case 5:
        return store != null && !store.isEmpty();
      case 6:
        return metaDataHint != null && !metaDataHint.isEmpty();
      case 7:
        return sourceSetToTargetDatastore != null && !sourceSetToTargetDatastore.isEmpty();
      case 8:
        return sourceSetDatastoreFieldMapping != null && !sourceSetDatastoreFieldMapping.isEmpty();
      case 9:
        return fieldLineage != null && !fieldLineage.isEmpty();
      case 10:
        return dataStorePhysicalStorage != null && !dataStorePhysicalStorage.isEmpty();
      case 11:
        return resourceOwner != null && !resourceOwner.isEmpty();
      case 12:
        return modelObjectMetadataHint != null && !modelObjectMetadataHint.isEmpty();
      case 13:
        return session != null;
    }
    return super.eIsSet(featureID);
  }

} //ModelImpl
