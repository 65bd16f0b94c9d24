<?xml version="1.0" encoding="UTF-8"?>
<!-- The java: extension functions and pushVar/popVar, as the generation stylesheets call them -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:mdj="java:com.drarara.xdi.designer.generation.xsl.global.Functions"
    xmlns:mdv="java:com.drarara.xdi.designer.generation.xsl.global.Variables"
    xmlns:mds="java:com.drarara.xdi.designer.generation.xsl.global.Strings"
    xmlns:graph="java:com.drarara.xdi.designer.generation.xsl.global.GraphUtil"
    xmlns:tech="http://www.torrimex.com/tech"
    xmlns:gen="/com.drarara.xdi.designer.generation.xsl.gene.GenerationExtensionElementFactory"
    extension-element-prefixes="gen" exclude-result-prefixes="#all">
  <xsl:output indent="no" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <out>
      <xpath><xsl:value-of select="mdj:xpath(/md/node, 'tableName')"/></xpath>
      <tech><xsl:for-each select="/md/node"><xsl:value-of select="tech:tableName()"/></xsl:for-each></tech>
      <evaluate><xsl:value-of select="mdj:evaluate(/md/node, '@name')"/></evaluate>
      <evaluateParam><xsl:value-of select="mdj:evaluate(/md/node, '/md/node[@name = $p1]/@id', 'orders')"/></evaluateParam>
      <xsl:value-of select="mdv:addMap('k', 'global'), mdv:putMapValue('m1', 'k', 'named'), mdv:addVariable('v', 'orders')"/>
      <map><xsl:value-of select="mdv:getMapValue('k'), mdv:getMapValue('m1', 'k')"/></map>
      <variable><xsl:value-of select="mdj:evaluate(/md/node, '/md/node[@name = $v]/@id')"/></variable>
      <gen:pushVar name="sv" select="'orders'"/>
      <stacked><xsl:value-of select="mdj:evaluate(/md/node, '/md/node[@name = $sv]/@id')"/></stacked>
      <gen:popVar name="sv"/>
      <escape><xsl:value-of select="mds:escape('say &quot;hi&quot;', 'json')"/></escape>
      <xsl:value-of select="graph:resetGraph(), graph:addRelation('A', 'B'), graph:addRelation('B', 'C'), graph:addRelation('A', 'C')"/>
      <order><xsl:value-of select="graph:getOrder('A'), graph:getOrder('B'), graph:getOrder('C')"/></order>
      <outer><xsl:value-of select="mdj:addJoinOuterWord('A.X = B.Y', '(+)', 'A', 'B')"/></outer>
    </out>
  </xsl:template>
</xsl:stylesheet>
