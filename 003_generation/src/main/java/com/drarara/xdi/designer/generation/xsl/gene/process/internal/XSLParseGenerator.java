package com.drarara.xdi.designer.generation.xsl.gene.process.internal;

import javax.xml.stream.XMLStreamWriter;

import com.drarara.xdi.designer.generation.xsl.gene.process.Graph;

/**
 * Writes the XSL that parses the graph of a process (step 4 of OneProcCompilation.generateXSL).
 * 
 * Not written yet: it belongs to the process compiler (issue G2). The class is here because Functions uses
 * OneProcCompilation's URI helpers, so OneProcCompilation has to compile with the XSL layer.
 */
class XSLParseGenerator {

	XSLParseGenerator(final XMLStreamWriter writer) {
	}

	void generateXSLStuff(final Graph graph) {
		throw new UnsupportedOperationException("The parse XSL of the process compiler is not written yet");
	}
}
