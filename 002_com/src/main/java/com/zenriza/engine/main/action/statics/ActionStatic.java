/*
 * Holds the parsed, static description of one engine action: its name, id, depth in the name
 * hierarchy, restart mode, cycle count, error tolerance, semaphore lock, links, alternate ids and
 * user-log definitions. The session parsing step fills it through package-private setters, and
 * several of them also register a VariableStatic whose getValue reads the current field back.
 * initDynamic later turns it into a runtime Action, registers that Action with the engine and
 * publishes every registered variable to it. clear releases collections and references once, after
 * which the variable registry is gone.
 */
package com.zenriza.engine.main.action.statics;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.manager.Action;
import com.zenriza.engine.manager.ActionCode;
import com.zenriza.engine.manager.ActionProcess;
import com.zenriza.engine.manager.Logger;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActionStatic {

    /**
     * Returns the live registry, keyed by each variable's full name; it is null after clear.
     */
    public Map<String, VariableStatic> getAllStaticVariables() {
        return this.allStaticVariables;
    }

    /**
     * Filled by addVariable. Field initializers run right after super(), so this map and the
     * VariableStatic fields below already exist when the constructor body calls addVariable.
     */
    Map<String, VariableStatic> allStaticVariables = new HashMap<>();
    /**
     * Depth of the action in its slash-separated name, computed by the constructor.
     */
    private int actionLevel = 1;

    public int getActionLevel() {
        return this.actionLevel;
    }

    public String getSemaphoreLockName() {
        return this.semaphoreLockName;
    }

    /**
     * Isbeginaction
     */
    VariableStatic varIsBeginAction = new VariableStatic(ActionStatic.this,
            VariableType.CORE_BEGIN_ACTION) {
        @Override
        public String getValue() {

            // Read at call time, so it reflects the flag passed to setBeginAction; this variable
            // is registered only when that flag is true.
            return String.valueOf(ActionStatic.this.isBeginAction());
        }
    };

    /**
     * Dynamic name
     */
    VariableStatic varDynamicName = new VariableStatic(ActionStatic.this,
            VariableType.CORE_DYNAMIC_NAME) {
        @Override
        public String getValue() {

            // Registered only by setActionDynamicName with a non-empty name.
            return ActionStatic.this.getActionDynamicName();
        }
    };

    /**
     * Action id
     */
    VariableStatic varId = new VariableStatic(ActionStatic.this,
            VariableType.CORE_ACTION_ID) {
        @Override
        public String getValue() {

            return ActionStatic.this.getActionId();
        }
    };

    /**
     * Restart point mode
     */
    VariableStatic varRestart = new VariableStatic(ActionStatic.this,
            VariableType.CORE_RESTART_POINT_MODE) {
        @Override
        public String getValue() {

            // Registered only when setRestartPointMode receives a non-empty value other than
            // "default".
            return ActionStatic.this.restartPointMode;
        }
    };

    /**
     * Nb allowed execution mode
     */
    VariableStatic varNbCycle = new VariableStatic(ActionStatic.this,
            VariableType.CORE_NB_ENABLED_EXECUTIONS) {
        @Override
        public String getValue() {

            // Gives "-1" when setNbCycles was never called, because the constructor sets that
            // default.
            return String.valueOf(ActionStatic.this.getNbCycles());
        }
    };

    /**
     * Error tolerated
     */
    VariableStatic varErrorAcceptedVar = new VariableStatic(ActionStatic.this,
            VariableType.CORE_TOLERATED_ERROR) {
        @Override
        public String getValue() {

            return String.valueOf(ActionStatic.this.getToleratedError());
        }
    };

    /**
     * Semaphore Lock
     */

    VariableStatic varSemaphoreLock = new VariableStatic(ActionStatic.this,
            VariableType.CORE_SEMAPHORE_LOCK) {
        @Override
        public String getValue() {

            // String.valueOf turns a missing lock name into the text "null"; the constructor
            // registers this variable even before any lock name is set.
            return String.valueOf(ActionStatic.this.getSemaphoreLockName());
        }
    };

    String name;
    public String id;
    /**
     * Set by ActionStaticProcess.addAction through setParent; null for a top-level action and
     * after clear.
     */
    ActionStaticProcess parent;
    /**
     * "default" unless the parser sets it; isRestartOpenMode and isRestartCloseMode recognise
     * "open" and "close".
     */
    String restartPointMode;
    private String dynamicName;
    /**
     * Created on first use by addLogger, so the getters return null when no logger with that
     * trigger was added.
     */
    List<Logger> beforeLoggers;
    List<Logger> afterLoggers;

    /**
     * Maps each alternate id to its origin, as passed to addAltId.
     */
    Map<String, String> altIds;

    private int nbAllowedExecution;
    private boolean toleratedError;
    private boolean beginAction;

    private String semaphoreLockName;

    /**
     * LinkStatic does not override equals, so each distinct link object is kept, even if two links
     * join the same pair.
     */
    Set<LinkStatic> incomingLinks;
    Set<LinkStatic> outgoingLinks;

    /**
     * Cache filled lazily by getShortName.
     */
    private String shortName;
    /**
     * Guard that makes clear run its body once only.
     */
    boolean isDispose = false;
    /**
     * Both bind flags are set by LinkStatic.setBindType on the link's two ends.
     */
    private boolean isSrcBindedAction = false;
    private boolean isTrgBindedAction = false;

    boolean stopBindOnError = true;

    public ActionStatic(SessionStatic session, String name, String id) {
        super();
        // These four variables are registered whatever the parsed values are; their setters may
        // put them again later.
        addVariable(varErrorAcceptedVar);
        addVariable(varNbCycle);
        addVariable(varId);
        addVariable(varSemaphoreLock);
        this.restartPointMode = "default";
        this.altIds = new HashMap<>();
        this.nbAllowedExecution = -1;
        this.incomingLinks = new HashSet<>();
        this.outgoingLinks = new HashSet<>();
        this.isDispose = false;
        this.stopBindOnError = true;
        this.session = session;
        this.name = name;
        this.id = id;

        // The level is one plus the number of '/' found from index 1 onward, so a leading slash is
        // not counted: "/a/b" gives 2, "a/b/c" gives 3 and "a" gives 1.
        int nbDot = 1;

        int i = 0;
        int j = 1;

        while (i != -1) {

            i = name.indexOf("/", j);
            if (i != -1) {
                j = i + 1;
                nbDot++;
            }

        }

        this.actionLevel = nbDot;
    }

    public ActionStaticProcess getParent() {
        return this.parent;
    }

    /**
     * Call by the session parsing step
     *
     * @param nodeValue
     */

    void setRestartPointMode(String nodeValue) {
        this.restartPointMode = nodeValue;

        // null, empty and "default" all leave the restart variable unregistered.
        if (this.restartPointMode != null
                && !this.restartPointMode.isEmpty()
                && !this.restartPointMode.equals("default")) {
            addVariable(this.varRestart);
        }

    }

    /**
     * Return true only if a restart opened mode is declared
     *
     * @return
     */
    public boolean isRestartOpenMode() {
        if (this.restartPointMode != null
                && this.restartPointMode.equals("open")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return true only if a restart close mode is declared
     *
     * @return
     */
    public boolean isRestartCloseMode() {
        if (this.restartPointMode != null
                && this.restartPointMode.equals("close")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Call by the session parsing step
     *
     * @param nodeValue
     */
    void setActionDynamicName(String nodeValue) {
        this.dynamicName = nodeValue;

        if (this.dynamicName != null && !this.dynamicName.isEmpty()) {
            addVariable(this.varDynamicName);
        }

    }

    /**
     * Parse the meta information user.log, add it to the current action if it
     * is correctly define
     *
     * @param nodesUserLog
     */
    void parseMetaInfUserLog(NodeList nodesUserLog) {
        try {

            // A null list is ignored.
            if (nodesUserLog == null || nodesUserLog == null) {
                return;
            }

            // Only child nodes named userLog produce a Logger; every other node is skipped.
            for (int k = 0; k < nodesUserLog.getLength(); k++) {
                Node node = nodesUserLog.item(k);
                if (!node.getNodeName().equals("userLog")) {
                    continue;
                }

                Logger logger = new Logger();

                try {
                    // path is optional: a missing attribute makes getNamedItem return null, and
                    // the resulting exception is swallowed here.
                    logger.path = node.getAttributes().getNamedItem("path")
                            .getNodeValue();
                } catch (Exception e) {
                    // optional attribute
                }
                // trigger is required: without it the exception reaches the outer catch, which
                // logs it and abandons the remaining userLog nodes.
                logger.trigger = node.getAttributes().getNamedItem("trigger")
                        .getNodeValue();
                try {
                    logger.text = node.getAttributes().getNamedItem("value")
                            .getNodeValue();
                } catch (Exception e) {
                    // optional attribute
                }

                NodeList nodes = node.getChildNodes();
                for (int l = 0; l < nodes.getLength(); l++) {
                    Node childNode = nodes.item(l);

                    String nodeName = childNode.getNodeName();
                    // Text is taken from a text or CDATA child only when no value attribute was
                    // found; once set, text is no longer null, so later text children fall through
                    // to the other branches.
                    if (logger.text == null
                            && (childNode.getNodeType() == Node.TEXT_NODE || childNode
                                    .getNodeType() == Node.CDATA_SECTION_NODE)) {

                        String txt = childNode.getNodeValue();
                        logger.text = logger.text != null ? logger.text + txt
                                : txt;

                    } else if (nodeName.equals("logger")) {

                        NodeList loggerNodes = childNode.getChildNodes();
                        if (loggerNodes.getLength() >= 1) {
                            String val = loggerNodes.item(0).getNodeValue();
                            if (val != null && !val.isEmpty()) {
                                // The configured console alias is replaced by the engine's console
                                // logger name; any other non-empty name is kept as given.
                                if (val.equals(Global.comIndyEngineMainConsoleLogger)) {
                                    logger.loggers.add(Global.comIndyEngineConsoleLogger);
                                } else {
                                    logger.loggers.add(val);
                                }
                            }
                        }

                    } else if (nodeName.equals("info")
                            || nodeName.equals("debug")
                            || nodeName.equals("error") || nodeName.equals("warn")
                            || nodeName.equals("trace") || nodeName.equals("fatal")) {

                        NodeList msgNodes = childNode.getChildNodes();
                        if (msgNodes.getLength() >= 1) {
                            String msg = msgNodes.item(0).getNodeValue();
                            if (msg != null && !msg.isEmpty()) {
                                Logger.Message message = logger.new Message();
                                message.msg = msg;
                                try {
                                    Node statusNode = childNode.getAttributes()
                                            .getNamedItem("status");
                                    if (statusNode != null) {
                                        String status = statusNode.getNodeValue();
                                        // Status lists may use space, comma or semicolon as
                                        // separator, so "OK,KO" adds "OK" and "KO".
                                        String[] allStatus = status
                                                .split("[ ,;]");
                                        for (String status2 : allStatus) {
                                            message.addStatus(status2);
                                        }
                                    }

                                } catch (NullPointerException e) {

                                }

                                message.level = Logger.levels.get(nodeName);
                                // Messages are keyed by level name, so a second element of the
                                // same level replaces the first.
                                logger.msgs.put(nodeName, message);
                            }
                        }

                    }

                }
                // A userLog naming no target logger would log nowhere, so it is not kept.
                if (logger.loggers == null || logger.loggers.size() <= 0) { // no
                                                                            // logger,
                                                                            // no
                                                                            // logging
                    continue;
                }
                addLogger(logger);

            }
        } catch (Exception ex) {
            // Any exception ends the whole loop, so userLog entries after the failing one are not
            // added.
            Global.getActionCodeLogger().error(
                    Messages.getString("ActionStatic.0"), ex); //$NON-NLS-1$
        }
    }

    void addLogger(final Logger logger) {
        // Triggers other than these two are dropped without notice.
        if (logger.trigger.equals("beforeExecution")) {
            if (this.beforeLoggers == null) {
                this.beforeLoggers = new ArrayList<>();
            }
            this.beforeLoggers.add(logger);
        } else if (logger.trigger.equals("afterExecution")) {
            if (this.afterLoggers == null) {
                this.afterLoggers = new ArrayList<>();
            }
            this.afterLoggers.add(logger);
        }
    }

    /**
     * Associate an laternitve Id to an other action motor
     *
     * @param id
     * @param origin
     */

    void addAltId(final String id, final String origin) {
        // Also indexing the action under the alternate id lets SessionStatic.getActionById resolve
        // it; an alternate id equal to another action's id replaces that entry.
        this.altIds.put(id, origin);
        this.session.allStaticActionsById.put(id, this);
    }

    public Map<String, String> getAltIds() {
        return this.altIds;
    }

    /**
     * Call by the session parsing step
     *
     * @param lockName
     */
    void setSemaphoreLockName(String lockName) {
        this.semaphoreLockName = lockName;

        if (this.semaphoreLockName != null) {
            addVariable(this.varSemaphoreLock);
        }

    }

    /**
     * Call by the session parsing step
     *
     * @param toleratedError
     */
    void setToleratedError(boolean toleratedError) {
        this.toleratedError = toleratedError;

        if (this.toleratedError) {
            addVariable(this.varErrorAcceptedVar);
        }

    }

    /**
     * Call by the session parsing step
     *
     * @param nbCycles
     */
    void setNbCycles(int nbCycles) {
        // No variable is registered here, since the constructor already registers the cycle-count
        // variable.
        this.nbAllowedExecution = nbCycles;

    }

    /**
     * Call by the session parsing step
     *
     * @param beginAction
     */
    void setBeginAction(boolean beginAction) {
        this.beginAction = beginAction;

        if (this.beginAction) {
            addVariable(this.varIsBeginAction);
        }

    }

    /**
     * Call by the session parsing step
     *
     * @param ls
     */
    void addIncomingLink(LinkStatic ls) {
        this.incomingLinks.add(ls);
    }

    /**
     * Call by the session parsing step
     *
     * @param ls
     */
    void addOutgoingLink(LinkStatic ls) {
        this.outgoingLinks.add(ls);
    }

    public String getActionName() {
        return this.name;
    }

    public String getActionId() {
        return this.id;
    }

    public String getActionDynamicName() {
        return this.dynamicName;
    }

    public String getShortName() {
        if (this.shortName == null) {
            // Takes the text after the last '/', e.g. "/proc/step" gives "step"; a name without
            // '/' is used whole.
            int index = this.name.lastIndexOf('/');
            if (index > -1) {
                this.shortName = this.name.substring(index + 1);
            } else {
                this.shortName = this.name;
            }
        }
        return this.shortName;
    }

    public int getNbCycles() {
        return this.nbAllowedExecution;
    }

    public boolean getToleratedError() {
        return this.toleratedError;
    }

    public boolean isBeginAction() {
        return this.beginAction;
    }

    public List<Logger> getAfterLoggers() {
        return this.afterLoggers;
    }

    public void clear() throws Exception {
        // Repeat calls do nothing, which lets a parent process clear a child that was already
        // cleared.
        if (!this.isDispose) {

            if (this.afterLoggers != null) {
                this.afterLoggers.clear();
            }
            this.afterLoggers = null;

            if (this.beforeLoggers != null) {
                this.beforeLoggers.clear();
            }
            this.beforeLoggers = null;

            this.isDispose = true;

            // The map is nulled afterwards, so addVariable and initDynamic can no longer be used
            // on this action.
            if (this.allStaticVariables != null) {
                for (VariableStatic vs : this.allStaticVariables.values()) {
                    vs.clear();
                }
                this.allStaticVariables.clear();
                this.allStaticVariables = null;
            }

            this.parent = null;
            this.session = null;

            if (this.incomingLinks != null) {
                this.incomingLinks.clear();
            }
            this.incomingLinks = null;

            if (this.outgoingLinks != null) {
                this.outgoingLinks.clear();
            }
            this.outgoingLinks = null;

        }

    }

    public List<Logger> getBeforeLoggers() {
        return this.beforeLoggers;
    }

    void setSrcBindedAction(boolean isSrcBindedAction) {
        this.isSrcBindedAction = isSrcBindedAction;
    }

    void setTrgBindedAction(boolean isTrgBindedAction) {
        this.isTrgBindedAction = isTrgBindedAction;
    }

    /**
     * Add a new static variable to this static action.
     */

    void addVariable(VariableStatic variable) {
        // A variable with the same full name replaces the earlier entry.
        this.allStaticVariables.put(variable.getFullName(), variable);
    }

    public boolean isSrcBindedAction() {
        return this.isSrcBindedAction;
    }

    public boolean isTrgBindedAction() {
        return this.isTrgBindedAction;
    }

    public String getActionType() {
        // Any instance that is not an ActionStaticProcess, including a plain ActionStatic, is
        // reported as "Code".
        return this instanceof ActionStaticProcess ? "Process" : "Code"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    void setParent(ActionStaticProcess asp) {
        this.parent = asp;
    }

    SessionStatic session;

    /**
     * Builds an ActionCode for an ActionStaticCode and an ActionProcess for anything else,
     * registers it in the engine's maps by name and by id, replacing any earlier action under the
     * same key, then publishes each registered variable's short name, data type name and value as
     * read at this moment.
     */
    public Action initDynamic(MainEngineI main) throws EngineExceptionI {
        Action a;
        if (this instanceof ActionStaticCode) {
            a = new ActionCode(this, main);
        } else {
            a = new ActionProcess(this, main);
        }

        main.lstActions.put(a.getActionName(), a);
        main.lstActionsId.put(a.getActionId(), a);

        for (VariableStatic variable : this.allStaticVariables.values()) {
            a.getVariablePublisher().publishStaticVariable(
                    variable.getShortName(), variable.getDataType().name(),
                    variable.getValue());
        }

        return a;
    }

    public boolean isStopBindOnError() {
        return this.stopBindOnError;
    }

    public void setStopBindOnError(boolean stopBindOnError) {
        this.stopBindOnError = stopBindOnError;
    }

}
