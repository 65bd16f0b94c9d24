<?xml version="1.0" encoding="UTF-8"?>
<!--
  Compilation of a metadata model for a configuration (MdConfigurationCompilation): the model prepared by
  MdXmlParser (wrk2/...md.tmp, the configuration's values already set) is copied, and each attribute or text holding
  a generation pattern (%{name}% or %x{xpath}x%) is replaced by its value, evaluated in the context of its node.
  Parameter generationEvaluator (GenerationEvaluator): holds the expressions that MdXmlParser collected; they are
  generated first into the generation map (the externalized values are read from there), then each value is
  evaluated where it stands. The tech of the model (tech:tech) is copied as it is.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:tech="http://www.torrimex.com/tech"
	xmlns:ge="java:com.drarara.xdi.designer.generation.xsl.gene.GenerationEvaluator"
	exclude-result-prefixes="ge">

	<xsl:output method="xml" encoding="UTF-8"/>

	<xsl:param name="generationEvaluator"/>

	<xsl:variable name="pattern" select="'(%\{.+\}%)|(%x\{.+\}x%)'"/>

	<xsl:template match="/">
		<xsl:sequence select="ge:generateExpression($generationEvaluator, .)"/>
		<xsl:apply-templates/>
	</xsl:template>

	<xsl:template match="tech:tech">
		<xsl:copy-of select="."/>
	</xsl:template>

	<xsl:template match="*">
		<xsl:copy>
			<xsl:apply-templates select="@*"/>
			<xsl:apply-templates select="node()"/>
		</xsl:copy>
	</xsl:template>

	<xsl:template match="@*">
		<xsl:choose>
			<xsl:when test="matches(., $pattern, 's')">
				<xsl:attribute name="{name()}" namespace="{namespace-uri()}"
					select="ge:evaluateX($generationEvaluator, .., string(.))"/>
			</xsl:when>
			<xsl:otherwise>
				<xsl:copy-of select="."/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="text()">
		<xsl:choose>
			<xsl:when test="matches(., $pattern, 's')">
				<xsl:value-of select="ge:evaluateX($generationEvaluator, .., string(.))"/>
			</xsl:when>
			<xsl:otherwise>
				<xsl:copy-of select="."/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="comment() | processing-instruction()">
		<xsl:copy-of select="."/>
	</xsl:template>

</xsl:stylesheet>
