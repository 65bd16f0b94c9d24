package com.drarara.xdi.designer.generation.xsl.gene.process.internal;

import java.io.File;
import java.io.InputStream;

import javax.xml.stream.XMLStreamWriter;

import com.drarara.xdi.designer.generation.xsl.gene.process.Graph;

/**
 * Writes __evaluation.xsl from evalgraph.xsl and the parse XSL's output (step 5 of
 * OneProcCompilation.generateXSL).
 * 
 * Not written yet: it belongs to the process compiler (issue G2). The class is here because Functions uses
 * OneProcCompilation's URI helpers, so OneProcCompilation has to compile with the XSL layer.
 */
class XSLEvaluationGenerator {

	XSLEvaluationGenerator(final XMLStreamWriter writer) {
	}

	void generateXSL(final Graph graph, final InputStream injectedXsl, final InputStream evalGraphXsl, final File oneProc) {
		throw new UnsupportedOperationException("The evaluation XSL of the process compiler is not written yet");
	}
}
