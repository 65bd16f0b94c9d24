/*
 * Holds the five string attributes of a physical store, at feature ids 0 through 4: id,
 * connectionName, modelId, name and productCode. Each attribute has a plain getter and a setter
 * that stores the value and, when listeners exist, sends a SET notification with the old and new
 * values. The reflective eGet, eSet, eUnset and eIsSet dispatch by those same ids to these
 * accessors, and toString prints all five attributes.
 */
package com.drarara.xdi.designer.generation.model.xdg.impl;

import com.drarara.xdi.designer.generation.model.xdg.PhysicalStore;
import com.drarara.xdi.designer.generation.model.xdg.XdgPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public class PhysicalStoreImpl extends MinimalEObjectImpl.Container
  implements PhysicalStore
{
  /**
   * Every default is null, so a new object reports all five attributes unset, and eUnset puts null
   * back.
   */
  protected static final String ID_EDEFAULT = null;

  protected String id = ID_EDEFAULT;

  protected static final String CONNECTION_NAME_EDEFAULT = null;

  protected String connectionName = CONNECTION_NAME_EDEFAULT;

  protected static final String MODEL_ID_EDEFAULT = null;

  protected String modelId = MODEL_ID_EDEFAULT;

  protected static final String NAME_EDEFAULT = null;

  protected String name = NAME_EDEFAULT;

  protected static final String PRODUCT_CODE_EDEFAULT = null;

  protected String productCode = PRODUCT_CODE_EDEFAULT;

  protected PhysicalStoreImpl()
  {
    super();
  }

  @Override
  protected EClass eStaticClass()
  {
    return XdgPackage.Literals.PHYSICAL_STORE;
  }

  public String getId()
  {
    return id;
  }

  /**
   * The setters make no equality check, so each call notifies any listeners, even when the value
   * is unchanged; the other four setters behave the same way.
   */
  public void setId(String newId)
  {
    String oldId = id;
    id = newId;
    if (eNotificationRequired())
      eNotify(new ENotificationImpl(this, Notification.SET, 0, oldId, id));
  }

  public String getConnectionName()
  {
    return connectionName;
  }

  public void setConnectionName(String newConnectionName)
  {
    String oldConnectionName = connectionName;
    connectionName = newConnectionName;
    if (eNotificationRequired())
      eNotify(new ENotificationImpl(this, Notification.SET, 1, oldConnectionName, connectionName));
  }

  public String getModelId()
  {
    return modelId;
  }

  public void setModelId(String newModelId)
  {
    String oldModelId = modelId;
    modelId = newModelId;
    if (eNotificationRequired())
      eNotify(new ENotificationImpl(this, Notification.SET, 2, oldModelId, modelId));
  }

  public String getName()
  {
    return name;
  }

  public void setName(String newName)
  {
    String oldName = name;
    name = newName;
    if (eNotificationRequired())
      eNotify(new ENotificationImpl(this, Notification.SET, 3, oldName, name));
  }

  public String getProductCode()
  {
    return productCode;
  }

  public void setProductCode(String newProductCode)
  {
    String oldProductCode = productCode;
    productCode = newProductCode;
    if (eNotificationRequired())
      eNotify(new ENotificationImpl(this, Notification.SET, 4, oldProductCode, productCode));
  }

  @Override
  public Object eGet(int featureID, boolean resolve, boolean coreType)
  {
    switch (featureID)
    {
      case 0:
        return getId();
      case 1:
        return getConnectionName();
      case 2:
        return getModelId();
      case 3:
        return getName();
      case 4:
        return getProductCode();
    }
    return super.eGet(featureID, resolve, coreType);
  }

  /**
   * A non-String value makes the cast throw before any field changes; null is accepted and returns
   * the attribute to its default.
   */
  @Override
  public void eSet(int featureID, Object newValue)
  {
    switch (featureID)
    {
      case 0:
        setId((String)newValue);
        return;
      case 1:
        setConnectionName((String)newValue);
        return;
      case 2:
        setModelId((String)newValue);
        return;
      case 3:
        setName((String)newValue);
        return;
      case 4:
        setProductCode((String)newValue);
        return;
    }
    super.eSet(featureID, newValue);
  }

  /**
   * Resets go through the setters, so returning to a default also notifies listeners.
   */
  @Override
  public void eUnset(int featureID)
  {
    switch (featureID)
    {
      case 0:
        setId(ID_EDEFAULT);
        return;
      case 1:
        setConnectionName(CONNECTION_NAME_EDEFAULT);
        return;
      case 2:
        setModelId(MODEL_ID_EDEFAULT);
        return;
      case 3:
        setName(NAME_EDEFAULT);
        return;
      case 4:
        setProductCode(PRODUCT_CODE_EDEFAULT);
        return;
    }
    super.eUnset(featureID);
  }

  /**
   * Since every default is null, each test reduces to field != null: an empty string counts as set
   * and null as unset, and the equals branch is never taken.
   */
  @Override
  public boolean eIsSet(int featureID)
  {
    switch (featureID)
    {
      case 0:
        return ID_EDEFAULT == null ? id != null : !ID_EDEFAULT.equals(id);
      case 1:
        return CONNECTION_NAME_EDEFAULT == null ? connectionName != null : !CONNECTION_NAME_EDEFAULT.equals(connectionName);
      case 2:
        return MODEL_ID_EDEFAULT == null ? modelId != null : !MODEL_ID_EDEFAULT.equals(modelId);
      case 3:
        return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
      case 4:
        return PRODUCT_CODE_EDEFAULT == null ? productCode != null : !PRODUCT_CODE_EDEFAULT.equals(productCode);
    }
    return super.eIsSet(featureID);
  }

  /**
   * A proxy prints only the inherited form. Otherwise the attributes follow in declaration order,
   * with null fields shown as the text null, e.g. (id: s1, connectionName: null, modelId: m1,
   * name: Sales, productCode: null).
   */
  @Override
  public String toString()
  {
    if (eIsProxy()) return super.toString();

    StringBuilder result = new StringBuilder(super.toString());
    result.append(" (id: ");
    result.append(id);
    result.append(", connectionName: ");
    result.append(connectionName);
    result.append(", modelId: ");
    result.append(modelId);
    result.append(", name: ");
    result.append(name);
    result.append(", productCode: ");
    result.append(productCode);
    result.append(')');
    return result.toString();
  }

} //PhysicalStoreImpl
