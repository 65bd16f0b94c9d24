/*
 * Directed link between two static actions, with a type, a mandatory value, an id, an optional
 * condition and an optional bind type. The type string decides which source outcomes the link
 * covers, and setting a bind type marks the source and target actions as bound ends.
 */
package com.zenriza.engine.main.action.statics;

public class LinkStatic {
	public ActionStatic getSource() {
		return this.source;
	}

	public ActionStatic getTarget() {
		return this.target;
	}

	public String getType() {
		return this.type;
	}

	public Integer getMandatory() {
		return this.mandatory;
	}

	public String getId() {
		return this.id;
	}

	ActionStatic source;
	ActionStatic target;
	String type;
	Integer mandatory;
	String id;
	private String condition;
	private String bindType;

	public LinkStatic(ActionStatic source, ActionStatic target, String type,
			Integer mandatory, String id) {
		super();
		this.source = source;
		this.target = target;
		this.type = type;
		this.mandatory = mandatory;
		this.id = id;
	}

	/**
	 * Call by the session parsing step
	 * 
	 * @param nodeValue
	 */
	public void setCondition(String nodeValue) {
		this.condition = nodeValue;
	}

	public String getCondition() {
		return this.condition;
	}

	public boolean isBind() {

		if (this.bindType != null) {
			return true;
		}
		return false;
	}

	/**
	 * Call by the session parsing step
	 * 
	 * @param bindType
	 */
	public void setBindType(String bindType) {
		this.bindType = bindType;
		// Both ends are marked whatever bindType is passed.
		this.source.setSrcBindedAction(true);
		this.target.setTrgBindedAction(true);
	}

	public String getBindType() {
		return this.bindType;
	}

	/**
	 * True for "OK", "ANY" and "OK_KO", the types that cover a successful source.
	 */
	public boolean isAnyOrOk() {
		if (this.type.equals("OK") || this.type.equals("ANY")
				|| this.type.equals("OK_KO")) {
			return true;
		}

		return false;
	}

	/**
	 * True for "KO", "ANY" and "OK_KO", the types that cover a failed source.
	 */
	public boolean isAnyOrKo() {
		if (this.type.equals("KO") || this.type.equals("ANY")
				|| this.type.equals("OK_KO")) {
			return true;
		}

		return false;
	}

	/**
	 * True for any of the four known types; any other string, such as "", gives false.
	 */
	public boolean isAll() {
		if (this.type.equals("KO") || this.type.equals("OK")
				|| this.type.equals("ANY") || this.type.equals("OK_KO")) {
			return true;
		}

		return false;
	}

	public void clear() throws Exception {
		// Only the action references are dropped; type, id, condition and bind type stay.
		this.source = null;
		this.target = null;
	}

}
