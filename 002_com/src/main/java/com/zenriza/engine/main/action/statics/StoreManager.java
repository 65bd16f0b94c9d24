/*
 * Builds a SessionStatic from a parsed delivery XML document. deserializeXML reads settings from
 * the root element's attributes, falling back to meta-inf values and then to defaults. It sorts
 * the root's children into connection, process, step, altId and parameter lists, then builds
 * connections, then steps, then processes. Processes find their steps by actionName through the
 * session, so steps must be registered first. Last, it attaches user loggers from the global event
 * managers to each action. Optional attributes that are missing fall back to defaults, while
 * missing required ones throw out of the method.
 */
package com.zenriza.engine.main.action.statics;

import com.zenriza.engine.Global;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.listener.impl.ActionEventProvider;
import com.zenriza.engine.main.listener.impl.Event;
import com.zenriza.engine.main.listener.impl.EventManager;
import com.zenriza.engine.main.listener.impl.EventTrigger;
import com.zenriza.engine.main.listener.impl.SynchEvent;
import com.zenriza.engine.main.listener.impl.UserLog;
import com.zenriza.engine.manager.Action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StoreManager {
	private static final Logger LOGGER = LogManager.getLogger(StoreManager.class);

	private StoreManager() {
		// private constructor
	}

	/**
	 * The document needs a first child carrying an "id" attribute; without it the method fails at
	 * once with an exception. For the four numeric settings a root attribute wins over the
	 * meta-inf value of the same name.
	 */
	public static SessionStatic deserializeXML(final Document domdoc) throws Exception {

		final Document doc = domdoc;
		final SessionStatic session = new SessionStatic();
		// The delivery name comes from DOM user data set by the caller, not from the XML, and is
		// null if the caller never set it.
		session.setDeliveryName((String) doc.getUserData("deliveryName"));
		doc.getDocumentElement().normalize();
		final Node root = doc.getFirstChild();
		final NamedNodeMap deliveryAttrs = root.getAttributes();
		final String idRoot = deliveryAttrs.getNamedItem("id").getNodeValue();
		NodeList nlForFirstAction = null;

		Map<String, String> map = new HashMap<>();
		try {
			// The meta-inf nodes are kept twice: as a name-to-text map used as a fallback for
			// settings below, and as the raw list later given to the begin process for user-log
			// parsing. On failure the map stays empty and the list stays null.
			NodeList nl = Action.parseMetaInf2(deliveryAttrs);
			nlForFirstAction = nl;
			if (nl != null && nl.getLength() > 0) {
				for (int k = 0; k < nl.getLength(); k++) {
					Node node = nl.item(k);
					// A repeated node name overwrites the earlier entry, so the last one in
					// document order is kept.
					if (node.getNodeName() != null && node.getTextContent() != null) {
						map.put(node.getNodeName(), node.getTextContent());
					}
				}
			}
		} catch (Exception e) {
			// metainf not available => crash gracefully
			LOGGER.warn("Error while parsing meta-inf", e);
		}

		String tmp = null;
		try {
			tmp = deliveryAttrs.getNamedItem("nbMaxParallelSessions").getNodeValue();
		} catch (Exception e) {
			// not set => no big deal!
		}
		// An absent or empty attribute gives -1, then the meta-inf value if it parses. For
		// example, with no attribute and meta-inf "4" the result is 4, and with meta-inf "x" it
		// stays -1. A non-numeric attribute throws NumberFormatException out of the method at the
		// else branch.
		if (tmp == null || tmp.isEmpty()) {
			session.setNbParallelizeExecution(-1);
			String value = map.get("nbMaxParallelSessions");
			if (value != null) {
				try {
					session.setNbParallelizeExecution(Integer.valueOf(value));
				} catch (Exception e) {
					session.setNbParallelizeExecution(-1);
				}
			}
		} else {
			session.setNbParallelizeExecution(Integer.valueOf(tmp));
		}
		tmp = null;
		try {
			tmp = deliveryAttrs.getNamedItem("logLevel").getNodeValue();
		} catch (Exception e) {
			// not set => no big deal!
		}
		Integer logLevel = null;
		// Integer.valueOf(null) throws NumberFormatException, so an absent attribute also falls
		// through to the meta-inf value and then to MainEngineI.noLogLevel.
		try {
			logLevel = Integer.valueOf(tmp);
		} catch (Exception e) {
			try {
				logLevel = Integer.valueOf(map.get("logLevel"));
			} catch (Exception e1) {
				logLevel = MainEngineI.noLogLevel;
			}
		}
		session.setLogLevel(logLevel);

		tmp = null;
		try {
			tmp = deliveryAttrs.getNamedItem("autoRestartNumber").getNodeValue();
		} catch (Exception e) {
			// not set => no big deal!
		}
		Integer retryNumber = null;
		// This uses the same attribute, then meta-inf, chain as logLevel, but the final default is
		// null rather than a number.
		try {
			retryNumber = Integer.valueOf(tmp);
		} catch (Exception e) {
			try {
				retryNumber = Integer.valueOf(map.get("autoRestartNumber"));
			} catch (Exception e1) {
				retryNumber = null;
			}
		}
		session.setRetryNumber(retryNumber);

		tmp = null;
		try {
			tmp = deliveryAttrs.getNamedItem("autoRestartInterval").getNodeValue();
		} catch (Exception e) {
			// not set => no big deal!
		}
		Integer retryInterval = null;
		try {
			retryInterval = Integer.valueOf(tmp);
		} catch (Exception e) {
			try {
				retryInterval = Integer.valueOf(map.get("autoRestartInterval"));
			} catch (Exception e1) {
				retryInterval = null;
			}
		}
		session.setRetryInterval(retryInterval);

		@SuppressWarnings("unused")
		boolean externalized = false;
		try {
			// Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" give
			// false. A missing attribute raises an exception, which is caught, and also gives
			// false.
			session.setExternalized(Boolean.valueOf(deliveryAttrs.getNamedItem("externalized").getNodeValue()));
		} catch (Exception ee) {
			session.setExternalized(false);
		}
		try {
			// A missing configurationCode becomes an empty string, not null.
			session.setSessionConf(deliveryAttrs.getNamedItem("configurationCode").getNodeValue());
		} catch (Exception ee) {
			session.setSessionConf("");
		}

		// The descriptive attributes below are simply left unset on the session when absent.
		try {
			session.setBuildUser(deliveryAttrs.getNamedItem("buildUser").getNodeValue());
		} catch (Exception ee) {
		}
		try {
			session.setBuildDate(deliveryAttrs.getNamedItem("buildDate").getNodeValue());
		} catch (Exception ee) {
		}
		try {
			session.setVersion(deliveryAttrs.getNamedItem("version").getNodeValue());
		} catch (Exception ee) {
		}
		try {
			session.setDescription(deliveryAttrs.getNamedItem("description").getNodeValue());
		} catch (Exception ee) {
		}
		try {
			session.setPackageId(deliveryAttrs.getNamedItem("packageId").getNodeValue());
		} catch (Exception ee) {
		}

		session.setDlvId(deliveryAttrs.getNamedItem("id").getNodeValue());

		String dynamicName = null;
		try {
			// dynamicName is applied only to the begin process, inside reverseProcess.
			dynamicName = deliveryAttrs.getNamedItem("dynamicName").getNodeValue();
		} catch (Exception e) {
		}
		try {
			session.setAllowedScriptErrors(Boolean.valueOf(deliveryAttrs.getNamedItem("allowedScriptErrors").getNodeValue()));
		} catch (Exception e) {
			session.setAllowedScriptErrors(false);
		}
		try {
			session.setAllowedVariableErrors(Boolean.valueOf(deliveryAttrs.getNamedItem("allowedVariableErrors").getNodeValue()));
		} catch (Exception e) {
			session.setAllowedVariableErrors(false);
		}
		final Node _root = doc.getFirstChild();
		final NodeList list = _root.getChildNodes();
		final List<Node> connections = new ArrayList<>();
		final List<Node> steps = new ArrayList<>();
		final List<Node> processes = new ArrayList<>();
		final List<Node> paremeterAndAltIds = new ArrayList<>();
		// Only the root's direct children are scanned. Steps are collected one level down, only
		// inside process elements. Root-level altId and parameter nodes share one list that is
		// later applied to the begin process.
		for (int i = 0; i < list.getLength(); i++) {
			final Node node = list.item(i);
			if (node.getNodeName().equals("connection")) {
				connections.add(node);
			} else if (node.getNodeName().equals("process")) {
				processes.add(node);
				final NodeList _list = node.getChildNodes();
				for (int j = 0; j < _list.getLength(); j++) {
					final Node _node = _list.item(j);
					if (_node.getNodeName().equals("step")) {
						steps.add(_node);
					}
				}
			} else if (node.getNodeName().equals("altId")) {
				paremeterAndAltIds.add(node);
			} else if (node.getNodeName().equals("parameter")) {
				paremeterAndAltIds.add(node);
			}
		}
		// The order is required: reverseProcess calls getActionByName for step and link names,
		// which finds only actions that reverseStep has already added.
		reverseConnection(connections, session);
		reverseStep(steps, session);
		reverseProcess(processes, paremeterAndAltIds, session, idRoot, dynamicName, nlForFirstAction);
		connections.clear();
		steps.clear();
		processes.clear();
		paremeterAndAltIds.clear();

		// attach events on action
		try {
			// Any Throwable here is logged and swallowed, so the session is still returned,
			// possibly without some loggers.
			addEvents(session);
		} catch (Throwable e) {
			Global.getLogger()
					.warn("Delivery " + session.getDeliveryName() + " error during attach events", e);
		}

		return session;
	}

	/**
	 * For each global event manager and each action in the session, this asks the manager which
	 * event providers apply. For every synchronous event mapped to a UserLog trigger, it attaches
	 * that trigger's before or after logger, chosen by when the provider fires.
	 */
	private static void addEvents(final SessionStatic session) throws JAXBException {
		for (EventManager conf : Global.getLoadEventsManager()) {
			for (ActionStatic as : session.allStaticActionsByName.values()) {

				final Collection<ActionEventProvider> actionListeners = conf.staticActionEvaluation(as, session);
				for (ActionEventProvider list : actionListeners) {

					for (Event event : list.getEvents()) {

						// only synchronous events attach user loggers
						if (event instanceof SynchEvent) {
							final List<EventTrigger> triggers = conf.eventToTrigger.get(event);
							if (triggers != null) {
								for (EventTrigger trigger : triggers) {

									if (trigger instanceof UserLog) {

										final UserLog log = (UserLog) trigger;
										com.zenriza.engine.manager.Logger logger = null;
										// beforeExecution picks the before logger and
										// afterExecution the after logger. Any other trigger point
										// leaves logger null, so nothing is attached.
										if (list.getTriggerOn() == ActionEventProvider.ActionTriggerOn.beforeExecution)
											logger = log.getBeforeLogger();
										else if (list.getTriggerOn() == ActionEventProvider.ActionTriggerOn.afterExecution)
											logger = log.getAfterLogger();

										if (logger != null)
											as.addLogger(logger);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A process with isBeginProcess "true" gets a new ActionStaticProcess whose id is the delivery
	 * root id. That process receives the root-level parameters and altIds and becomes the start
	 * action. Every process, begin or not, is then looked up by actionName and cast, so a
	 * non-begin process must already have been registered by reverseStep as a step of type
	 * "Process". Each process needs an isBeginProcess attribute.
	 */
	private static void reverseProcess(final List<Node> processes, final List<Node> paremeterAndAltIds, final SessionStatic session, final String idRoot,
			String dynamicName, NodeList nlForFirstAction) throws Exception {
		for (Node nodeProcess : processes) {
			NamedNodeMap procAtts = nodeProcess.getAttributes();
			if (procAtts.getNamedItem("isBeginProcess").getNodeValue().equals("true")) {
				final ActionStaticProcess action = new ActionStaticProcess(session, procAtts.getNamedItem("actionName").getNodeValue(), idRoot);
				session.addAction(action);
				addParamAltIdCdata(session, action, paremeterAndAltIds);

				session.setStartAction(action);
				action.setActionDynamicName(dynamicName);

				// Meta-inf user-log parse failures for the begin process are ignored.
				if (nlForFirstAction != null)
					try {
						action.parseMetaInfUserLog(nlForFirstAction);
					} catch (Exception e) {
						;
					}
			}
			final ActionStaticProcess process = (ActionStaticProcess) session.getActionByName(procAtts.getNamedItem("actionName").getNodeValue());
			final NodeList nlActions = nodeProcess.getChildNodes();
			// The first pass attaches each step child in document order. The second pass builds
			// links from link children, resolving both endpoints by name through the session.
			for (int j = 0; j < nlActions.getLength(); j++) {
				final Node nodeAction = nlActions.item(j);
				if (nodeAction.getNodeName().equals("step")) {
					procAtts = nodeAction.getAttributes();
					final ActionStatic child = session.getActionByName(procAtts.getNamedItem("actionName").getNodeValue());
					process.addAction(child);
				}
			}
			for (int j = 0; j < nlActions.getLength(); j++) {
				final Node nodeAction = nlActions.item(j);
				if (nodeAction.getNodeName().equals("link")) {
					procAtts = nodeAction.getAttributes();
					final ActionStatic source = session.getActionByName(procAtts.getNamedItem("sourceName").getNodeValue());
					final ActionStatic target = session.getActionByName(procAtts.getNamedItem("targetName").getNodeValue());
					// mandatory must be integer text, or new Integer throws NumberFormatException.
					// bindType and linkCondition are optional.
					final LinkStatic ls = new LinkStatic(source, target, procAtts.getNamedItem("type").getNodeValue(),
							new Integer(procAtts.getNamedItem("mandatory").getNodeValue()), procAtts.getNamedItem("id").getNodeValue());
					if (procAtts.getNamedItem("bindType") != null) {
						final String bindType = procAtts.getNamedItem("bindType").getNodeValue();
						ls.setBindType(bindType);
					}
					if (procAtts.getNamedItem("linkCondition") != null) {
						ls.setCondition(procAtts.getNamedItem("linkCondition").getNodeValue());
					}
					// Each link is recorded on its source, on its target and on the owning
					// process.
					ls.source.addOutgoingLink(ls);
					ls.target.addIncomingLink(ls);
					process.addLink(ls);
				}
			}
		}
	}

	/**
	 * Each step of type "Process" becomes an ActionStaticProcess, and any other type becomes an
	 * ActionStaticCode. restartPoint, dynamicName and semaphoreName are optional. type,
	 * actionName, id, toleratedError and nbCycles are read without guards, as is technology for
	 * code steps.
	 */
	private static void reverseStep(final List<Node> steps, final SessionStatic session) throws Exception {
		for (Node nodeAction : steps) {
			NamedNodeMap actAtts = nodeAction.getAttributes();
			ActionStatic action;
			if (actAtts.getNamedItem("type").getNodeValue().equals("Process")) {
				action = new ActionStaticProcess(session, actAtts.getNamedItem("actionName").getNodeValue(),
						actAtts.getNamedItem("id").getNodeValue());
			} else {
				action = new ActionStaticCode(session, actAtts.getNamedItem("actionName").getNodeValue(),
						actAtts.getNamedItem("id").getNodeValue());
			}
			try {
				action.setRestartPointMode(actAtts.getNamedItem("restartPoint").getNodeValue());
			} catch (Exception e) {
				// custom key restartPoint not set
			}
			try {
				action.setActionDynamicName(actAtts.getNamedItem("dynamicName").getNodeValue());
			} catch (Exception e) {
				// custom key dynamicName is not set
			}
			try {
				Node n = actAtts.getNamedItem("semaphoreName");
				if (n != null)
					action.setSemaphoreLockName(n.getNodeValue());
			} catch (Exception e) {
			}

			// Unlike the root-level call, a failure here is not caught and propagates out of
			// deserializeXML.
			NodeList nl = Action.parseMetaInf2(actAtts);
			action.parseMetaInfUserLog(nl);

			// Registering the action under its name lets reverseProcess find it later as a process
			// child or link endpoint.
			session.addAction(action);
			final NodeList _list = nodeAction.getChildNodes();
			final List<Node> list = new ArrayList<>();
			// The NodeList is copied into a List so that addParamAltIdCdata can be shared with the
			// root-level nodes.
			for (int i = 0; i < _list.getLength(); i++) {
				list.add(_list.item(i));
			}
			addParamAltIdCdata(session, action, list);
			list.clear();
			// If no text or CDATA child supplied code, the code is set to an empty string.
			if (action instanceof ActionStaticCode) {
				((ActionStaticCode) action).setActionTechnology(actAtts.getNamedItem("technology").getNodeValue());
				if (((ActionStaticCode) action).getActionTxtCode() == null) {
					((ActionStaticCode) action).setActionCode("");
				}
				try {
					if (actAtts.getNamedItem("encrypted") != null) {
						((ActionStaticCode) action).setIsEncrypted(Boolean.valueOf(actAtts.getNamedItem("encrypted").getNodeValue()));
					}
				} catch (Exception ex) {
					((ActionStaticCode) action).setIsEncrypted(false);
				}
				// the module property isn't mandatory
				try {
					((ActionStaticCode) action).setModule(actAtts.getNamedItem("module").getNodeValue());
				} catch (Exception ex) {
				}
			}
			// stopBindOnError defaults to true when the attribute is absent or can't be read. When
			// present, only "true" in any letter case gives true.
			try {
				if (actAtts.getNamedItem("stopBindOnError") != null) {
					action.setStopBindOnError(Boolean.valueOf(actAtts.getNamedItem("stopBindOnError").getNodeValue()));
				} else {
					action.setStopBindOnError(true);
				}
			} catch (Exception ex2) {
				action.setStopBindOnError(true);
			}
			// set toleratedError
			action.setToleratedError(Boolean.parseBoolean(actAtts.getNamedItem("toleratedError").getNodeValue()));
			// nbCycles must be integer text, or NumberFormatException propagates.
			final Integer nbCycles = new Integer(actAtts.getNamedItem("nbCycles").getNodeValue());
			action.setNbCycles(nbCycles);
			// setBeginAction is called only when the attribute exists. Any value other than
			// exactly "true" gives false.
			final Node item = actAtts.getNamedItem("isBeginAction");
			if (item != null) {
				if (item.getNodeValue().equals("true")) {
					action.setBeginAction(true);
				} else {
					action.setBeginAction(false);
				}
			}
		}
	}

	/**
	 * Each connection element becomes a ConnectionStore holding its name and type. Parameter
	 * children fill the properties map, where a repeated name keeps the last value. Transaction
	 * children are appended in document order.
	 */
	private static void reverseConnection(final List<Node> connections, final SessionStatic session)
			throws TransformerException, XPathFactoryConfigurationException, XPathExpressionException {
		for (Node nodeConn : connections) {
			final ConnectionStore conn = new ConnectionStore();
			NamedNodeMap actAtts = nodeConn.getAttributes();

			conn.name = actAtts.getNamedItem("name").getNodeValue();
			conn.type = actAtts.getNamedItem("type").getNodeValue();
			final NodeList nlParameters = nodeConn.getChildNodes();
			for (int j = 0; j < nlParameters.getLength(); j++) {
				Node nodeParameter = nlParameters.item(j);
				if (nodeParameter.getNodeName().equals("parameter")) {
					NamedNodeMap connAtts = nodeParameter.getAttributes();
					conn.properties.put(connAtts.getNamedItem("name").getNodeValue(), connAtts.getNamedItem("value").getNodeValue());
				}
				if (nodeParameter.getNodeName().equals("transaction")) {
					NamedNodeMap connAtts = nodeParameter.getAttributes();
					conn.transactions.add(connAtts.getNamedItem("name").getNodeValue());
				}
			}
			session.addConnection(conn);
		}
	}

	/**
	 * Each text or CDATA child overwrites the action's code, so for a code action the last such
	 * node in document order is kept. Process actions ignore these nodes.
	 */
	private static void addParamAltIdCdata(final SessionStatic session, final ActionStatic action, final List<Node> nodes) {
		for (Node nodeParameter : nodes) {
			if ((nodeParameter.getNodeType() == Node.TEXT_NODE || nodeParameter.getNodeType() == Node.CDATA_SECTION_NODE)
					&& action instanceof ActionStaticCode) {
				((ActionStaticCode) action).setActionCode(nodeParameter.getNodeValue());
			} else if (nodeParameter.getNodeName().equals("altId")) {
				NamedNodeMap idAtts = nodeParameter.getAttributes();
				String altId = idAtts.getNamedItem("value").getNodeValue();
				String origin = idAtts.getNamedItem("origin").getNodeValue();
				// Each altId is indexed on the session (value and origin mapped to this action)
				// and also recorded on the action itself.
				session.addAltIdAssociation(altId, origin, action);
				action.addAltId(altId, origin);
			} else if (nodeParameter.getNodeName().equals("parameter")) {
				NamedNodeMap paramAtts = nodeParameter.getAttributes();
				// A parameter becomes a VariableStatic built from its vName, value and type
				// attributes and added to the owning action.
				VariableStatic vs = new VariableStatic(action, paramAtts.getNamedItem("vName").getNodeValue(),
						paramAtts.getNamedItem("value").getNodeValue(), paramAtts.getNamedItem("type").getNodeValue());
				vs.action = action;
				paramAtts = nodeParameter.getAttributes();
				action.addVariable(vs);
			}
		}
	}
}
