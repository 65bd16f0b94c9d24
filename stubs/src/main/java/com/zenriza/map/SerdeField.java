package com.zenriza.map;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a field of a serializer. */
public interface SerdeField extends ILogicalField, IMetaData {

	boolean isInsert();

	boolean isUpdate();

	boolean isUpdateKey();
}
