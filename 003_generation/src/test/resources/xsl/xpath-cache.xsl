<?xml version="1.0" encoding="UTF-8"?>
<!-- Xpath keeps the result of a code per node id until the next stylesheet is compiled -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:mdj="java:com.drarara.xdi.designer.generation.xsl.global.Functions" exclude-result-prefixes="#all">
  <xsl:output omit-xml-declaration="yes"/>
  <xsl:param name="other"/>
  <xsl:template match="/">
    <out><xsl:value-of select="mdj:xpath(/md/node, 'tableName'), mdj:xpath(doc($other)/md/node, 'tableName')"/></out>
  </xsl:template>
</xsl:stylesheet>
