/*
 * Declares the operations of a runtime's client API. Only four methods are abstract, the two
 * purgeLogs overloads, isRunningSession and executeDelivery, so every implementation must provide
 * them; each other method has a default that throws UnsupportedOperationException until
 * overridden. The PrivilegeAnnotation on a method names the role a caller needs, and the roles
 * used are Admin, ExecuteAPI and Monitor. Most operations take and return maps of named values
 * rather than typed objects.
 */
package com.zenriza.engine.core;

import com.zenriza.engine.core.security.PrivilegeAnnotation;
import com.zenriza.engine.core.security.Role;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Client API of a runtime, served remotely on /client/* (a method with a
 * {@link PrivilegeAnnotation} needs that role or an admin). A client that
 * serves only a part of it leaves the other methods unsupported.
 */
public interface IEngineClient {

	/**
	 * Two purgeLogs overloads, one by cut-off date and one by a parameter map; both are abstract
	 * and both need Admin.
	 */
	@PrivilegeAnnotation(role = Role.Admin)
	int purgeLogs(Date pUntilDate) throws Exception;

	@PrivilegeAnnotation(role = Role.Admin)
	int purgeLogs(Map<String, Object> parameters) throws Exception;

	/**
	 * Carries no PrivilegeAnnotation, so no role is named for it; it has no default and must be
	 * implemented.
	 */
	boolean isRunningSession(String pSessionId) throws Exception;

	/**
	 * ExecuteAPI is the role shared by this method and waitSession below.
	 */
	@PrivilegeAnnotation(role = Role.ExecuteAPI)
	String executeDelivery(String deliveryName, Map<String, Object> parameters) throws Exception;

	/**
	 * getVersion, getSessionInfo and invokeCommand carry no PrivilegeAnnotation; an implementation
	 * that does not override them throws UnsupportedOperationException.
	 */
	default Map<String, Object> getVersion() throws Exception {
		throw new UnsupportedOperationException();
	}

	default Map<String, Object> getSessionInfo(String pSessionId) throws Exception {
		throw new UnsupportedOperationException();
	}

	default Map<String, Object> invokeCommand(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Needs ExecuteAPI, like executeDelivery, rather than Monitor.
	 */
	@PrivilegeAnnotation(role = Role.ExecuteAPI)
	default Map<String, Object> waitSession(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * From here through getServicesInformations each method needs Monitor; they return maps, lists
	 * or, for existDelivery, a boolean.
	 */
	@PrivilegeAnnotation(role = Role.Monitor)
	default Map<String, Map<String, Object>> getLstSession(Map<String, Object> criteria) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Monitor)
	default Map<String, Map<String, Object>> getLstSessionErrors(String pSessionId) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Monitor)
	default Map<String, Map<String, Object>> getLstRootSessionVariables(String pSessionId) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Takes the session, the action within it and the variable name, all three as strings.
	 */
	@PrivilegeAnnotation(role = Role.Monitor)
	default Map<String, Object> getActionVariable(String pSessionId, String pActionId, String pVariableName) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Monitor)
	default Map<String, Object> getActionExtInfo(String pSessionId, String pActionId) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Monitor)
	default boolean existDelivery(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Monitor)
	default List<String> getLstDeliveries(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Monitor)
	default Map<String, Map<String, Object>> getDeliveries(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Monitor)
	default Map<String, Map<String, Object>> getRepositories(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Monitor)
	default List<String> getLstTriggers() throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Monitor)
	default List<Map<String, Object>> getLstSchedules(String jobName) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Monitor)
	default Map<String, Object> getTriggerDetail(String triggerName) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Monitor)
	default Map<String, Object> getRemoteSessions(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Monitor)
	default List<String[]> getServicesInformations(String serviceName) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * From here to the end of the interface each method needs Admin.
	 */
	@PrivilegeAnnotation(role = Role.Admin)
	default String encryptPassword(String pPasswordToEncrypt, String pKey) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Admin)
	default void stopEngine(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * waitMode is passed through to the implementation; the default ignores it and throws.
	 */
	@PrivilegeAnnotation(role = Role.Admin)
	default int stopSession(String sessionId, boolean waitMode) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Admin)
	default int deleteSession(String pSessionId) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Two restartSession overloads, by session id or by parameter map; overriding one leaves the
	 * other throwing UnsupportedOperationException.
	 */
	@PrivilegeAnnotation(role = Role.Admin)
	default int restartSession(String pSessionId) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Admin)
	default int restartSession(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Admin)
	default int markInactiveSessionsAsDead() throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * The delivery is passed as a plain Object beside its parameters, so its expected type is up
	 * to the implementation.
	 */
	@PrivilegeAnnotation(role = Role.Admin)
	default void putDelivery(Object delivery, Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Admin)
	default void removeDelivery(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Admin)
	default Map<String, Object> scheduleDeliv(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Takes the job name, a list of schedule maps and a map of rules, and returns an int.
	 */
	@PrivilegeAnnotation(role = Role.Admin)
	default int schedulePurgeLog(String pJobName, List<Map<String, Object>> pScheduleList, Map<String, Object> rules) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Admin)
	default int removeJobTrigger(String triggerName) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * pauseTrigger and resumeTrigger both take a parameter map and each need its own override.
	 */
	@PrivilegeAnnotation(role = Role.Admin)
	default void pauseTrigger(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Admin)
	default void resumeTrigger(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Admin)
	default void soapServerAction(Map<String, Object> parameters) throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Admin)
	default void reloadModules() throws Exception {
		throw new UnsupportedOperationException();
	}

	@PrivilegeAnnotation(role = Role.Admin)
	default void manageService(String operation, String serviceName) throws Exception {
		throw new UnsupportedOperationException();
	}
}
