<?xml version="1.0" encoding="UTF-8"?>
<!--
  Evaluation of a process graph (the start of __evaluation.xsl; XSLEvaluationGenerator adds the templates of the
  graph before the end of this stylesheet).
  Input: the graph as OneProcCompilation writes it (nested node elements, with their parameter, mdLink and
  xslVariable children). Parameters: genMap (GenerationMap) receives the generated texts, __jStack (StackWrapper)
  holds the values of the variables in scope.
  Each node instance sends its generation events to Graph (START, GENERATE | NO_GENERATE | ITERATION, END; a step
  also PUSH, BUILD_CONTENT once its children are done, POP). The output holds the metaDataLink and connection
  elements that the process uses.
  Modes: repeat (once, or once per item of the repetition query), instance (events), condition (the generation
  condition, true by default), context (variables, then texts), content (children of a step), linkCondition.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:xs="http://www.w3.org/2001/XMLSchema"
	xmlns:gr="java:com.drarara.xdi.designer.generation.xsl.gene.process.Graph"
	xmlns:gm="java:com.drarara.xdi.designer.generation.xsl.gene.GenerationMap"
	xmlns:js="java:com.drarara.xdi.designer.generation.xsl.gene.StackWrapper"
	xmlns:eval="urn:com.drarara.xdi.designer.generation.evalgraph"
	exclude-result-prefixes="xs gr gm js eval">

	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>

	<xsl:param name="genMap"/>
	<xsl:param name="__jStack"/>

	<!-- the md node named by a metadata link expression: "<md path>#<node id>[?fileId=...?]" -->
	<xsl:function name="eval:mdLink" as="node()*">
		<xsl:param name="expression" as="xs:string?"/>
		<xsl:param name="context" as="node()"/>
		<xsl:choose>
			<xsl:when test="contains($expression, '#')">
				<xsl:variable name="id" select="replace(replace($expression, '^.*#', ''), '\?.*$', '')"/>
				<xsl:variable name="path" select="replace($expression, '#[^#]*$', '')"/>
				<xsl:sequence select="(document($path, $context)//*[@id = $id])[1]"/>
			</xsl:when>
			<xsl:when test="$expression">
				<xsl:sequence select="document($expression, $context)"/>
			</xsl:when>
		</xsl:choose>
	</xsl:function>

	<xsl:function name="eval:discard" as="empty-sequence()">
		<xsl:param name="value"/>
		<xsl:sequence select="()"/>
	</xsl:function>

	<xsl:template match="/">
		<generation>
			<xsl:apply-templates select="node" mode="root"/>
		</generation>
	</xsl:template>

	<xsl:template match="node" mode="root">
		<xsl:value-of select="gr:handleGenerationEvent(@id, 'START', '')"/>
		<xsl:variable name="info" select="gr:getCurrentNodeInfoId()"/>
		<xsl:value-of select="gr:handleGenerationEvent(@id, 'GENERATE', $info)"/>
		<xsl:value-of select="gr:handleGenerationEvent(@id, 'END', $info)"/>
		<xsl:apply-templates select="." mode="context">
			<xsl:with-param name="info" select="$info"/>
		</xsl:apply-templates>
	</xsl:template>

	<xsl:template match="node" mode="repeat">
		<xsl:apply-templates select="." mode="instance"/>
	</xsl:template>

	<xsl:template match="node" mode="instance">
		<xsl:param name="__parentInfo" tunnel="yes"/>
		<xsl:param name="__iteration" select="()"/>
		<xsl:variable name="generate" as="xs:boolean">
			<xsl:apply-templates select="." mode="condition"/>
		</xsl:variable>
		<!-- an iteration whose condition is false is left out -->
		<xsl:if test="$generate or empty($__iteration)">
			<xsl:value-of select="gr:handleGenerationEvent(@id, 'START', concat($__parentInfo, substring(string($generate), 1, 0)))"/>
			<xsl:variable name="info" select="gr:getChildrenInstance($__parentInfo)[last()]"/>
			<xsl:choose>
				<xsl:when test="not($generate)">
					<xsl:value-of select="gr:handleGenerationEvent(@id, 'NO_GENERATE', $info)"/>
					<xsl:value-of select="gr:handleGenerationEvent(@id, 'END', $info)"/>
				</xsl:when>
				<xsl:otherwise>
					<xsl:value-of select="gr:handleGenerationEvent(@id, if (exists($__iteration)) then 'ITERATION' else 'GENERATE', concat(string($__iteration), substring($info, 1, 0)))"/>
					<xsl:value-of select="gr:handleGenerationEvent(@id, 'END', $info)"/>
					<xsl:apply-templates select="." mode="context">
						<xsl:with-param name="info" select="$info"/>
					</xsl:apply-templates>
				</xsl:otherwise>
			</xsl:choose>
		</xsl:if>
	</xsl:template>

	<xsl:template match="node" mode="condition" as="xs:boolean">
		<xsl:sequence select="true()"/>
	</xsl:template>

	<xsl:template match="node" mode="context">
		<xsl:param name="info"/>
		<xsl:apply-templates select="." mode="content">
			<xsl:with-param name="info" select="$info"/>
		</xsl:apply-templates>
	</xsl:template>

	<xsl:template match="node" mode="content">
		<xsl:param name="info"/>
	</xsl:template>

	<!-- the children of a step, then its content built, then the execution conditions of its links -->
	<xsl:template match="node[@type = 'PROCESS']" mode="content">
		<xsl:param name="info"/>
		<xsl:if test="parent::node">
			<xsl:value-of select="gr:handleGenerationEvent($info, 'PUSH', '')"/>
		</xsl:if>
		<xsl:apply-templates select="node" mode="repeat">
			<xsl:sort select="number(@generationOrder)" data-type="number"/>
			<xsl:with-param name="__parentInfo" select="$info" tunnel="yes"/>
		</xsl:apply-templates>
		<xsl:value-of select="substring(gr:handleGenerationEvent(@id, 'BUILD_CONTENT', $info), 1, 0)"/>
		<xsl:for-each select="node[@executionCondition = 'true']">
			<xsl:variable name="link" select="."/>
			<xsl:for-each select="gr:getChildrenInstance($info)[gr:getNodeId(.) = $link/@id][gr:isEvaluated(.)]">
				<xsl:apply-templates select="$link" mode="linkCondition">
					<xsl:with-param name="info" select="string(.)"/>
				</xsl:apply-templates>
			</xsl:for-each>
		</xsl:for-each>
		<xsl:if test="parent::node">
			<xsl:value-of select="gr:handleGenerationEvent($info, 'POP', '')"/>
		</xsl:if>
	</xsl:template>

	<xsl:template match="node" mode="linkCondition">
		<xsl:param name="info"/>
	</xsl:template>

	<xsl:template name="store">
		<xsl:param name="key"/>
		<xsl:param name="value"/>
		<xsl:sequence select="gm:store($genMap, string($key), string($value))"/>
	</xsl:template>

	<!-- a metadata link used by the process, and the connection that holds its target -->
	<xsl:template name="metaDataLink">
		<xsl:param name="name"/>
		<xsl:param name="target"/>
		<xsl:param name="md"/>
		<xsl:variable name="key" select="concat('metaDataLink|', $name, '|', $target)"/>
		<xsl:if test="not(gm:isStored($genMap, $key))">
			<xsl:sequence select="gm:store($genMap, $key, $target)"/>
			<metaDataLink name="{$name}" target="{$target}"/>
		</xsl:if>
		<xsl:for-each select="($md/ancestor-or-self::*[@connection = 'true'])[last()]">
			<xsl:if test="not(gm:isConnectionHandled($genMap, string(@name)))">
				<xsl:sequence select="gm:setConnectionHandled($genMap, string(@name))"/>
				<!-- its type: the connection class of its level in the technology that the md file carries -->
				<connection name="{@name}" type="{(/*/*[local-name() = 'tech']/level[@code = current()/@defType]/@connectionClass)[1]}">
					<!-- with the attributes it inherits from the connection nodes it refines (md:ref): the nearest value -->
					<xsl:for-each-group select="ancestor-or-self::*[@connection = 'true']/@*[not(local-name() = ('id', 'name', 'defType', 'position', 'connection', 'refId', 'ref'))]" group-by="local-name()">
						<parameter name="{current-grouping-key()}" value="{current-group()[last()]}"/>
					</xsl:for-each-group>
				</connection>
			</xsl:if>
		</xsl:for-each>
	</xsl:template>

</xsl:stylesheet>
