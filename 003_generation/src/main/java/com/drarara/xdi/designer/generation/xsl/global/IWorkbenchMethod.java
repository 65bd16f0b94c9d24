/*
 * Callback with any arguments; WorkbenchInvocation stores these by id and invokes them.
 */
package com.drarara.xdi.designer.generation.xsl.global;

public interface IWorkbenchMethod {
	public Object run(Object ... args) throws Exception;
}
