<?xml version="1.0" encoding="UTF-8"?>
<!-- Extracts the xDG model that a delivery carries, for XdgHarvestingPublisher: the element xdg:model
     (namespace http://www.drarara.com/xdi/xdg), child of the delivery's root, is written out whole under the
     prefix xdg that the publisher looks for. A delivery that carries none gives an empty result. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:xdg="http://www.drarara.com/xdi/xdg">

	<xsl:output method="xml" omit-xml-declaration="yes"/>

	<xsl:template match="/">
		<xsl:apply-templates select="/*/xdg:model[1]"/>
	</xsl:template>

	<xsl:template match="xdg:model">
		<xdg:model>
			<xsl:copy-of select="@* | node()"/>
		</xdg:model>
	</xsl:template>
</xsl:stylesheet>
