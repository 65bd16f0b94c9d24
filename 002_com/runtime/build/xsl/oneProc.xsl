<?xml version="1.0" encoding="UTF-8"?>
<!--
  The flattened process (.oneProc.proc) that OneProcCompilation compiles, from a process of one file (actionProcessRef
  to other files are not inlined here): the process, with the id it is compiled under (altId of origin compilation).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@* | node()">
    <xsl:copy>
      <xsl:apply-templates select="@* | node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="/*">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:if test="not(altId[@origin = 'compilation'])">
        <altId origin="compilation" value="{@id}"/>
      </xsl:if>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
