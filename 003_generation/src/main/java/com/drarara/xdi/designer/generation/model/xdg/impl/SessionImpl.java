package com.drarara.xdi.designer.generation.model.xdg.impl;

import com.drarara.xdi.designer.generation.model.xdg.Session;
import com.drarara.xdi.designer.generation.model.xdg.Statistic;
import com.drarara.xdi.designer.generation.model.xdg.XdgPackage;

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

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Session</b></em>'. <!--
 * end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.drarara.xdi.designer.generation.model.xdg.impl.SessionImpl#getBeginDate <em>Begin Date</em>}</li>
 * <li>{@link com.drarara.xdi.designer.generation.model.xdg.impl.SessionImpl#getEndDate <em>End Date</em>}</li>
 * <li>{@link com.drarara.xdi.designer.generation.model.xdg.impl.SessionImpl#getLaunchMode <em>Launch Mode</em>}</li>
 * <li>{@link com.drarara.xdi.designer.generation.model.xdg.impl.SessionImpl#getSessionId <em>Session Id</em>}</li>
 * <li>{@link com.drarara.xdi.designer.generation.model.xdg.impl.SessionImpl#getStatus <em>Status</em>}</li>
 * <li>{@link com.drarara.xdi.designer.generation.model.xdg.impl.SessionImpl#getUser <em>User</em>}</li>
 * <li>{@link com.drarara.xdi.designer.generation.model.xdg.impl.SessionImpl#getStatistic <em>Statistic</em>}</li>
 * </ul>
 *
 * @generated
 */
public class SessionImpl extends MinimalEObjectImpl.Container implements Session {
	/**
	 * The cached value of the '{@link #getStatistic() <em>Statistic</em>}' containment reference list.
	 * <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see #getStatistic()
	 * @generated
	 * @ordered
	 */
	protected EList<Statistic> statistic;

	/**
	 * The default value of the '{@link #getBeginDate() <em>Begin Date</em>}' attribute.
	 * <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see #getBeginDate()
	 * @generated
	 * @ordered
	 */
	protected static final String BEGIN_DATE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getBeginDate() <em>Begin Date</em>}' attribute.
	 * <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see #getBeginDate()
	 * @generated
	 * @ordered
	 */
	protected String beginDate = BEGIN_DATE_EDEFAULT;

	/**
	 * The default value of the '{@link #getEndDate() <em>End Date</em>}' attribute.
	 * <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see #getEndDate()
	 * @generated
	 * @ordered
	 */
	protected static final String END_DATE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getEndDate() <em>End Date</em>}' attribute.
	 * <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see #getEndDate()
	 * @generated
	 * @ordered
	 */
	protected String endDate = END_DATE_EDEFAULT;

	/**
	 * The default value of the '{@link #getLaunchMode() <em>Launch Mode</em>}' attribute.
	 * <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see #getLaunchMode()
	 * @generated
	 * @ordered
	 */
	protected static final String LAUNCH_MODE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getLaunchMode() <em>Launch Mode</em>}' attribute.
	 * <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see #getLaunchMode()
	 * @generated
	 * @ordered
	 */
	protected String launchMode = LAUNCH_MODE_EDEFAULT;

	/**
	 * The default value of the '{@link #getSessionId() <em>Session Id</em>}' attribute.
	 * <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see #getSessionId()
	 * @generated
	 * @ordered
	 */
	protected static final String SESSION_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getSessionId() <em>Session Id</em>}' attribute.
	 * <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see #getSessionId()
	 * @generated
	 * @ordered
	 */
	protected String sessionId = SESSION_ID_EDEFAULT;

	/**
	 * The default value of the '{@link #getStatus() <em>Status</em>}' attribute.
	 * <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see #getStatus()
	 * @generated
	 * @ordered
	 */
	protected static final String STATUS_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getStatus() <em>Status</em>}' attribute.
	 * <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see #getStatus()
	 * @generated
	 * @ordered
	 */
	protected String status = STATUS_EDEFAULT;

	/**
	 * The default value of the '{@link #getUser() <em>User</em>}' attribute.
	 * <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see #getUser()
	 * @generated
	 * @ordered
	 */
	protected static final String USER_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getUser() <em>User</em>}' attribute.
	 * <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see #getUser()
	 * @generated
	 * @ordered
	 */
	protected String user = USER_EDEFAULT;

	protected SessionImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return XdgPackage.Literals.SESSION;
	}

	public EList<Statistic> getStatistic() {
		if (statistic == null) {
			statistic = new EObjectContainmentEList<Statistic>(Statistic.class, this, 0);
		}
		return statistic;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String newBeginDate) {
		String oldBeginDate = beginDate;
		beginDate = newBeginDate;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldBeginDate,
					beginDate));
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String newEndDate) {
		String oldEndDate = endDate;
		endDate = newEndDate;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, oldEndDate, endDate));
	}

	public String getLaunchMode() {
		return launchMode;
	}

	public void setLaunchMode(String newLaunchMode) {
		String oldLaunchMode = launchMode;
		launchMode = newLaunchMode;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3, oldLaunchMode,
					launchMode));
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String newSessionId) {
		String oldSessionId = sessionId;
		sessionId = newSessionId;
		if (eNotificationRequired())
			eNotify(
					new ENotificationImpl(this, Notification.SET, 4, oldSessionId, sessionId));
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String newStatus) {
		String oldStatus = status;
		status = newStatus;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5, oldStatus, status));
	}

	public String getUser() {
		return user;
	}

	public void setUser(String newUser) {
		String oldUser = user;
		user = newUser;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6, oldUser, user));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 0:
			return ((InternalEList<?>) getStatistic()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	// Feature IDs: 0 statistic, 1 beginDate, 2 endDate, 3 launchMode, 4 sessionId, 5 status, 6 user
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 0:
			return getStatistic();
		case 1:
			return getBeginDate();
		case 2:
			return getEndDate();
		case 3:
			return getLaunchMode();
		case 4:
			return getSessionId();
		case 5:
			return getStatus();
		case 6:
			return getUser();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 0:
			getStatistic().clear();
			getStatistic().addAll((Collection<? extends Statistic>) newValue);
			return;
		case 1:
			setBeginDate((String) newValue);
			return;
		case 2:
			setEndDate((String) newValue);
			return;
		case 3:
			setLaunchMode((String) newValue);
			return;
		case 4:
			setSessionId((String) newValue);
			return;
		case 5:
			setStatus((String) newValue);
			return;
		case 6:
			setUser((String) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 0:
			getStatistic().clear();
			return;
		case 1:
			setBeginDate(BEGIN_DATE_EDEFAULT);
			return;
		case 2:
			setEndDate(END_DATE_EDEFAULT);
			return;
		case 3:
			setLaunchMode(LAUNCH_MODE_EDEFAULT);
			return;
		case 4:
			setSessionId(SESSION_ID_EDEFAULT);
			return;
		case 5:
			setStatus(STATUS_EDEFAULT);
			return;
		case 6:
			setUser(USER_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 0:
			return statistic != null && !statistic.isEmpty();
		case 1:
			return BEGIN_DATE_EDEFAULT == null ? beginDate != null : !BEGIN_DATE_EDEFAULT.equals(beginDate);
		case 2:
			return END_DATE_EDEFAULT == null ? endDate != null : !END_DATE_EDEFAULT.equals(endDate);
		case 3:
			return LAUNCH_MODE_EDEFAULT == null ? launchMode != null : !LAUNCH_MODE_EDEFAULT.equals(launchMode);
		case 4:
			return SESSION_ID_EDEFAULT == null ? sessionId != null : !SESSION_ID_EDEFAULT.equals(sessionId);
		case 5:
			return STATUS_EDEFAULT == null ? status != null : !STATUS_EDEFAULT.equals(status);
		case 6:
			return USER_EDEFAULT == null ? user != null : !USER_EDEFAULT.equals(user);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (beginDate: ");
		result.append(beginDate);
		result.append(", endDate: ");
		result.append(endDate);
		result.append(", launchMode: ");
		result.append(launchMode);
		result.append(", sessionId: ");
		result.append(sessionId);
		result.append(", status: ");
		result.append(status);
		result.append(", user: ");
		result.append(user);
		result.append(')');
		return result.toString();
	}

} // SessionImpl
