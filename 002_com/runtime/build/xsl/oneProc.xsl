<?xml version="1.0" encoding="UTF-8"?>
<!--
  The flattened process (.oneProc.proc) that OneProcCompilation compiles: the process and its sub-processes, with the id
  they are compiled under (altId of origin compilation, their id in their file), and the process' name (the model's,
  $name, when the process has none).
  Each call (actionProcessRef) becomes a sub-process of the call's id and name, with an altId of origin processRef (the
  called element's id) and the called element's content: its parameters with the call's values over them, the call's
  own parameters, links and metadata links, then the rest of the called element (its calls inlined in turn), whose ids
  are prefixed by the id of the call ("call id.") and whose relative metadata links point from this process' folder.
  The called element is the element of the target's id (targetName "file#id?fileId=...?"), or the process of a
  mapping (a target file X.map stands for its process X.map.proc).
  A link, metadata link or parameter without id gets one; a link's target is the element id of its reference.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:f="urn:oneProc" exclude-result-prefixes="xs f">
  <xsl:param name="name" select="''"/>
  <xsl:variable name="main" select="/"/>

  <xsl:template match="@* | node()">
    <xsl:copy>
      <xsl:apply-templates select="@* | node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="/* | subProcess">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:if test="not(@name)">
        <xsl:attribute name="name" select="$name"/>
      </xsl:if>
      <xsl:if test="not(altId[@origin = 'compilation'])">
        <altId origin="compilation" value="{@id}"/>
      </xsl:if>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="@id | @targetId">
    <xsl:param name="prefix" tunnel="yes" select="''"/>
    <xsl:attribute name="{name()}" select="concat($prefix, substring-before(concat(., '?'), '?'))"/>
  </xsl:template>

  <xsl:template match="metaDataLink/@target[not(root(.) is $main)]">
    <xsl:variable name="file" select="resolve-uri(substring-before(., '#'), base-uri(..))"/>
    <xsl:attribute name="target" select="concat(f:relative($file, base-uri($main)), '#', substring-after(., '#'))"/>
  </xsl:template>

  <xsl:template match="link | bindLink | metaDataLink | parameter">
    <xsl:param name="prefix" tunnel="yes" select="''"/>
    <xsl:param name="value" select="()"/>
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:if test="not(@id)">
        <xsl:attribute name="id" select="concat($prefix, generate-id())"/>
      </xsl:if>
      <xsl:copy-of select="$value"/>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="actionProcessRef">
    <xsl:param name="prefix" tunnel="yes" select="''"/>
    <xsl:variable name="call" select="."/>
    <xsl:variable name="inner" select="concat($prefix, @id, '.')"/>
    <xsl:variable name="file" select="substring-before(@targetName, '#')"/>
    <xsl:variable name="eltId" select="substring-before(concat(substring-after(@targetName, '#'), '?'), '?')"/>
    <xsl:variable name="target" select="if (ends-with($file, '.map')) then document(concat($file, '.proc'), .)/*
        else (document($file, .)//*[@id = $eltId])[1]"/>
    <subProcess>
      <xsl:apply-templates select="@* except @targetName"/>
      <altId origin="processRef" value="{$target/@id}"/>
      <xsl:apply-templates select="altId | $target/altId"/>
      <xsl:for-each select="$target/parameter">
        <xsl:apply-templates select=".">
          <xsl:with-param name="prefix" tunnel="yes" select="$inner"/>
          <xsl:with-param name="value" select="$call/parameter[@name = current()/@name][1]/@value"/>
        </xsl:apply-templates>
      </xsl:for-each>
      <xsl:apply-templates select="parameter[not(@name = $target/parameter/@name)]"/>
      <xsl:apply-templates select="node() except (altId | parameter)"/>
      <xsl:apply-templates select="$target/node() except $target/(altId | parameter | link | bindLink)">
        <xsl:with-param name="prefix" tunnel="yes" select="$inner"/>
      </xsl:apply-templates>
    </subProcess>
  </xsl:template>

  <!-- the path of a file relative to the folder of another one (both absolute URIs) -->
  <xsl:function name="f:relative" as="xs:string">
    <xsl:param name="file" as="xs:string"/>
    <xsl:param name="from" as="xs:string"/>
    <xsl:variable name="f" select="tokenize($file, '/')"/>
    <xsl:variable name="d" select="tokenize($from, '/')[position() lt last()]"/>
    <xsl:variable name="common" select="(for $i in 1 to count($d) return $i[not($f[$i] = $d[$i])], count($d) + 1)[1] - 1"/>
    <xsl:sequence select="string-join((for $i in $common + 1 to count($d) return '..', $f[position() gt $common]), '/')"/>
  </xsl:function>
</xsl:stylesheet>
