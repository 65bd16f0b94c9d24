/*
 * Wraps one BSFManager as a runtime connection. Closing it terminates the manager and returns 1,
 * and any other failure becomes an EngineExceptionI.
 */
package com.zenriza.engine.main.scripting;

import com.zenriza.engine.core.main.connections.RuntimeConnection;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import org.apache.bsf.BSFManager;

public class BSFConnectionI implements RuntimeConnection<BSFManager> {
    /**
     * Created together with the connection, so each connection owns a separate manager.
     */
    private final BSFManager bsfManager  = new BSFManager();

    @Override
    public int close(boolean commit) throws EngineExceptionI {
        // The commit flag has no effect; both values terminate the manager.
        try {
            bsfManager.terminate();
            return 1;
        } catch(NullPointerException e) {
            // A NullPointerException from terminate() is ignored and the close still succeeds.
            return 1;
        } catch (Exception e) {
            throw new EngineExceptionI(e);
        }
    }

    @Override
    public BSFManager getUnderlyingConnection() {
        return this.bsfManager;
    }
}
