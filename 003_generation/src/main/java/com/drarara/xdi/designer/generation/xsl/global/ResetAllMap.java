/*
 * Command-line entry that clears the default and named maps through Variables.resetAllMap.
 */
package com.drarara.xdi.designer.generation.xsl.global;

public class ResetAllMap {
		
	public static void main(String[] args) {
		Variables.resetAllMap();
	}


}
