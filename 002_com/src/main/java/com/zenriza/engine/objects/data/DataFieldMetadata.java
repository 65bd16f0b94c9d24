/*
 * Describes one column with an Integer id, a name and an int type code, as registered by
 * RelationalDataFlow.addColumnDesc.
 */
package com.zenriza.engine.objects.data;

public class DataFieldMetadata {
	public Integer fieldId;
	public String fieldName;
	public int fieldType;
	
	/**
	 * Leaves fieldId and fieldName null and fieldType 0.
	 */
	DataFieldMetadata(){}
	
	DataFieldMetadata(Integer fId, String fName, int fType)
	{
		try
		{
			fieldId=fId;
			fieldName=fName;
			fieldType=fType;
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Returns 1 after storing the name, or -1 if the catch block runs.
	 */
	int setName(String name)
	{
		try
		{
			fieldName=name;
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
			return -1;			
		}
		return 1;
	}
	
	String getName()
	{
		return fieldName;
	}
}
