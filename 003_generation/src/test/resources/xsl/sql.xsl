<?xml version="1.0" encoding="UTF-8"?>
<!-- The SQL elements of SQLElementFactory and the ResultSetManager functions -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:sql="/com.drarara.xdi.designer.generation.xsl.sql.SQLElementFactory"
    xmlns:rsm="java:com.drarara.xdi.designer.generation.xsl.sql.ResultSetManager"
    extension-element-prefixes="sql" exclude-result-prefixes="#all">
  <xsl:output indent="no" omit-xml-declaration="yes"/>
  <xsl:param name="database"/>
  <xsl:template match="/">
    <xsl:variable name="connection" as="item()">
      <sql:connect database="{$database}" driver="org.hsqldb.jdbc.JDBCDriver" user="SA" password=""/>
    </xsl:variable>
    <out>
      <xsl:for-each select="/orders/order">
        <sql:insert connection="$connection" table="ORDERS">
          <sql:column name="CUSTOMER" select="string(@customer)"/>
          <sql:column name="ITEM" select="string(@item)"/>
        </sql:insert>
      </xsl:for-each>
      <query><sql:query connection="$connection" table="ORDERS" column="ITEM" where="CUSTOMER = 'alice' ORDER BY ITEM"/></query>
      <xsl:variable name="rsm" as="item()">
        <sql:resultSetManager connection="$connection">
          <sql:query name="orders" table="ORDERS" column="CUSTOMER, ITEM" where="1 = 1 ORDER BY CUSTOMER, ITEM"/>
        </sql:resultSetManager>
      </xsl:variable>
      <resultSet><sql:resultSet resultSetManager="$rsm" name="orders"/></resultSet>
      <xsl:variable name="root" select="rsm:createRoot($rsm)"/>
      <xsl:variable name="customer" select="rsm:createElement('customer', 'CUSTOMER', 'c', true(), 'orders', $root)"/>
      <xsl:variable name="item" select="rsm:createElement('item', 'ITEM', 'i', false(), 'orders', $customer)"/>
      <xsl:value-of select="rsm:addAttribute('name', 'CUSTOMER', 'cn', 'orders', $customer), rsm:addAttribute('name', 'ITEM', 'in', 'orders', $item)"/>
      <grouped><sql:resultSet2 resultSetManager="$rsm"/></grouped>
      <sql:close connection="$connection"/>
    </out>
  </xsl:template>
</xsl:stylesheet>
