/*
 * Builds the script engines that actions use and wraps each one so a connection object can be
 * bound into or removed from the script's namespace. For each request it takes the action
 * context's shared connection lock and finds or registers a named connection manager. It then
 * either installs a new runtime data source on that manager or reuses the one already there, and
 * takes the engine from the connection the data source returns. A finally block releases the lock
 * only if this thread still holds it. One helper turns every failure into an EngineExceptionI.
 */
package com.zenriza.engine.main.scripting;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.common.scripting.StbScriptEngineManager;
import com.zenriza.engine.core.IScriptingEngineProvider;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.main.connections.ConnectionManagerI;
import com.zenriza.engine.core.main.connections.RuntimeDatasource;
import com.zenriza.engine.core.main.connections.impl.DefaultRuntimeDataSource;
import com.zenriza.engine.resolver.manager.secure.ICertifiable;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.concurrent.locks.ReentrantLock;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.apache.bsf.BSFManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScriptingEngineProvider implements IScriptingEngineProvider {
    public final Logger logger = LogManager.getLogger("com.zenriza.engine");
    /**
     * Returns the BSFManager for one language and connection. A single manager named
     * BSF_SCRIPTING.<language> serves every connection name of that language. The key passed to
     * the data source adds the connection name, so language "beanshell" and connection "c1" give
     * BSF_SCRIPTING.beanshell.c1.
     */
    private BSFManager createBeanShellEngine(String language, final ActionCodeTypeI action, final String connectionName) throws EngineExceptionI {
        String tempStr = "";
        try {
            final String managerName = "BSF_SCRIPTING." + language;
            ReentrantLock lockObject = action.getActionContext().getConnectionlock();
            lockObject.lockInterruptibly();
            BSFManager bsfManager;
            try {
                if (!action.getActionContext().existsConnectionManager(managerName)) {
                    action.getActionContext().addNewConnectionManager(managerName, connectionName, "Scripting");
                }

                ConnectionManagerI connManager = action.getActionContext().getConnectionManager(managerName);
                // An action that does not implement ICertifiable is recorded on the manager as not
                // certified.
                connManager.addCertifiedObject(action instanceof ICertifiable && ((ICertifiable) action).isCertified());

                tempStr = (managerName + "." + connectionName);
                // Only the first caller for this manager creates the data source; later callers
                // cast and reuse the installed one.
                if (!connManager.hasRuntimeDataSource()) {
                    final BSFRuntimeDataSource dataSource = new BSFRuntimeDataSource();
                    connManager.setRuntimeDataSource(dataSource);

                    // The context-wide lock is dropped before the connection is fetched, so other
                    // actions waiting on it are not held up by the fetch. The manager's unlockAll
                    // runs only after the fetch.
                    lockObject.unlock();
                    bsfManager = (BSFManager) dataSource.getConnection(tempStr).getUnderlyingConnection();
                    connManager.unlockAll();
                } else {
                    final BSFRuntimeDataSource dataSource1 = (BSFRuntimeDataSource) connManager.getRuntimeDataSource();
                    bsfManager = (BSFManager) dataSource1.getConnection(tempStr).getUnderlyingConnection();
                }
            } finally {
                // On the new-data-source path the lock is already released, and the check avoids
                // unlocking a lock this thread no longer holds. On the reuse path, or after an
                // exception thrown before the unlock, this is where the lock is released.
                if (lockObject.isHeldByCurrentThread() && lockObject.isLocked()) {
                    lockObject.unlock();
                }
            }
            action.debugLog("setConnection", Messages.getString("ScriptingEngineProvider.4") + connectionName, 1,
                "INFO");
            return bsfManager;
        } catch (Exception e) {
            throw handleEngineCreationException(action, e);
        }
    }

    /**
     * Unlike the BSF path, the manager name includes the connection name, so each language and
     * connection pair gets its own manager, such as SCRIPTING.js.c1. The same string is also used
     * as the connection key. The LANGUAGE parameter is recorded only when the manager is first
     * created.
     */
    private ScriptEngine createJSEngine(String language, ActionCodeTypeI action, String connectionName, ClassLoader cl) throws EngineExceptionI {
        try {
            String managerName = "SCRIPTING." + language + "." + connectionName;
            ReentrantLock lockObject = action.getActionContext().getConnectionlock();
            lockObject.lockInterruptibly();
            ScriptEngine scriptEngine;
            try {
                ConnectionManagerI connManager;
                if (!action.getActionContext().existsConnectionManager(managerName)) {

                    action.getActionContext().addNewConnectionManager(managerName, connectionName, "Scripting");
                    connManager = action.getActionContext().getConnectionManager(managerName);
                    connManager.addConnectionParameter("LANGUAGE", language);
                } else {
                    connManager = action.getActionContext().getConnectionManager(managerName);
                }

                if (!connManager.hasRuntimeDataSource()) {
                    final StbScriptEngineManager scriptEngineManager = new StbScriptEngineManager(cl);

                    // The factory ignores its argument and asks the engine manager, built on the
                    // supplied class loader, for an engine by language name. A missing engine
                    // becomes an IllegalStateException that wraps an EngineExceptionI naming the
                    // language. The outer catch wraps it again through
                    // handleEngineCreationException.
                    RuntimeDatasource<ScriptEngine> dataSource = new DefaultRuntimeDataSource(ignored -> {
                        ScriptEngine se = scriptEngineManager.getEngineByName(language, cl);
                        if (se == null)
                            throw new IllegalStateException(new EngineExceptionI(String.format(Messages.getString("ScriptingConnectionI.0"), language)));
                        return new ScriptingConnectionI(se);
                    });
                    connManager.setRuntimeDataSource(dataSource);

                    lockObject.unlock();
                    scriptEngine = (ScriptEngine) dataSource.getConnection(managerName).getUnderlyingConnection();
                    connManager.unlockAll();
                } else {
                    RuntimeDatasource<ScriptEngine> dataSource = connManager.getRuntimeDataSource();
                    connManager.setRuntimeDataSource(dataSource);
                    // In this branch the lock is released before the fetch. The BSF reuse path
                    // instead keeps the lock until its finally block.
                    lockObject.unlock();
                    scriptEngine = (ScriptEngine) dataSource.getConnection(managerName).getUnderlyingConnection();
                }
            } finally {
                if (lockObject.isHeldByCurrentThread() && lockObject.isLocked()) {
                    lockObject.unlock();
                }
            }
            action.debugLog("setConnection", Messages.getString("ScriptingEngineProvider.4") + connectionName, 1,
                "INFO");
            return scriptEngine;
        } catch (Exception e) {
            throw handleEngineCreationException(action, e);
        }
    }

    /**
     * Restores the thread's interrupt flag for an InterruptedException, such as one from
     * lockInterruptibly. An EngineExceptionI is returned unchanged and publishes nothing. Any
     * other exception first writes its message into the action's CORE_RET_MESS variable and is
     * then wrapped.
     */
    private EngineExceptionI handleEngineCreationException(ActionCodeTypeI action, Exception e) {
        if (e instanceof InterruptedException)
            Thread.currentThread().interrupt();
        if (e instanceof EngineExceptionI)
            return (EngineExceptionI) e;

        action.publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("ScriptingEngineProvider.8") + e.getMessage(), "String", false);

        return new EngineExceptionI(e);
    }

    @Override
    public IScriptingEngineWrapper createScriptingEngine(EngineRuntime engine, String language, String connectionName, ActionCodeTypeI action, ClassLoader cl) throws EngineExceptionI {
        switch (engine) {
            case BEANSHELL:
                return new BeanShellEngine(createBeanShellEngine(language, action, connectionName));
            case JS:
                return new JSEngine(createJSEngine(language, action, connectionName, cl));
            default:
                throw new EngineExceptionI(String.format(Messages.getString("ScriptingEngineProvider.9"), engine));
        }
    }

    /**
     * Connections become entries in the engine-scope Bindings, so scripts see each one under its
     * name. Binding again under the same name replaces the earlier value.
     */
    class JSEngine implements IScriptingEngineWrapper {
        ScriptEngine engine;

        JSEngine(ScriptEngine engine) {
            this.engine = engine;
        }

        @Override
        public void bindConnection(String connectionName, Object connection)
            throws EngineExceptionI {
            Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
            try {
                bindings.put(connectionName, connection);
            } catch (Exception e) {
                throw new EngineExceptionI(e);
            }
        }

        @Override
        public void unbindConnection(String connectionName) throws EngineExceptionI {
            Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
            bindings.remove(connectionName);
        }

        @Override
        public Object getScriptingEngine() {
            return engine;
        }

    }

    /**
     * Connections are registered in the BSF object registry rather than in script bindings.
     * Unbinding removes the registry entry by name.
     */
    class BeanShellEngine implements IScriptingEngineWrapper {
        BSFManager engine;

        BeanShellEngine(BSFManager engine) {
            this.engine = engine;
        }

        @Override
        public void bindConnection(String connectionName, Object connection)
            throws EngineExceptionI {
            try {
                engine.getObjectRegistry().register(connectionName, connection);
            } catch (Exception e) {
                throw new EngineExceptionI(
                    Messages.getString("ScriptingEngineProvider.0"),
                    e);
            }
        }

        @Override
        public void unbindConnection(String connectionName)
            throws EngineExceptionI {
            engine.getObjectRegistry().unregister(connectionName);
        }

        @Override
        public Object getScriptingEngine() {
            return engine;
        }
    }

}
