/*
 * One row of a relational data flow. It holds a fixed-size array of DataFieldValue cells indexed
 * by column number, a record id, and prev/next links that RelationalDataFlow sets to chain records
 * into a doubly linked list. Equality and hash code depend only on recordId.
 */
package com.zenriza.engine.objects.data;

public class RelationalRecord {
	DataFieldValue[] lstValues;
	public int recordId;
	public RelationalRecord prevElem=null;
	public RelationalRecord nextElem=null;
	
	public RelationalRecord(int id, int nbColumns, RelationalRecord pElem, RelationalRecord nElem){
		recordId=id;
		lstValues=new DataFieldValue[nbColumns];
		prevElem=pElem;
		nextElem=nElem;
	}
		
	void setId(int id){
		recordId=id;
	}
	
	public void addValue(int nColumn, Object oValue)
	{
		// Throws ClassCastException for anything other than a DataFieldValue or null. Throws
		// ArrayIndexOutOfBoundsException for an index outside 0 to nbColumns-1.
		lstValues[nColumn]=(DataFieldValue) oValue;
	}

	public Object getValue(int nColumn){
		Object o=null;
		
		try{
			// An out-of-range index is caught, a message is printed to standard output, and null
			// is returned.
			o=lstValues[nColumn];}
		catch (Exception e)
		{
			
			System.out.println(Messages.getString("RelationalRecord.0"));
		}
		return o;
	}
	
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + recordId;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final RelationalRecord other = (RelationalRecord) obj;
		if (recordId != other.recordId)
			return false;
		return true;
	}
		
	/**
	 * Clears the value held in each non-null cell, but keeps the cells themselves, the links and
	 * the id.
	 */
	public void destroy() {
		for(int i=lstValues.length -1; i>=0; i--){
			if (lstValues[i] != null)
				lstValues[i].fieldValue=null;
		}
	}
}
