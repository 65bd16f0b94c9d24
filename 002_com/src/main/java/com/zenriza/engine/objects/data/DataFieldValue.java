/*
 * Holds a single column value as a boxed object plus an int type code. A typed setValue overload
 * fills it, and the matching typed getter or getValueIntoString reads it back. The type code
 * chooses the cast in getValueIntoString, so the code passed to setValue must agree with the
 * overload used. A null reference given to an object overload leaves fieldValue untouched and sets
 * isNullValue, which lets the text conversion tell a null from an empty value. The overloads and
 * getters for arrays, byte arrays, LOBs, refs and plain objects have empty bodies or return null.
 */
package com.zenriza.engine.objects.data;

import com.zenriza.engine.objects.data.baseobjects.Int;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class DataFieldValue 
{
	/**
	 * A java.sql.Types code. It is 0 until a setter runs, and 0 matches no case in the
	 * getValueIntoString switch.
	 */
	int typeOfValue = 0;
	Object fieldValue = null;
	/**
	 * Set to true only by object overloads given null. No code resets it to false, so it stays
	 * true after a later non-null set.
	 */
	boolean isNullValue=false;
	
	// Set Value methods 
	public void setValue(Array aValue, int typeValue){	}

	public void setValue(byte[] bValue, int typeValue){	}
			
	public void setValue(byte bValue, int typeValue)
	{
		typeOfValue=typeValue;
		// Boxes the primitive so getByteValue can cast fieldValue back. The type code is stored as
		// given and never checked against the value.
		fieldValue= new Byte(bValue);
	}
	
	public void setValue(short sValue, int typeValue) 
	{
		typeOfValue=typeValue;
		fieldValue= new Short(sValue);
	}
	
	public void setValue(int iValue, int typeValue) 
	{
		typeOfValue=typeValue;
		// Stored as the Int type from baseobjects, not java.lang.Integer, so getIntValue and the
		// INTEGER case cast to Int.
		fieldValue= new Int(iValue);
	}
		
	public void setValue(long lValue, int typeValue) 
	{
		typeOfValue=typeValue;
		fieldValue= new Long(lValue);
	}
		
	public void setValue(float fValue, int typeValue) 
	{
		typeOfValue=typeValue;
		fieldValue= new Float(fValue);
	}
					
	public void setValue(double dValue, int typeValue) 
	{
		typeOfValue=typeValue;
		fieldValue= new Double(dValue);
	}
			
	public void setValue(BigDecimal value, int typeValue) 
	{
		typeOfValue=typeValue;
		if(value != null){
			// Multiplying by one returns a new BigDecimal with the same value and scale; for
			// example 2.50 times 1 gives 2.50, since the scales 2 and 0 add to 2.
			fieldValue= value.multiply(new BigDecimal("1"));
		}
		else
		{
			isNullValue=true;
		}
	}
			
	public void setValue(boolean value,	int typeValue) 
	{
		typeOfValue=typeValue;
		fieldValue= new Boolean(value);
	}
			
	public void setValue(Clob clobValue, int typeValue)	{	}		
	public void setValue(Blob blobValue, int typeValue) {	}
	
	public void setValue(String value, int typeValue) 
	{
		typeOfValue=typeValue;
		if(value!=null)
		{
			// Creates a distinct String object with the same characters.
			fieldValue= new String(value);
		}
		else
		{
			isNullValue=true;
		}
	}
			
	public void setValue(Date value, int typeValue) 
	{
		typeOfValue=typeValue;
		if (value != null)
		{
			// Stores a clone, so later changes to the caller's Date object do not change the held
			// value. The Time and Timestamp overloads below do the same.
			fieldValue=((Date) value).clone();
		}
		else
		{
			isNullValue=true;
		}
	}
			
	public void setValue(Time value, int typeValue) 
	{
		typeOfValue=typeValue;
		if(value != null){
			fieldValue=((Time) value).clone();
		}
		else
		{
			isNullValue=true;
		}
	}
			
	public void setValue(Timestamp value, int typeValue)
	{
		typeOfValue=typeValue;
		if(value != null){
			fieldValue=((Timestamp) value).clone();
		}
		else
		{
			isNullValue=true;
		}
	}
	
	public void setValue(Ref refValue, int typeValue) {	}

	public void setValue(Object objectValue, int typeValue) 	{	}
	
	
	//Get Value Methods
	public Array getArrayValue() 
	{
		return null;
	}
			
	public byte[] getByteTValue() 
	{
		return null;
	}
	
	/**
	 * The cast and auto-unboxing throw ClassCastException if another overload filled fieldValue,
	 * and NullPointerException if it is null. The other primitive getters behave the same way.
	 */
	public byte getByteValue() 
	{
		Byte value;
	 	value=(Byte) fieldValue;
		return value;
	}
	
	public short getShortValue() 
	{
		Short value;
		value=(Short) fieldValue;
		return value;
	}
	
	public int getIntValue() 
	{
		Int value;
		value=(Int) fieldValue;
		return value.intValue();
	}
	
	public long getLongValue() 
	{
		Long value;
		value=(Long) fieldValue;
		return value;
	}
	
	public float getFloatValue() 
	{
		Float value;
		value=(Float) fieldValue;
		return value;
	}
					
	public double getDoubleValue() 
	{
		Double value;
		value=(Double) fieldValue;
		return value;
	}
			
	/**
	 * Object-typed getters such as this one return null instead of throwing when fieldValue is
	 * null.
	 */
	public BigDecimal getBigDecimalValue () 
	{
		BigDecimal value;
		value=(BigDecimal) fieldValue;
		return value;
	}
			
	public boolean getBooleanValue() 
	{
		Boolean value;
		value=(Boolean) fieldValue;
		return value;
	}
			
	public Clob getClobValue() 
	{
		return null;
	}		
	
	public Blob getBlobValue() 
	{
		return null;
	}
	
	public String getStringValue() 
	{
		String value;
		value= (String) fieldValue;
		return value;
	}
			
	public Date getDateValue() 
	{
		Date value;
		value= (Date) fieldValue;
		return value;
	}
			
	public Time getTimeValue() 
	{
		Time value;
		value=(Time) fieldValue;
		return value;
	}
			
	public Timestamp getTimestampValue()
	{
		Timestamp value;
		value=(Timestamp) fieldValue;
		return value;
	}	
	
	public Ref getRefValue() { return null; }

	public Object getObjectValue() 	{ return null; }
	
	/**
	 * Returns null only when a null was set through an object overload. It returns an empty string
	 * when nothing was stored or the type code has no case, and otherwise the value's text. For
	 * example, setValue(new BigDecimal("3.10"), Types.DECIMAL) yields "3.10", while the same value
	 * stored with Types.VARCHAR throws ClassCastException at the String cast.
	 */
	public String getValueIntoString()
	{
		String ret="";
		
		if (fieldValue == null)
		{
			return isNullValue ? null : ret;
		}
		
		switch (typeOfValue) 
		{
			// Each case casts to the class its setter stores. FLOAT and REAL both expect Float,
			// NUMERIC and DECIMAL expect BigDecimal, and CHAR, VARCHAR and LONGVARCHAR expect
			// String.
			case Types.BIT: ret=((Boolean) fieldValue).toString(); break;
			case Types.TINYINT: ret=((Byte) fieldValue).toString(); break;
			case Types.SMALLINT: ret=((Short) fieldValue).toString(); break;
			case Types.INTEGER: ret=((Int) fieldValue).toString(); break;
			case Types.BIGINT: ret=((Long) fieldValue).toString(); break;
			case Types.FLOAT: ret=((Float) fieldValue).toString();break;
			case Types.REAL:ret=((Float) fieldValue).toString(); break;
			case Types.DOUBLE:ret=((Double) fieldValue).toString(); break;
			case Types.NUMERIC:ret=((BigDecimal) fieldValue).toString();break;
			case Types.DECIMAL:ret=((BigDecimal) fieldValue).toString();break;
			case Types.CHAR: ret=(String) fieldValue; break;
			case Types.VARCHAR: ret=(String) fieldValue; break;
			case Types.DATE:ret=((Date) fieldValue).toString(); break;
			case Types.TIME:ret=((Time) fieldValue).toString(); break;
			case Types.TIMESTAMP:ret=((Timestamp) fieldValue).toString(); break;
			case Types.LONGVARCHAR:ret=(String) fieldValue;break;
		}
		
		return ret;
	}
}
