/*
 * Holds the file-retention policy for one invocation: a map from delivery routes to their
 * evaluated resource file paths, and three keep strategies (fault, input, output) that start from
 * the Global defaults. Each setter parses its text case-insensitively into the enum, and
 * clearRoute applies the strategies to the map once the invocation is over.
 */
package com.zenriza.engine.wsdl;

import com.zenriza.engine.Global;
import com.zenriza.engine.delivery.Delivery;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class InvocationCommon {
	/**
	 * yes always keeps a route's file, no never keeps it, and if_error keeps it only when
	 * clearRoute is called with error set to true.
	 */
	public static enum KeepMessageStrategy {
		yes, no, if_error
	}

	Map<Delivery.Route, String> resourcesEvaluated = new HashMap<Delivery.Route, String>();
	KeepMessageStrategy faultMessageManagement = Global.webServiceKeepFaultMessage;
	KeepMessageStrategy inputMessageManagement = Global.webServiceKeepInputMessage;
	KeepMessageStrategy outputMessageManagement = Global.webServiceKeepOutputMessage;

	public void setFaultMessageManagement(String _faultMessageManagement) {
		if (_faultMessageManagement != null) {
			try {
				// Lower-casing means "YES" or "If_Error" both match a constant. Text with no
				// match, such as "maybe", makes valueOf throw, and the empty catch then leaves the
				// previous strategy in place.
				faultMessageManagement = KeepMessageStrategy
						.valueOf(_faultMessageManagement.toLowerCase());
			} catch (Exception e) {

			}
		}
	}

	public void setInputMessageManagement(String _inputMessageManagement) {
		if (_inputMessageManagement != null) {
			try {
				inputMessageManagement = KeepMessageStrategy
						.valueOf(_inputMessageManagement.toLowerCase());
			} catch (Exception e) {

			}
		}
	}

	public void setOutputMessageManagement(String _outputMessageManagement) {
		if (_outputMessageManagement != null) {
			try {
				outputMessageManagement = KeepMessageStrategy
						.valueOf(_outputMessageManagement.toLowerCase());
			} catch (Exception e) {

			}
		}
	}

	/**
	 * A route may be fault, input and output at once, and its file is kept if any matching
	 * strategy says keep. Null paths are skipped. For example, an input route with
	 * inputMessageManagement set to if_error and error false leaves keep false, so an existing
	 * file is deleted.
	 */
	public void clearRoute(boolean error) {
		for (Delivery.Route route : resourcesEvaluated.keySet()) {
			String file = resourcesEvaluated.get(route);

			if (file != null) {
				boolean keep = false;
				if (route.isFault()) {
					if (faultMessageManagement == KeepMessageStrategy.yes) {
						keep = true;
					} else if (faultMessageManagement == KeepMessageStrategy.if_error
							&& error) {
						keep = true;
					}
				}
				if (route.isInput()) {
					if (inputMessageManagement == KeepMessageStrategy.yes) {
						keep = true;
					} else if (inputMessageManagement == KeepMessageStrategy.if_error
							&& error) {
						keep = true;
					}
				}
				if (route.isOutput()) {
					if (outputMessageManagement == KeepMessageStrategy.yes) {
						keep = true;
					} else if (outputMessageManagement == KeepMessageStrategy.if_error
							&& error) {
						keep = true;
					}
				}

				if (!keep) {
					File _file = new File(file);
					if (_file.exists()) {
						_file.delete();
					}
				}
			}
		}
	}

}
