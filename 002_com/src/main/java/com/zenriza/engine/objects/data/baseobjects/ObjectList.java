/*
 * A doubly linked list of ObjectListElem nodes, each carrying an int id and an arbitrary object.
 * Elements are appended at the tail, found by id with a linear scan, and walked from getFirstElem
 * through getNextElem. removeRange unlinks a contiguous run of nodes between two ids.
 */
package com.zenriza.engine.objects.data.baseobjects;

public class ObjectList {
	ObjectListElem firstElem = null;
	ObjectListElem lastElem = null;
	int objectListSize = 0;
	int currentElem=-1;
	
	public void addElem(int eId, Object obj)
	{
		if(objectListSize == 0)
		{
			firstElem= new ObjectListElem(eId, obj, null, null);
			objectListSize++;
			lastElem=firstElem;
		}
		else
		{
			ObjectListElem tmp;
			tmp = new ObjectListElem(eId, obj, lastElem, null);
			lastElem.nextElem=tmp;
			lastElem=tmp;
			objectListSize++;		
		}			
	}
	
	/**
	 * Returns the first node whose id matches, so later nodes with a duplicate id cannot be
	 * reached this way. Returns null if no node matches.
	 */
	public ObjectListElem getElem(int id) 
	{
		for(ObjectListElem it=firstElem; it!=null; it=it.nextElem)
		{
			if(it.elemId==id)
				return it;
		}
		return null;
	}

	public ObjectListElem getFirstElem() 
	{
		return firstElem;
	}
	
	public ObjectListElem getNextElem(ObjectListElem elem) 
	{
		// Throws NullPointerException for a null argument, unlike RelationalDataFlow.getNextElem,
		// which returns the first element.
		return elem.nextElem;
	}

	/**
	 * Does nothing unless firstId is below lastId. The size drops by lastId-firstId+1, which
	 * assumes the ids in the run are consecutive; removing ids 3 to 5 subtracts 3. If no node with
	 * firstId is met before lastId, pElem stays null and everything from the head through lastId
	 * is cut.
	 */
	public void removeRange(int firstId, int lastId)
	{	
		ObjectListElem it=firstElem;
		ObjectListElem pElem=null;
		ObjectListElem nElem=null;
		boolean notOut = true;
		
		if(firstId < lastId)
			notOut= true;
		else
			notOut= false;
		
		while(it!=null && notOut)
		{	
			if(it.elemId== firstId)
				pElem=it.prevElem;
			
			if(it.elemId == lastId)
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
				objectListSize=objectListSize-(lastId-firstId+1);
				notOut=false;
			}
			
			if(notOut)
				it=it.nextElem;
		}
	}
}
