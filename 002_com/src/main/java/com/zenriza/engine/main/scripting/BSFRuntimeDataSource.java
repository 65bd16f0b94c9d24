/*
 * A runtime data source whose connection factory ignores its parameters and creates a new
 * BSFConnectionI each time it is invoked.
 */
package com.zenriza.engine.main.scripting;

import com.zenriza.engine.core.main.connections.impl.DefaultRuntimeDataSource;

import org.apache.bsf.BSFManager;

public class BSFRuntimeDataSource extends DefaultRuntimeDataSource<BSFManager> {
    public BSFRuntimeDataSource(){
        super(connectionParams -> new BSFConnectionI());
    }
}
