package com.zenriza.map;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a field of a datastore. */
public interface Field extends ILogicalField, IMetaData {

	Field getParent();

	boolean isInsert();

	boolean isUpdate();

	boolean isUpdateKey();

	boolean isExtraStatic();

	RejectNullValueType getRejectNullValue();
}
