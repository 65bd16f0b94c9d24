package com.drarara.xdi.designer.generation.xsl.global;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkbenchInvocation {
	
	/**
	 * Must be assigned and filled through addMethod before any static call, otherwise a
	 * NullPointerException follows.
	 */
	static public WorkbenchInvocation INSTANCE;
	
	/**
	 * A plain HashMap with no synchronization.
	 */
	Map<String, IWorkbenchMethod> map = new HashMap<>();
	
	/**
	 * Methods are registered under these values. Note that clearImage's value is "clearImages".
	 */
	public static final String
		buildImageMethodIds = "buildImageMethodIds",
		getRawLocationURI = "getRawLocationURI",
		buildActionCodeImage = "buildActionCodeImage",
		getLocalLocationURI = "getLocalLocationURI",
		resolveEclipseVariable = "resolveEclipseVariable",
		datastorePhysicalName = "datastorePhysicalName",
		isTemplate = "isTemplate",
		clearImage = "clearImages",
		buildLevelCodeImage = "buildLevelCodeImage";
	
	
	public static String clearImages() throws Exception {
		IWorkbenchMethod method = INSTANCE.map.get(clearImage);
		// Methods behind String-returning calls must return a String or null, otherwise the cast
		// throws ClassCastException.
		return (String)method.run();
	}

	/**
	 * create an image from XSL and picture which contain the hierarchical tree of the description.
	 * @param levelDeftType
	 * @param fileOutputPath
	 * @return
	 * @throws Exception
	 */
	public static String buildLevelCodeImage(String levelDeftType, String fileOutputPath) throws Exception{
		IWorkbenchMethod method = INSTANCE.map.get(buildLevelCodeImage);
		return (String)method.run(levelDeftType, fileOutputPath);
	}
	
	/**
	 * Return the datastore physical name from his Physical Schema and dataschema.
	 * @param datastoreAlias
	 * @param datastoreId
	 * @param mappingId
	 * @return
	 * @throws Exception
	 */
	public static String datastorePhysicalName(String datastoreAlias, String datastoreId, String mappingId) throws Exception{
		IWorkbenchMethod method = INSTANCE.map.get(datastorePhysicalName);
		return (String)method.run(datastoreAlias, datastoreId, mappingId);
	}
	
	public static String isTemplate(String fileURI) throws Exception{
		IWorkbenchMethod method = INSTANCE.map.get(isTemplate);
		return (String)method.run(fileURI);
	}
	
	/**
	 * create a path image in each core project
	 * @param ids
	 * @param picture
	 * @throws Exception
	 */
	public static void buildImages(List<String> ids, String picture) throws Exception {
		IWorkbenchMethod method = INSTANCE.map.get(buildImageMethodIds);
		// The list is passed as one argument, so the method receives it in args[0].
		method.run(ids, picture);
		return;
	}	
	
	/**
	 * return absolute path (globals variables used) based on the ids
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static String getRawLocationURI(String id)  throws Exception {
		IWorkbenchMethod method = INSTANCE.map.get(getRawLocationURI);
		return (String)method.run(id);
	}
	
	/**
	 * return relative path (no globals variables used) based on the id
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static String getLocalLocationURI(String id)  throws Exception{
		IWorkbenchMethod method = INSTANCE.map.get(getLocalLocationURI);
		return (String)method.run(id);
	}
	
	/**
	 * create an image during the progres from the extension workbench order and action extension points
	 * @param technology
	 * @param enable
	 * @param file
	 * @param large
	 * @throws Exception
	 */
	public static void buildActionCodeImage(String technology, String enable, String file, String large) throws Exception{
		IWorkbenchMethod method = INSTANCE.map.get(buildActionCodeImage);
		method.run(technology, enable, file, large);
	}
	
	/**
	 * return string contain a variable like ${workspace_loc}(defined by Paths.properties)
	 * or ${resource_loc} if the variable was already used in the entry string.
	 * @param expression
	 * @throws Exception
	 */

	public static String resolveEclipseVariable(String expression) throws Exception {
		IWorkbenchMethod method = INSTANCE.map.get(resolveEclipseVariable);
		return (String)method.run(expression);
	}
	
	/**
	 * we use INSTANCE that prepare object, it must be initialized before used.
	 * @param id
	 * @param method
	 */
	public void addMethod(String id, IWorkbenchMethod method) {
		// A second registration with the same id replaces the first.
		map.put(id, method);
	}
	
}
