<?xml version="1.0" encoding="UTF-8"?>
<!--
  The configuration file of a package: each externalized attribute of its metadata as a "node/attribute=value" line, the
  node named as the delivery names it (a connection by the name of its md node; the value of the nearest node when a node
  refines another of that name), as applyConf.xsl and the runtime's DeliveryBuilder read them.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:for-each-group select="//*[local-name() = 'attribute'][parent::*[local-name() = 'node']]" group-by="concat(../(@name, @id)[1], '/', @xmlName)">
      <xsl:value-of select="concat(current-grouping-key(), '=', (current-group()[last()]/*[local-name() = 'value'])[1], '&#10;')"/>
    </xsl:for-each-group>
  </xsl:template>
</xsl:stylesheet>
