/*
 * A mutable holder for a script condition's boolean value, script texts and parsing state.
 */
package com.zenriza.engine.main.scripting;

@SuppressWarnings("javadoc")
public class ScriptConditionI {
	public boolean bValue;
	public String sScript;
	public String sOriginScript;
	/** Parsing state, 0 initially */
	public int iState = 0;
}
