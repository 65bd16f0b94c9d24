/*
 * Ant task that concatenates every *.metadata.xml file in work2.dir into one metadata.xml in that
 * folder, streaming events with StAX. One XMLStreamWriter is created lazily by the first merged
 * file and kept in fields across mergeConfXml calls. The finally block of execute closes the
 * wrapper element, the document and the streams. The first start element seen opens an ex:root
 * wrapper and fixes packageId. Later externalize elements are stamped with that packageId and with
 * the name of the process file they came from. A file that fails is logged as a warning and the
 * loop moves on.
 */
package com.drarara.xdi.designer.generation.ant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class MultiPackageConfMerger extends Task {

	private static final String UNEXPECTED_MESSAGE = "unexpected"; //$NON-NLS-1$
	private String packageId= null;
	OutputStream fosConf=null;
	XMLStreamWriter writer=null;
	PrintWriter propsWriter=null;
	OutputStream propsFos=null;

	public void execute() throws BuildException {

		// work2.dir must name an existing directory: listFiles returns null otherwise, and the
		// loop then throws.
		final File wrk2Dir=new File(getProject().getProperty("work2.dir")); //$NON-NLS-1$
		// The output name does not end with .metadata.xml, so the loop never merges the output
		// into itself.
		final File tmpConfXml=new File(wrk2Dir, "metadata.xml"); //$NON-NLS-1$
		try {	     

			// Files are taken in the order listFiles returns, which decides which file supplies
			// the ex:root attributes and packageId.
			for(File f: wrk2Dir.listFiles()){
				if(f.isFile() && f.getName().endsWith(".metadata.xml")){ //$NON-NLS-1$
					try {
						log("Merging file " + f); //$NON-NLS-1$
						mergeConfXml(tmpConfXml, f);
					} catch (Exception ex) {
						log(String.format("Failed to merge %s", f), ex, Project.MSG_WARN); //$NON-NLS-1$
					}
				}
			}
		} finally {
			if(writer!=null){
				try {
					// Closes the ex:root element opened by the first merged file before ending the
					// document.
					writer.writeEndElement();
					writer.writeEndDocument();
					writer.close();
				} catch (XMLStreamException e) {
					log(UNEXPECTED_MESSAGE, e, Project.MSG_ERR);
				}
			}
			if(fosConf!=null){
				try {
					fosConf.close();
				} catch (IOException e) {
					log(UNEXPECTED_MESSAGE, e, Project.MSG_ERR);
				}
			}
			if(propsWriter!=null){
				propsWriter.close();
			}
			if(propsFos!=null){
				try {
					propsFos.close();
				} catch (IOException e) {
					log(UNEXPECTED_MESSAGE, e, Project.MSG_ERR);
				}
			}
		}
	}

	/**
	 * Appends the elements of toInject to the shared writer. Only start elements, end elements and
	 * character data are copied. Each source's XML declaration and all other events are dropped,
	 * so the single declaration written on first use heads the combined file.
	 */
	private void mergeConfXml(File currentConf, File toInject) throws Exception{
		
		XMLEventReader reader = null;
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		/* force XMLInputFactory to not support DTD */
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		/* force XMLInputFactory to not support external entities */
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try(BufferedInputStream fisConf=new BufferedInputStream(new FileInputStream(toInject))){

			if(writer==null){
				// The output is opened in append mode, so an existing metadata.xml keeps its
				// content and the new document follows it.
				fosConf=new FileOutputStream(currentConf, true);
				BufferedOutputStream bwConf=new BufferedOutputStream(fosConf);
				writer = XMLOutputFactory.newInstance().createXMLStreamWriter(bwConf, "UTF-8"); //$NON-NLS-1$
				writer.writeStartDocument("UTF-8", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			reader= inputFactory.createXMLEventReader(fisConf);

			while (reader.hasNext()) {
				final XMLEvent event = reader.nextEvent();
				switch (event.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					final StartElement startElement = event.asStartElement();
					boolean isExt=false;
					// Stays true until an element with a packageId attribute is met. For example,
					// a first root element without packageId would open another ex:root on the
					// next start element.
					if(packageId==null){
						writer.writeStartElement("ex:root"); //$NON-NLS-1$
						isExt=true;
						// Namespace declarations are only copied here onto ex:root, and later
						// elements are written with their prefix text alone. Their prefixes must
						// therefore be ones the first root declared.
						@SuppressWarnings("unchecked")
						Iterator<Namespace> itNm = startElement.getNamespaces(); 
						while(itNm.hasNext()){
							Namespace namespace = itNm.next();
							writer.writeNamespace(namespace.getPrefix(), namespace.getNamespaceURI());
						}
						@SuppressWarnings("unchecked")
						Iterator<Attribute> itAtt = startElement.getAttributes(); 
						while(itAtt.hasNext()){
							Attribute attribute = itAtt.next();
							// processId is left off the wrapper, and a packageId attribute is
							// copied and also remembered for later externalize elements.
							if(!attribute.getName().getLocalPart().equals("processId")) { //$NON-NLS-1$
								writer.writeAttribute(qualifiedName(attribute), attribute.getValue());
								if(attribute.getName().getLocalPart().equals("packageId")){ //$NON-NLS-1$
									packageId=attribute.getValue();
								}
							}
						}
					} else
					if(startElement.getName().getLocalPart().equals("externalize")){ //$NON-NLS-1$
						isExt=true;
					}
					// The name is written as a plain prefix:local string rather than through a
					// namespace URI.
					if(startElement.getName().getPrefix()!=null && !startElement.getName().getPrefix().isEmpty()){
						writer.writeStartElement(startElement.getName().getPrefix()+":"+startElement.getName().getLocalPart()); //$NON-NLS-1$
					} else {
						writer.writeStartElement(startElement.getName().getLocalPart());
					}
					@SuppressWarnings("unchecked")
					Iterator<Attribute> itAtt = startElement.getAttributes(); 
					while(itAtt.hasNext()){
						Attribute attribute = itAtt.next();
						// On the root and on externalize elements, packageId is replaced with the
						// remembered value, so every merged process reports the first file's
						// packageId.
						if(isExt && attribute.getName().getLocalPart().equals("packageId")){ //$NON-NLS-1$
							writer.writeAttribute(qualifiedName(attribute), packageId);
						} else {
							writer.writeAttribute(qualifiedName(attribute), attribute.getValue());
						}
					}
					if(isExt){
						// processName is the file name without .metadata.xml; for example,
						// orders.metadata.xml gives orders.
						writer.writeAttribute("processName",  //$NON-NLS-1$
								toInject.getName().substring(0, toInject.getName().lastIndexOf(".metadata.xml")));	 //$NON-NLS-1$
					}

					break;
				case XMLStreamConstants.END_ELEMENT:
					writer.writeEndElement();
					break;
				case XMLStreamConstants.CHARACTERS:
					final Characters ch = event.asCharacters();
					writer.writeCharacters(ch.getData());
					break;
				default:
				}
			}
		} finally {
			if(reader!=null){
				reader.close();
			}
		}
	}

	/**
	 * Returns prefix:local when the attribute has a prefix, such as xsi:type, and the bare local
	 * name otherwise.
	 */
	static String qualifiedName(Attribute attribute) {
		String prefix = attribute.getName().getPrefix();
		return prefix != null && !prefix.isEmpty() ? prefix + ":" + attribute.getName().getLocalPart() : attribute.getName().getLocalPart(); //$NON-NLS-1$
	}
}
