<?xml version="1.0" encoding="UTF-8"?>
<!--
  Converts an xDG md (the *.xdg.md that the mapping harvest writes, as compiled into wrk2) into the EMF form of the
  xDG model (namespace http://www.drarara.com/xdi/xdg, read back through XdgPackage).
  The nodes are recognized by their @defType (com.drarara.xdi.harvest.*), their values by the attributes
  modelId, modelName, sourceRef, targetRef and mdRef; a reference is "#<node id>", "<md path>#<node id>", or the EMF
  path of a node without id in the same model, "#//@node/@node.i/...", as MdReader writes the harvest's references.
  The properties that a tech level flags as harvested (tech:tech/level/xdgHarvestedProperty) become metadata hints,
  gathered through the hintsHandler (XdgMdHintsHandler) so that XDGAggregator can merge the hints shared by models.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:xs="http://www.w3.org/2001/XMLSchema"
	xmlns:xdg="http://www.drarara.com/xdi/xdg"
	xmlns:tech="http://www.torrimex.com/tech"
	xmlns:hh="java:com.drarara.xdi.designer.generation.xsl.gene.process.internal.configuration.XdgMdHintsHandler"
	xmlns:f="urn:xdg.convertToEmf"
	exclude-result-prefixes="xs tech hh f">

	<xsl:output method="xml" indent="yes" encoding="UTF-8"/>

	<xsl:param name="hintsHandler" select="()"/>

	<xsl:variable name="P" select="'com.drarara.xdi.harvest.'"/>
	<xsl:variable name="root" select="/"/>

	<!-- id of an md node: its own id, else one made from its place in the document -->
	<xsl:function name="f:id" as="xs:string">
		<xsl:param name="n" as="element()"/>
		<xsl:sequence select="if ($n/@id) then string($n/@id) else concat('xdg-', generate-id($n))"/>
	</xsl:function>

	<!-- the node id part of a reference -->
	<xsl:function name="f:refId" as="xs:string">
		<xsl:param name="ref" as="xs:string?"/>
		<xsl:sequence select="if (contains($ref, '#')) then replace($ref, '^.*#', '') else string($ref)"/>
	</xsl:function>

	<!-- the md node that a reference names, when its document can be read -->
	<xsl:function name="f:refNode" as="element()?">
		<xsl:param name="ref" as="xs:string?"/>
		<xsl:param name="from" as="node()"/>
		<xsl:variable name="path" select="substring-before($ref, '#')"/>
		<xsl:variable name="id" select="f:refId($ref)"/>
		<xsl:choose>
			<xsl:when test="$path = '' and starts-with($id, '//')">
				<xsl:sequence select="f:pathNode(($from/root()//*[@defType = concat($P, 'model')])[1], subsequence(tokenize($id, '/'), 4))"/>
			</xsl:when>
			<xsl:when test="$path = ''">
				<xsl:sequence select="($from/root()//*[@id = $id])[1]"/>
			</xsl:when>
			<xsl:when test="string(base-uri($from)) != '' and doc-available(resolve-uri($path, base-uri($from)))">
				<xsl:sequence select="(doc(resolve-uri($path, base-uri($from)))//*[@id = $id])[1]"/>
			</xsl:when>
			<xsl:otherwise>
				<xsl:sequence select="()"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:function>

	<!-- the node of an EMF path from the model node (//@node/@node.i/@node.j: its i-th child node, then that one's j-th) -->
	<xsl:function name="f:pathNode" as="element()?">
		<xsl:param name="from" as="element()?"/>
		<xsl:param name="steps" as="xs:string*"/>
		<xsl:sequence select="if (empty($steps)) then $from
			else f:pathNode($from/*[@defType][xs:integer(substring-after($steps[1], '.')) + 1], subsequence($steps, 2))"/>
	</xsl:function>

	<!-- the id of the node that a reference names, else the node id part of the reference -->
	<xsl:function name="f:refTarget" as="xs:string">
		<xsl:param name="ref" as="xs:string?"/>
		<xsl:param name="from" as="node()"/>
		<xsl:variable name="node" select="f:refNode($ref, $from)"/>
		<xsl:sequence select="if ($node) then f:id($node) else f:refId($ref)"/>
	</xsl:function>

	<xsl:function name="f:esc" as="xs:string">
		<xsl:param name="s" as="xs:string?"/>
		<xsl:sequence select="replace(replace(replace(string($s), '&amp;', '&amp;amp;'), '&lt;', '&amp;lt;'), '&quot;', '&amp;quot;')"/>
	</xsl:function>

	<!-- hints of an md node: the values of the properties that its tech level flags as harvested -->
	<xsl:function name="f:hints" as="xs:string*">
		<xsl:param name="itemId" as="xs:string"/>
		<xsl:param name="md" as="element()?"/>
		<xsl:if test="$md">
			<xsl:variable name="lvl" select="($md/root()//tech:tech/level[@code = $md/@defType])[1]"/>
			<xsl:for-each select="$lvl/xdgHarvestedProperty/@name">
				<xsl:variable name="name" select="string(.)"/>
				<xsl:variable name="value" select="$md/@*[local-name() = $name]"/>
				<xsl:if test="exists($value)">
					<xsl:variable name="hintId" select="concat('hint-', f:id($md), '-', $name)"/>
					<xsl:sequence select="concat('&lt;metaDataHint id=&quot;', f:esc($hintId), '&quot; name=&quot;', f:esc($name),
						'&quot; value=&quot;', f:esc($value), '&quot;/&gt;&lt;modelObjectMetadataHint source=&quot;#', f:esc($itemId),
						'&quot; target=&quot;#', f:esc($hintId), '&quot;/&gt;')"/>
				</xsl:if>
			</xsl:for-each>
		</xsl:if>
	</xsl:function>

	<xsl:template match="/">
		<xsl:variable name="model" select="(//*[@defType = concat($P, 'model')])[1]"/>
		<xdg:model>
			<xsl:apply-templates select="$model/*[@defType = concat($P, 'mapping')]" mode="resource">
				<xsl:with-param name="el" select="'mappingResource'"/>
			</xsl:apply-templates>
			<xsl:apply-templates select="$model/*[@defType = concat($P, 'metadata')]" mode="resource">
				<xsl:with-param name="el" select="'metaDataResource'"/>
			</xsl:apply-templates>
			<xsl:for-each select="$model/*[@defType = concat($P, 'sourceset')]">
				<sourceSet>
					<xsl:call-template name="item"/>
					<xsl:for-each select="*[@defType = concat($P, 'sourcesetfield')]">
						<field>
							<xsl:call-template name="item"/>
						</field>
					</xsl:for-each>
				</sourceSet>
			</xsl:for-each>
			<xsl:for-each select="$model/*[@defType = concat($P, 'datastore')]">
				<dataStore>
					<xsl:call-template name="item"/>
					<xsl:for-each select="*[@defType = concat($P, 'datastorefield')]">
						<field>
							<xsl:call-template name="item"/>
						</field>
					</xsl:for-each>
				</dataStore>
			</xsl:for-each>
			<xsl:for-each select="$model/*[@defType = concat($P, 'store')]">
				<xsl:variable name="md" select="f:refNode(@mdRef, .)"/>
				<store id="{f:id(.)}" modelId="{if (@modelId) then @modelId else f:refId(@mdRef)}">
					<xsl:if test="$md/@name or @modelName">
						<xsl:attribute name="name" select="if (@modelName) then @modelName else $md/@name"/>
					</xsl:if>
					<xsl:variable name="cnx" select="$md/ancestor-or-self::*[@connection = 'true'][1]"/>
					<xsl:if test="$cnx">
						<xsl:attribute name="connectionName" select="$cnx/@name"/>
					</xsl:if>
					<xsl:variable name="tech" select="$md/root()//tech:tech/@ref"/>
					<xsl:if test="$tech">
						<xsl:attribute name="productCode" select="$tech[1]"/>
					</xsl:if>
				</store>
			</xsl:for-each>
			<xsl:for-each select="'sourceSetToTargetDatastore', 'sourceSetDatastoreFieldMapping', 'fieldLineage',
				'dataStorePhysicalStorage', 'resourceOwner'">
				<xsl:variable name="el" select="."/>
				<xsl:for-each select="$model/*[@defType = concat($P, $el)]">
					<xsl:if test="@sourceRef and @targetRef">
						<xsl:element name="{$el}">
							<xsl:attribute name="source" select="concat('#', f:refTarget(@sourceRef, .))"/>
							<xsl:attribute name="target" select="concat('#', f:refTarget(@targetRef, .))"/>
						</xsl:element>
					</xsl:if>
				</xsl:for-each>
			</xsl:for-each>
			<xsl:if test="exists($hintsHandler)">
				<xsl:variable name="hints" as="xs:string*">
					<xsl:for-each select="$model//*[@defType]">
						<xsl:sequence select="f:hints(f:id(.), .)"/>
						<xsl:if test="@mdRef">
							<xsl:sequence select="f:hints(f:id(.), f:refNode(@mdRef, .))"/>
						</xsl:if>
					</xsl:for-each>
				</xsl:variable>
				<xsl:value-of select="hh:storeHints($hintsHandler, string-join(distinct-values($hints), ''))"/>
				<xsl:copy-of select="hh:hintsToElements($hintsHandler)"/>
			</xsl:if>
		</xdg:model>
	</xsl:template>

	<xsl:template match="*" mode="resource">
		<xsl:param name="el"/>
		<xsl:element name="{$el}">
			<xsl:call-template name="item"/>
		</xsl:element>
	</xsl:template>

	<xsl:template name="item">
		<xsl:attribute name="id" select="f:id(.)"/>
		<xsl:if test="@modelId">
			<xsl:attribute name="modelId" select="@modelId"/>
		</xsl:if>
		<xsl:if test="@modelName">
			<xsl:attribute name="name" select="@modelName"/>
		</xsl:if>
	</xsl:template>

</xsl:stylesheet>
