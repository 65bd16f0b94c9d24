<?xml version="1.0" encoding="UTF-8"?>
<!--
  A delivery for a configuration: the values of the configuration file confFile (key=value lines, the key
  "node/attribute" naming an element by its id or name) set the parameter of that name of the element, else its
  attribute. Without confFile the delivery is kept as it is, for the configuration conf.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="conf" select="''"/>
  <xsl:param name="confFile" select="''"/>

  <xsl:variable name="lines" select="if ($confFile != '') then tokenize(unparsed-text(concat('file:', $confFile), 'UTF-8'), '\r?\n')[contains(., '=') and not(starts-with(., '#'))] else ()"/>

  <xsl:template match="node()">
    <xsl:copy>
      <xsl:apply-templates select="@* | node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="/*">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:attribute name="configurationCode" select="$conf"/>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <!-- an attribute named by a key of its element -->
  <xsl:template match="@*">
    <xsl:variable name="key" select="concat(../(@id, @name)[1], '/', local-name())"/>
    <xsl:variable name="line" select="$lines[substring-before(., '=') = $key][1]"/>
    <xsl:attribute name="{name()}" select="if ($line) then substring-after($line, '=') else ."/>
  </xsl:template>

  <!-- a parameter named by a key of its parent element -->
  <xsl:template match="parameter/@value">
    <xsl:variable name="key" select="concat(../../(@id, @name)[1], '/', ../(@name, @vName)[1])"/>
    <xsl:variable name="line" select="$lines[substring-before(., '=') = $key][1]"/>
    <xsl:attribute name="value" select="if ($line) then substring-after($line, '=') else ."/>
  </xsl:template>
</xsl:stylesheet>
