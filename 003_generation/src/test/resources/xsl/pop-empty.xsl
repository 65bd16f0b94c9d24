<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:gen="/com.drarara.xdi.designer.generation.xsl.gene.GenerationExtensionElementFactory"
    extension-element-prefixes="gen">
  <xsl:template match="/">
    <gen:pushVar name="once" select="1"/>
    <gen:popVar name="once"/>
    <gen:popVar name="once"/>
  </xsl:template>
</xsl:stylesheet>
