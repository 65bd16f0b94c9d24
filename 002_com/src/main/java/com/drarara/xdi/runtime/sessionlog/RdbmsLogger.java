/*
 * Makes the engine's RdbmsUserLog available under this package, adding no behaviour.
 */
package com.drarara.xdi.runtime.sessionlog;

import com.zenriza.engine.userLog.RdbmsUserLog;

public class RdbmsLogger extends RdbmsUserLog {

}
