<?xml version="1.0" encoding="UTF-8"?>
<!-- The configuration file of a package: the configurable values (value@key) of its metadata, as key=value lines. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:for-each select="//*[local-name() = 'value'][@key]">
      <xsl:value-of select="concat(@key, '=', ., '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
