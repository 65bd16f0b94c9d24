/*
 * Declares an empty public class with no fields or methods.
 */
package com.drarara.xdi.designer.generation.xsl.global;

public class CopyAnt {

}
