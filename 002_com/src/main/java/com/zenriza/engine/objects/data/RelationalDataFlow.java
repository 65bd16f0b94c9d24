package com.zenriza.engine.objects.data;

import java.util.HashMap;

/**
 * A doubly linked list of records plus column metadata indexed both by id and by name.
 */
public class RelationalDataFlow {
	RelationalRecord firstElem = null;
	RelationalRecord lastElem = null;
	int dataFlowSize=0;
	HashMap lstFieldsById= new HashMap();
	public HashMap lstFieldsByName= new HashMap();
	
	/**
	 * constructor
	 *
	 */
	public RelationalDataFlow()
	{
		dataFlowSize=0;
		firstElem=null;
		lastElem=null;
	}

	/**
	 * create a new record
	 * 
	 * @param rId
	 * @param nbColumns
	 * @return RelationnalRecord
	 */
	public RelationalRecord newRecord(int rId, int nbColumns) {
		RelationalRecord tmp;
		if (dataFlowSize==0){
			tmp= new RelationalRecord(rId, nbColumns, null, null);
			firstElem=tmp;
			dataFlowSize++;
			lastElem=firstElem;
		}
		else{
			tmp =new RelationalRecord(rId, nbColumns, lastElem, null);
			lastElem.nextElem=tmp;
			lastElem=tmp;
			dataFlowSize++;
		}
		return tmp;
	}

	/**
	 * 
	 * @return first elem of the dataFlow
	 */
	public RelationalRecord getFirstElem() 
	{
		return firstElem;
	}

	/**
	 * 
	 * @param elem
	 * @return if elem is not NULL, the record following it, else the first elem
	 */
	public RelationalRecord getNextElem(RelationalRecord elem) 
	{
		if(elem == null)
		{
			return firstElem;
		}
		else
		{	
			return elem.nextElem; 
		}
	}
	
	/**
	 * return records specified by parameters recordId 
	 * 
	 * @param id
	 * @return the matching record, or null
	 */
	public RelationalRecord getElem(int id) 
	{
		for(RelationalRecord it=firstElem; it!=null ; it=it.nextElem)
		{
			if(it.recordId==id)
				return it;
		}
		return null;
	}
	
	/**
	 * remove records from the first recordID to the last.
	 * 
	 * @param firstId
	 * @param lastId
	 */
	public void removeRange(int firstId, int lastId)
	{	
		RelationalRecord it=firstElem;
		RelationalRecord pElem=null;
		RelationalRecord nElem=null;
		boolean notOut = true;
		
		if(firstId < lastId)
			notOut= true;
		else
			notOut= false;
		
		while(it!=null && notOut)
		{	
			if(it.recordId== firstId)
			{
				pElem=it.prevElem;
			}
			
			if(it.recordId == lastId)
			{
				nElem=it.nextElem;
				if(pElem !=null)
					pElem.nextElem=nElem;
				else
					firstElem=nElem;
				if(nElem !=null)
					nElem.prevElem=pElem;
				else
					lastElem=pElem;
				dataFlowSize=dataFlowSize-(lastId-firstId+1);
				notOut=false;
			}
			
			if(notOut)
				it=it.nextElem;
		}
	}
	
	
	public void destroy() 
	{
	}

	/**
	 * Add DataFieldMetatdata objects on HashMap to retain fields definition.
	 * define a fields of DataFieldMetadata
	 * 
	 * @param fId
	 * @param fName
	 * @param fType
	 */
	public void addColumnDesc(Integer fId, String fName, int fType) 
	{
		DataFieldMetadata dField = new DataFieldMetadata(fId,fName,fType);
		lstFieldsById.put(fId, dField);
		lstFieldsByName.put(fName, dField);
	}

	/**
	 * 
	 * @return HashMap of fields retains
	 */
	public HashMap getLstFieldsByName() 
	{
		return lstFieldsByName;
	}
	
	 
	/**
	 * 
	 * @return number of fields retains
	 */
	public int getNbFieds() 
	{
		return lstFieldsById.size();
	}
	
	/**
	 * 
	 * @param fId
	 * @return metadata of one fieldId
	 */
	public DataFieldMetadata getField(Integer fId)
	{
		return (DataFieldMetadata) lstFieldsById.get(fId);
	}
	
	/**
	 * 
	 * @param fName
	 * @return metadata of one fieldName
	 */
	public DataFieldMetadata getField(String fName)
	{	
		DataFieldMetadata df;
		if (lstFieldsByName.containsKey(fName))
			df = (DataFieldMetadata) lstFieldsByName.get(fName);	
		else
			df =null;
		
		return df;
	}
}
