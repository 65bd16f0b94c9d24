<?xml version="1.0" encoding="UTF-8"?>
<!--
  The delivery of a compiled process (__finalProc.proc of OneProcCompilation): each process (the main one, then its
  sub-processes) lists its steps (action codes and sub-processes, named by their path) and the links between them.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:proc="http://www.example.org/proc"
    exclude-result-prefixes="proc">
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>
  <xsl:param name="conf" select="''"/>
  <xsl:param name="allowedScriptErrors" select="'false'"/>
  <xsl:param name="allowedVariableErrors" select="'false'"/>

  <xsl:template match="/*">
    <delivery id="{@id}" configurationCode="{$conf}" allowedScriptErrors="{$allowedScriptErrors}"
        allowedVariableErrors="{$allowedVariableErrors}">
      <xsl:copy-of select="@dynamicName"/>
      <xsl:copy-of select="*[local-name() = 'connection']" copy-namespaces="no"/>
      <xsl:apply-templates select="parameter"/>
      <xsl:copy-of select="altId"/>
      <xsl:apply-templates select="." mode="process">
        <xsl:with-param name="path" select="string(@name)"/>
      </xsl:apply-templates>
    </delivery>
  </xsl:template>

  <xsl:template match="*" mode="process">
    <xsl:param name="path"/>
    <process actionName="{$path}" isBeginProcess="{empty(parent::*)}" id="{@id}">
      <xsl:for-each select="actionCode | subProcess">
        <step type="{if (self::subProcess) then 'Process' else 'ActionCode'}" actionName="{$path}/{@name}" id="{@id}"
            toleratedError="{(@toleratedError, 'false')[1]}" nbCycles="{(@nbCycles, '1')[1]}" isBeginAction="{@isBeginAction}">
          <xsl:copy-of select="@technology | @module | @dynamicName | @semaphoreName | @encrypted | @restartPoint | @stopBindOnError | @metaInf"/>
          <xsl:apply-templates select="parameter"/>
          <xsl:copy-of select="altId"/>
          <xsl:value-of select="resultCode"/>
        </step>
      </xsl:for-each>
      <xsl:for-each select="(actionCode | subProcess)/(link | bindLink)">
        <link id="{@id}" sourceName="{$path}/{../@name}" targetName="{$path}/{../../*[@id = current()/@targetId]/@name}"
            type="{(@executionType, 'OK')[1]}" mandatory="{(@mandatory, '1')[1]}">
          <xsl:copy-of select="@bindType"/>
          <xsl:if test="@executionCondition">
            <xsl:attribute name="linkCondition" select="@executionCondition"/>
          </xsl:if>
        </link>
      </xsl:for-each>
    </process>
    <xsl:for-each select="subProcess">
      <xsl:apply-templates select="." mode="process">
        <xsl:with-param name="path" select="concat($path, '/', @name)"/>
      </xsl:apply-templates>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="parameter">
    <parameter vName="{@name}" type="{@type}" value="{@value}">
      <xsl:copy-of select="@input | @output | @fault"/>
    </parameter>
  </xsl:template>
</xsl:stylesheet>
