/*
 * Runs as an Ant task that rewrites a metadata XML file, adding a checksum attribute to every
 * element whose local name is "externalize". The file is copied event by event with StAX into a
 * ".tmp" file beside it, and the temporary file then replaces the original. Only start elements,
 * end elements and character data are copied, so comments, processing instructions and other
 * events are dropped. Both checksum and metadataFile must be set before execute runs.
 */
package com.drarara.xdi.designer.generation.ant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class InjectChecksum extends Task {

	String checksum;
	String metadataFile;

	@Override
	public void execute() throws BuildException {
		final File metadata = new File(metadataFile);
		// For "meta.xml" the temporary file is "meta.xml.tmp" in the same directory, so the final
		// move stays in one folder.
		final File tmp = new File(metadata.getParent(), metadata.getName() + ".tmp");
		try {
			mergeConfXml(metadata, tmp);
		} catch (final Exception e) {
			throw new BuildException(e);
		}
		try {
			// The move runs only after the rewrite succeeded. If the rewrite fails, the original
			// file is left untouched.
			Files.deleteIfExists(metadata.toPath());
			Files.move(tmp.toPath(), metadata.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (final IOException e) {
			throw new BuildException(e);
		}
	}

	public void setChecksum(final String checksum) {
		this.checksum = checksum;
	}

	public void setMetadataFile(final String metadataFile) {
		this.metadataFile = metadataFile;
	}

	private void mergeConfXml(final File currentConf, final File newFile) throws Exception {
		XMLEventReader reader = null;
		XMLStreamWriter writer = null;

		try (InputStream fisConf = new BufferedInputStream(new FileInputStream(currentConf));
				BufferedOutputStream bwConf = new BufferedOutputStream(new FileOutputStream(newFile, false));
			) {

			// The output always declares UTF-8 and XML 1.0, whatever the input declared.
			writer = XMLOutputFactory.newInstance().createXMLStreamWriter(bwConf, "UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
			final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// DTD support and external entities are turned off, so the reader does not resolve
			// them.
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			reader = inputFactory.createXMLEventReader(fisConf);

			boolean first = true;
			while (reader.hasNext()) {
				final XMLEvent ev = reader.nextEvent();
				switch (ev.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					handleStartElement(ev.asStartElement(), writer, first);
					// Only the first start element, the root, gets its namespace declarations
					// copied.
					first = false;
					break;
				case XMLStreamConstants.END_ELEMENT:
					writer.writeEndElement();
					break;

				case XMLStreamConstants.CHARACTERS:
					// The writer escapes the character data again on output.
					writer.writeCharacters(ev.asCharacters().getData());

					break;
				default:
					break;
				}

			}

			writer.writeEndDocument();
			writer.flush();

		} finally {
			if (reader!=null)
				reader.close();
			if (writer != null)
				writer.close();
		}
	}

	private void handleStartElement(final StartElement s, final XMLStreamWriter writer, final boolean readNamespaces)
			throws XMLStreamException {
		if (s.getName().getPrefix() != null && !s.getName().getPrefix().isEmpty()) {
			// Prefixed names are written as a literal "prefix:local" string rather than through a
			// namespace-aware overload, so the prefix must already be declared, normally on the
			// root.
			writer.writeStartElement(s.getName().getPrefix() + ":" + s.getName().getLocalPart());
		} else {
			writer.writeStartElement(s.getName().getLocalPart());
		}

		@SuppressWarnings("unchecked")
		final Iterator<Namespace> itNm = s.getNamespaces();
		// Declarations on nested elements are read but not written back.
		if (readNamespaces) {
			while (itNm.hasNext()) {
				final Namespace n = itNm.next();
				writer.writeNamespace(n.getPrefix(), n.getNamespaceURI());
			}
		}

		@SuppressWarnings("unchecked")
		final Iterator<Attribute> itAtt = s.getAttributes();
		while (itAtt.hasNext()) {
			final Attribute a = itAtt.next();
			writer.writeAttribute(MultiPackageConfMerger.qualifiedName(a), a.getValue());
		}

		// Matches on the local name only, so an "externalize" element with any prefix gets the
		// attribute.
		if (s.getName().getLocalPart().equals("externalize")) {
			writer.writeAttribute("checksum", checksum);

		}

	}

}
