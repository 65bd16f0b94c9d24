/*
 * Declares an empty public class with no members.
 */
package com.drarara.xdi.designer.generation.xsl.sql;

public class SQLApi {
}
