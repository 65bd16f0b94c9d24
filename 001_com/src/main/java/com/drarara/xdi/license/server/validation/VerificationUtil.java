/*
 * Turns an unmarshalled Server into the exact text that SignatureUtil.verifySignature checks the
 * licence signature against. Any change to the order, labels or formatting here changes that text
 * and makes every existing signature fail.
 */
package com.drarara.xdi.license.server.validation;

import com.drarara.xdi.license.server.model.Designer;
import com.drarara.xdi.license.server.model.Group;
import com.drarara.xdi.license.server.model.Permission;
import com.drarara.xdi.license.server.model.Server;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.logging.log4j.Logger;

/**
 * Builds the canonical text of a licence file, the text its signature is made
 * on: every value of the licence but the signature, one line per element, in a
 * fixed order.
 */
public class VerificationUtil {

	public static String getServerToString(Server server, Logger logger) {
		// Labels and semicolons with no escaping: port 8080 gives the first line server;port=8080,
		// and a value holding a semicolon or line break is written as it is.
		StringBuilder sb = new StringBuilder("server");
		field(sb, "port", server.getPort());
		// Groups come in list order, and within each group its permissions come before its
		// designers, so reordering elements in the file changes the text.
		for (Group group : server.getGroup()) {
			sb.append("\ngroup");
			field(sb, "code", group.getCode());
			field(sb, "key", group.getKey());
			field(sb, "login", group.getLogin());
			field(sb, "password", group.getPassword());
			for (Permission permission : group.getPermission()) {
				sb.append("\npermission");
				field(sb, "value", permission.getValue());
				field(sb, "startDate", permission.getStartDate());
				field(sb, "endDate", permission.getEndDate());
			}
			for (Designer designer : group.getDesigner()) {
				sb.append("\ndesigner");
				field(sb, "id", designer.getId());
				field(sb, "mode", designer.getMode());
				field(sb, "macAddress", designer.getMacAddress());
				field(sb, "hostName", designer.getHostName());
				field(sb, "hostAddress", designer.getHostAddress());
				field(sb, "userName", designer.getUserName());
				field(sb, "isTrial", designer.getIsTrial());
				// Inherited from Validity; these values enter the text in this fixed order.
				field(sb, "startDate", designer.getStartDate());
				field(sb, "endDate", designer.getEndDate());
				field(sb, "refreshDelay", designer.getRefreshDelay());
				field(sb, "validityDuration", designer.getValidityDuration());
				field(sb, "toleranceLevel1Duration", designer.getToleranceLevel1Duration());
				field(sb, "toleranceLevel2Duration", designer.getToleranceLevel2Duration());
				field(sb, "toleranceKillDuration", designer.getToleranceKillDuration());
			}
		}
		// Logs the whole text at debug level, including the key, login and password values.
		logger.debug("Signed content of the licence file:\n" + sb);
		return sb.toString();
	}

	/**
	 * Null writes the label with nothing after =, so a missing key and an empty key both give
	 * key=.
	 */
	private static void field(StringBuilder sb, String name, Object value) {
		sb.append(';').append(name).append('=');
		if (value != null) {
			// Dates use their XML lexical form and everything else toString, so a Boolean writes
			// true or false and a Long writes its decimal digits.
			sb.append(value instanceof XMLGregorianCalendar date ? date.toXMLFormat() : value.toString());
		}
	}
}
