<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:sql="/com.drarara.xdi.designer.generation.xsl.sql.SQLElementFactory"
    extension-element-prefixes="sql">
  <xsl:template match="/">
    <xsl:variable name="rsm" as="item()">
      <sql:resultSetManager connection="()">
        <sql:query table="ORDERS"/>
      </sql:resultSetManager>
    </xsl:variable>
  </xsl:template>
</xsl:stylesheet>
