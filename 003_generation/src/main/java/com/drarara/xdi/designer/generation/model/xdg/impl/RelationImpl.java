/*
 * Represents a directed link between two Item objects, with the source at feature id 0 and the
 * target at id 1; the reflective methods dispatch by those ids to the plain accessors.
 */
package com.drarara.xdi.designer.generation.model.xdg.impl;

import com.drarara.xdi.designer.generation.model.xdg.Item;
import com.drarara.xdi.designer.generation.model.xdg.Relation;
import com.drarara.xdi.designer.generation.model.xdg.XdgPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public class RelationImpl extends MinimalEObjectImpl.Container
  implements Relation
{
  /**
   * Plain references: the setters assign without eInverseAdd or eInverseRemove, so the linked
   * items keep their own containers and this relation does not own them.
   */
  protected Item source;

  protected Item target;

  protected RelationImpl()
  {
    super();
  }

  @Override
  protected EClass eStaticClass()
  {
    return XdgPackage.Literals.RELATION;
  }

  public Item getSource()
  {
    return source;
  }

  /**
   * Notifies on every call when listeners exist, even if the item is unchanged; null is allowed
   * and counts as unset.
   */
  public void setSource(Item newSource)
  {
    Item oldSource = source;
    source = newSource;
    if (eNotificationRequired())
      eNotify(new ENotificationImpl(this, Notification.SET, 0, oldSource, source));
  }

  public Item getTarget()
  {
    return target;
  }

  public void setTarget(Item newTarget)
  {
    Item oldTarget = target;
    target = newTarget;
    if (eNotificationRequired())
      eNotify(new ENotificationImpl(this, Notification.SET, 1, oldTarget, target));
  }

  @Override
  public Object eGet(int featureID, boolean resolve, boolean coreType)
  {
    switch (featureID)
    {
      case 0:
        return getSource();
      case 1:
        return getTarget();
    }
    return super.eGet(featureID, resolve, coreType);
  }

  @Override
  public void eSet(int featureID, Object newValue)
  {
    switch (featureID)
    {
      case 0:
        setSource((Item)newValue);
        return;
      case 1:
        setTarget((Item)newValue);
        return;
    }
    super.eSet(featureID, newValue);
  }

  @Override
  public void eUnset(int featureID)
  {
    switch (featureID)
    {
      case 0:
        setSource((Item)null);
        return;
      case 1:
        setTarget((Item)null);
        return;
    }
    super.eUnset(featureID);
  }

  /**
   * Set means non-null, and eUnset writes null through the setters, so an unset feature reads back
   * as false here.
   */
  @Override
  public boolean eIsSet(int featureID)
  {
    switch (featureID)
    {
      case 0:
        return source != null;
      case 1:
        return target != null;
    }
    return super.eIsSet(featureID);
  }

} //RelationImpl
