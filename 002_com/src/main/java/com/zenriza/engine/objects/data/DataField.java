/*
 * Holds one named value together with a textual type tag. Package-private constructors and setters
 * fill the three fields, getters read back the data and the name, and no getter exposes the type
 * tag.
 */
package com.zenriza.engine.objects.data;

public class DataField {
	Object fieldData;
	String fieldName;
	String fieldType;
	
	DataField(String name, Object data, String type)
	{
		try
		{
			fieldData=data;
			fieldName=name;
			fieldType =type;
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Leaves fieldData null until setData is called.
	 */
	DataField(String name, String type)
	{
		try
		{
			fieldName=name;
			fieldType =type;
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Returns 1 after storing the reference; the -1 result is reached only if the catch block
	 * runs, after the message is printed to standard error.
	 */
	int setData(Object data)
	{
		try
		{
			fieldData=data;
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
			return -1;			
		}
		return 1;
	}
	
	/**
	 * Same contract as setData: 1 after storing, -1 only from the catch block.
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
	
	Object getData()
	{
		return fieldData;
	}
	
	String getName()
	{
		return fieldName;
	}
}
