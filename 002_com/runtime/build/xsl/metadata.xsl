<?xml version="1.0" encoding="UTF-8"?>
<!-- The metadata file of a process in a package: its configuration (ex:externalize) and the package it belongs to. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="packageId"/>
  <xsl:param name="processId"/>
  <xsl:param name="date"/>
  <xsl:param name="userName"/>

  <xsl:template match="/*">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:attribute name="packageId" select="$packageId"/>
      <xsl:attribute name="processId" select="$processId"/>
      <xsl:attribute name="date" select="$date"/>
      <xsl:attribute name="userName" select="$userName"/>
      <xsl:copy-of select="node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
