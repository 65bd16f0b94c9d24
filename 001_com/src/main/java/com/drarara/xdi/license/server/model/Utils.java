package com.drarara.xdi.license.server.model;

import java.lang.reflect.Field;

/**
 * <p>Utils class.</p>
 *
 */
public class Utils {
	
	/**
	 * <p>copyEmptyObjectToAnother.</p>
	 *
	 * @param source a {@link java.lang.Object} object.
	 * @param target a {@link java.lang.Object} object.
	 * @return a {@link java.lang.Object} object.
	 * @throws java.lang.IllegalArgumentException if any.
	 * @throws java.lang.IllegalAccessException if any.
	 */
	public static Object copyEmptyObjectToAnother(Object source, Object target) throws IllegalArgumentException, IllegalAccessException {
		// Copies every field declared on the target's own class, static ones included, reading
		// each from source. Source must be that class or a subclass, or field.get throws
		// IllegalArgumentException. Fields the target inherits are not copied.
		for(Field field : target.getClass().getDeclaredFields()) {
			field.set(target, field.get(source));
		}
		return target;
	}
	
	/**
	 * <p>printMessages.</p>
	 *
	 * @param messages a {@link com.drarara.xdi.license.server.model.Messages} object.
	 * @return a {@link java.lang.String} object.
	 */
	public static String printMessages(Messages messages) {
		// Messages are joined with " | ", and an empty list gives "". Messages that print as empty
		// text at the start are followed by no separator.
		String result="";
		for (Message mess : messages.getMessage()) {
			if(!result.isEmpty()) {
				result+=" | ";
			}
			result += printMessage(mess);
		}
		return result;
	}
	
	/**
	 * <p>printMessage.</p>
	 *
	 * @param mess a {@link com.drarara.xdi.license.server.model.Message} object.
	 * @return a {@link java.lang.String} object.
	 */
	public static String printMessage(Message mess) {
		// The value is appended only when it is non-null and non-empty: code E1 with value x gives
		// "E1: x", with "" just "E1". A null code prints "null".
		return mess.getCode()+((mess.getValue()!=null && !mess.getValue().isEmpty())?(": "+mess.getValue()):"");
	}
	
	/**
	 * <p>compareSession.</p>
	 *
	 * @param sess1 a {@link com.drarara.xdi.license.server.model.Session} object.
	 * @param sess2 a {@link com.drarara.xdi.license.server.model.Session} object.
	 * @return a int.
	 */
	public static int compareSession(Session sess1, Session sess2) {
		// Ordering puts a null session before a present one, and a null sessionDate before a dated
		// one. Two nulls compare equal.
		int result=0;
		if(sess1==null && sess2==null) {
			result=0;
		}
		else if(sess2==null) {
			result=1;
		}
		else if(sess1==null) {
			result=-1;
		}
		else if(sess1.getSessionDate()==null && sess2.getSessionDate()==null) {
			result=0;
		}
		else if(sess2.getSessionDate()==null) {
			result=1;
		}
		else if(sess1.getSessionDate()==null) {
			result=-1;
		}
		else {
			// XMLGregorianCalendar.compare can return INDETERMINATE (2) when timezones leave the
			// order open. Callers testing > 0 treat that as greater.
			result = sess1.getSessionDate().compare(sess2.getSessionDate());
		}
		return result;
	}
	
	/**
	 * <p>isDesignerStatic.</p>
	 *
	 * @param designer a {@link com.drarara.xdi.license.server.model.Designer} object.
	 * @return a boolean.
	 */
	public static boolean isDesignerStatic(Designer designer) {
		// A designer counts as static when any one of MAC address, host name, host address or user
		// name is non-empty. A null designer throws NullPointerException.
		return ((designer.getMacAddress()!=null && !designer.getMacAddress().isEmpty()) ||
				(designer.getHostName()!=null && !designer.getHostName().isEmpty()) ||
				(designer.getHostAddress()!=null && !designer.getHostAddress().isEmpty()) ||
				(designer.getUserName()!=null && !designer.getUserName().isEmpty()));
	}
	
	/**
	 * <p>printQuery.</p>
	 *
	 * @param groupCode a {@link java.lang.String} object.
	 * @param macList a {@link java.lang.String} object.
	 * @param uuid a {@link java.lang.String} object.
	 * @param user a {@link java.lang.String} object.
	 * @param ip a {@link java.lang.String} object.
	 * @param hostName a {@link java.lang.String} object.
	 * @param os a {@link java.lang.String} object.
	 * @param jvm a {@link java.lang.String} object.
	 * @param key a {@link java.lang.String} object.
	 * @param login a {@link java.lang.String} object.
	 * @param password a {@link java.lang.String} object.
	 * @param stbVersion a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public static String printQuery(String groupCode, String macList,
			String uuid, String user, String ip,
			String hostName, String os, String jvm,
			String key, String login, String password,
			String stbVersion) {
		// Every value is printed verbatim, and nulls print as "null".
		return "Query [groupCode=" + groupCode + ", macList=" + macList + ", uuid=" + uuid + ", user=" + user
				+ ", ip=" + ip + ", hostName=" + hostName + ", os=" + os + ", jvm=" + jvm + ", key=" + key
				+ ", login=" + login + ", password=" + password
				+ ", stbVersion=" + stbVersion + "]";
	}

}
