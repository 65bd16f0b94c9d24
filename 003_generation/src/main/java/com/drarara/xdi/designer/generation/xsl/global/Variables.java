/*
 * Keeps process-wide static state for callers to set and read later: a string, an integer and a
 * string list, a default string map, named maps of strings or nodes, Saxon values and metadata
 * link path stacks keyed by QName, and a properties map. Each value lives until a reset method
 * replaces or clears its container. The default and named maps are created lazily, some even on a
 * read. addVariableToStackFrame writes a value straight into the local variables of a running
 * Saxon context.
 */
package com.drarara.xdi.designer.generation.xsl.global;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;

/**
 * Allow to implement an access point on variable on map.
 *
 */
public class Variables {
	//CHECKSTYLE:OFF
	public static String string="";
	public static int integer;
	/**
	 * List(String) corresponding to set:stringList to pass a lexical list in xsl.
	 */
	public static ArrayList<String> stringList = new ArrayList<String>();
	/**
	 * Structure that can contain variables.
	 */
	public static Map<String,String> map;
	//CHECKSTYLE:ON
	public static Map<String,Map> allMaps  = new HashMap<String,Map>();
	
	/**
	 * Keyed by QName.valueOf(name), so "{uri}local" and a plain "local" are different keys; a null
	 * name makes QName.valueOf throw IllegalArgumentException.
	 */
	public static  Map<QName,ValueRepresentation> valueRepresentationMap = new HashMap<QName,ValueRepresentation>();
	
	public static  Map<QName,MetaDataLinkPath> metaDataLinkPathMap = new HashMap<QName,MetaDataLinkPath>();
	
	private static Map<String,String> metaDataLinkPathIdMap = new HashMap<String,String>();
	
	/**
	 * Stays null until resetProperties, so getProperties can return null, while getProperty checks
	 * and returns null.
	 */
	static Map<String,String> properties;
	public static void resetVariableSet(){
		valueRepresentationMap = new HashMap<QName,ValueRepresentation>();
	}
	
	public static void resetProperties() {
		properties = new HashMap<String,String>();
	}
	
	public static Map<String,String> getProperties() {
		return properties;
	}
	
	public static String getProperty(String prop) {
		if (properties!=null) {
			return properties.get(prop);
		}
		return null;
	}
	
	// usage of the only one keys
	public static List getMapKeys() {
		if (map == null)
			return Collections.EMPTY_LIST;
		List list = new ArrayList();
		list.addAll(map.keySet());
		return list;
	}
	
	public static void resetMetaDataLinkSet(){
		metaDataLinkPathMap = new HashMap<QName,MetaDataLinkPath>();
	}
	
	/**
	 * Stack of values per name: each addValue pushes a value under a fresh random UUID, and
	 * currentValue is always the last remaining one.
	 */
	class MetaDataLinkPath{
		String currentValue;
		List<String> precValues = new ArrayList<String>();
		List<String> precIds = new ArrayList<String>();

		String addValue(String value){
			String id =UUID.randomUUID().toString();
			precValues.add(value);
			precIds.add(id);
			currentValue = value;
			return id;
		}
		
		/**
		 * Removes by id at any depth; with values a (id1) and b (id2), removing id1 leaves b
		 * current, then removing id2 sets null. An unknown id gives index -1 and remove throws
		 * IndexOutOfBoundsException.
		 */
		void removeValue(String id){
			int index = precIds.indexOf(id);
			precIds.remove(index);
			precValues.remove(index);
			if (precValues.size()>0){
				currentValue=precValues.get(precValues.size()-1);
			}
			else{
				currentValue=null;
			}
		}

		public boolean isEmpty() {
			return precIds.isEmpty();
		}
	}
	
	/**
	 * Enclosing instance needed to create the non-static inner MetaDataLinkPath objects.
	 */
	static Variables INSTANCE = new Variables();
	public static String addMetaDataLinkPath(String name,String value){
		if (name!=null){
			MetaDataLinkPath mdlp = metaDataLinkPathMap.get(QName.valueOf(name));
			if (mdlp==null){
				mdlp = INSTANCE.new MetaDataLinkPath();
				metaDataLinkPathMap.put(QName.valueOf(name),mdlp);
			}
			String id = mdlp.addValue(value);
			return id;
		}
		return null;
	}
	
	public static String getMetaDataLinkPath(String name){
		if (name!=null){
			MetaDataLinkPath mdlp = metaDataLinkPathMap.get(QName.valueOf(name));
			if (mdlp!=null){
				return mdlp.currentValue;
			}
		}
		return null;
	}
	
	/**
	 * An emptied stack is dropped from the map, so later reads of that name return null.
	 */
	public static void removeMetaDataLinkPath(String name,String id){
		if (name!=null){
			MetaDataLinkPath mdlp = metaDataLinkPathMap.get(QName.valueOf(name));
			if (mdlp!=null){
				mdlp.removeValue(id);
				if (mdlp.isEmpty()){
					metaDataLinkPathMap.remove(QName.valueOf(name));
				}
			}
		}
	}
	
