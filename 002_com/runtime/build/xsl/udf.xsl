<?xml version="1.0" encoding="UTF-8"?>
<!-- The user defined functions of a build when none was generated in build/tmp/wrk1/__udf__/udf.xsl: none. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"/>
