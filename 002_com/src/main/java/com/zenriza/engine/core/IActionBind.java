package com.zenriza.engine.core;

import java.util.Map;

/**
 * Bind between a source action and the actions reading its rows.
 */
public interface IActionBind {

	void reset();

	void clear() throws Exception;

	void addBindedObject(Object obj);

	Map getLstBindedActions();

	void modifyConsummation(String aName, int value);

	void setBindActif(boolean actif);

	Object getBindedObject();

	void notifyFetch();

	String getBindType();
}
