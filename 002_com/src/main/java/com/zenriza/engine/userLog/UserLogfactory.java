/*
 * Returns a manager that logs nothing when noLog is set, otherwise a UserLogManagerI whose
 * constructor may throw EngineExceptionI.
 */
package com.zenriza.engine.userLog;

import com.zenriza.engine.main.MainEngineI;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

public class UserLogfactory {
	public static IUserLogManager createInstance(MainEngineI engine, boolean noLog) throws EngineExceptionI {
		IUserLogManager userLog;
		if(noLog) {
			userLog = new EmptyUserLogManager();
		}else {
			userLog = new UserLogManagerI(engine);
		}
		return userLog;
	}
}
