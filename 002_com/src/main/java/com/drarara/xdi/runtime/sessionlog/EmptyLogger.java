/*
 * Makes the engine's EmptyUserLog available under this package, adding no behaviour.
 */
package com.drarara.xdi.runtime.sessionlog;

import com.zenriza.engine.userLog.EmptyUserLog;

public class EmptyLogger extends EmptyUserLog {

}
