/*
 * A node of ObjectList: a payload object with its id, plus public prev/next links that ObjectList
 * rewires on append and range removal.
 */
package com.zenriza.engine.objects.data.baseobjects;

public class ObjectListElem 
{
	public Object elem;
	public int elemId;
	public ObjectListElem prevElem;
	public ObjectListElem nextElem;
	
	
	public  ObjectListElem (int eId,  Object obj, ObjectListElem pElem, ObjectListElem nElem)
	{
		elem=obj;
		elemId=eId;
		prevElem=pElem;
		nextElem= nElem;		
	}
	
	public Object getElemObject() 
	{
		return elem;
	}
}