	public static void addVariable(String name,ValueRepresentation value){
		valueRepresentationMap.put(QName.valueOf(name),value);
	}
	
	public static ValueRepresentation getVariable(String name){
		return valueRepresentationMap.get(QName.valueOf(name));
	}
	
	public static void addMap(String key,String value){
		if (map==null){
			resetMap();
		}
		map.put(key,value);
	}
	
	/**
	 * Even a read creates the default map when it is still null.
	 */
	public static String getMapValue(String key){
		if (map==null){
			resetMap();
		}
		String value = map.get(key);
		return value;
	}
	
	public static List getMapKeys(String mapName) {
		Map map = allMaps.get(mapName);
		if (map == null)
			return Collections.EMPTY_LIST;
		List list = new ArrayList();
		list.addAll(map.keySet());
		return list;
	}

	public static void resetMap()
	{

		// A TreeMap keeps keys sorted for getMapKeys and rejects a null key on put.
		map = new TreeMap<String,String>();
		
	}
	
	/**
	 * Only the default and named maps are reset; the QName maps, properties, string and string
	 * list keep their contents.
	 */
	public static void resetAllMap() {
			resetMap();
			if (allMaps != null)
				allMaps.clear();
	}
	
	public static void resetMap(String name)
	{
		
		Map map = new TreeMap<String,String>();
		allMaps.put(name, map);
		
	}
	
	public static void putMapValue(String mapName,String key,String value)
	{
		Map map = allMaps.get(mapName);
		if (map==null)
		{
			resetMap(mapName);
		}
		// Re-read because resetMap stored a new map while the local variable is still null.
		map = allMaps.get(mapName);
		map.put(key, value);
	}
	
	public static void putMapNode(String mapName,String key,NodeInfo value)
	{
		Map map = allMaps.get(mapName);
		if (map==null)
		{
			resetMap(mapName);
		}
		map = allMaps.get(mapName);
		map.put(key, value);
	}
	
	public static NodeInfo getMapNode(String mapName,String key)
	{
		Map map = allMaps.get(mapName);
		// A lookup on an unknown name registers an empty map under it before returning null.
		if (map==null)
		{
			resetMap(mapName);
			return null;
		}
		return (NodeInfo) map.get(key);
	}
	
	public static String getMapValue(String mapName,String key)
	{
		Map map = allMaps.get(mapName);
		if (map==null)
		{
			resetMap(mapName);
			return null;
		}
		return (String) map.get(key);
	}
	
	public static void setString(String str)
	{
		string=str;
	}
	
	public static void setString(int indice,String str)
	{
		// An index past the end appends instead: on an empty list, setString(5, "x") stores "x" at
		// index 0.
		if (stringList.size()<indice+1)
		{
			stringList.add(str);
		}
		else
		{
			stringList.set(indice, str);
		}
	}
	
	public static String getString(int indice)
	{
		return stringList.get(indice);
	}
	
	public static String getString()
	{
		return string;
	}
	
	public static void setInteger(int i)
	{
		integer=i;
	}
	
	public static int getInteger()
	{
		return integer;
	}

	/**
	 * Allow a global variable based on the new local context.
	 * @param context
	 * @param varName set with clarkName
	 * @param val
	 */
	public static void addVariableToStackFrame (XPathContext context,
			String varName,
			ValueRepresentation val
	) {
		XPathContext c = context;
		XPathContext ca = c.getCaller();
		// Uses this context if it is an XPathContextMajor, else its caller if that one is;
		// otherwise nothing is written.
		XPathContextMajor cFinal =  (c instanceof XPathContextMajor ? (XPathContextMajor)c : ca instanceof XPathContextMajor ? (XPathContextMajor) ca : null);
		if (cFinal != null) {
			StackFrame oldstack = cFinal.getStackFrame();
			oldstack.getStackFrameMap();
			int position = -1;
			int index = -1;
			// Scans the frame's variable names for the Clark name; position ends at the last
			// matching slot.
			for (Object key : oldstack.getStackFrameMap().getVariableMap()) {
				index++;
				if (key instanceof StructuredQName && key.equals(StructuredQName.fromClarkName(varName)))
					position = index;
			}
			if (position == -1) {
				 position = oldstack.getStackFrameMap().allocateSlotNumber(StructuredQName.fromClarkName(varName));

				 // The values array is copied into one that is one longer and reinstalled with the
				 // same frame map, so the newly allocated slot has room.
				 ValueRepresentation[] vars = oldstack.getStackFrameValues();
				 ValueRepresentation[] newvars = new ValueRepresentation[vars.length + 1];
				 System.arraycopy(vars, 0, newvars, 0, vars.length);
				 cFinal.setStackFrame(oldstack.getStackFrameMap(), newvars);
			}
			
				cFinal.setLocalVariable(position, val);
		}
	}
	
}
