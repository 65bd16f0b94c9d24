/*
 * Defines two runtime error codes and their text: getMessage asks _getMessage for a fixed
 * description and falls back to the bare code name when that returns null.
 */
package com.zenriza.engine;

public enum RT_ERROR_CODE {
	RT_090_001,
	RT_090_002;
	public String getMessage() {
		return getMessage(new String[] {});
	}

	public String getMessage(String[] params) {
		String sDesc = _getMessage(params);
		if (sDesc != null) {
			return toString() + ": " + sDesc;
		} else
			return toString();
	}

	public String _getMessage(String[] params) {
		switch (this) {
		case RT_090_001:
			return toString() + ": the session is not terminated";
		case RT_090_002:
			return toString() + ": the session information is not available ";
		}
		return null;
	}
}
