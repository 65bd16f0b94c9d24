/*
 * Turns a stack of MD model XML files into one pull-style stream of events: nodes and their ends,
 * attributes, configurations, links and externalize flags, closed by an end event. Files are taken
 * one at a time from the front of the URI list. Each file's root node stays open, so the next
 * file's nodes nest inside it, unless that root repeats an already written sub model. Callers
 * alternate hasNext and getNextEvent; getNextEvent drains a queue and, when the queue is empty,
 * pulls StAX events from the current file until a handler queues something. References are
 * rewritten to local ids, relative paths or technology values, and files listed as invalid are
 * first reordered in memory.
 */
package com.drarara.xdi.designer.generation.md;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.EnvironmentVariableHelper;
import com.drarara.xdi.designer.core.utils.URIUtils;
import com.torrimex.md.MdPackage;
import com.torrimex.md.Version;
import com.torrimex.tech.Level;
import com.torrimex.tech.Property;
import com.torrimex.tech.PropertyType;
import com.torrimex.tech.Tech;
import com.torrimex.tech.TechPackage;
import com.torrimex.tech.Value;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 *
 * Reads and manages a stack of MD Models
 *
 */
public class MdReader {

    /**
     * Empty base type; the subclasses below carry the data, and getNextEvent returns them all
     * through this type.
     */
    static class Event {

    }

    /**
     * Closes the node whose id was pushed on nodeIdStack when its NodeEvent was queued.
     */
    class EndNode extends Event {
        String id;

        public EndNode(String id) {
            super();
            this.id = id;
        }
    }

    /**
     * Queued by closeConf at the end of a configuration whose start produced a ConfEvent; unnamed
     * configurations are skipped whole, so no unmatched end is queued.
     */
    class EndConf extends Event {

    }

    /**
     * Queued only by handleEndDocument, together with setting allRead, when nothing is queued and
     * no file is open or waiting.
     */
    class EndEvent extends Event {

    }

    class ConfEvent extends Event {
        /**
         * Never null when the event is queued; configurations without a name produce no ConfEvent.
         */
        String confName;
    }

    // externalize element with its enable flag
    class ExternalizeEvent extends Event {
        /**
         * The event is queued only when defType is present; enabled is true only for a
         * case-insensitive "true" in the enable attribute, as Boolean.valueOf parses it.
         */
        String defType;

        boolean enabled;
    }

    class NodeEvent extends Event {

        /**
         * Fields come from the node element's attributes; ref has already been passed through
         * formatReference.
         */
        String defType;

        String xmlName;
        String name;
        String id;
        String position;
        String ref;

        /**
         * lvl is the level found for defType; isConnection is set when that level has a non-empty
         * connection class; isSubMd marks a nested file root whose element id was already written.
         */
        Level lvl;
        boolean isSubMd;
        boolean isConnection;
        /**
         * URI of the file that was being read when the node opened.
         */
        public URI modelURI;

    }

    /**
     * Value of one attribute element: a single value, a list for unbounded non key/value
     * properties, or a map for unbounded key/value ones.
     */
    static class AttributeEvent extends Event {

        String id;
        String defType;

        String xmlName;
        String value;
        List<String> values;
        Map<String, String> map;

        /**
         * Version at the top of versionStack when the attribute was read, that is the version of
         * the innermost enclosing md-prefixed node.
         */
        Version mdModelVersion;

        /**
         * A null or empty id is replaced by a random UUID, so every event built here has an id.
         */
        static AttributeEvent of(String defType, String xmlName, String value, List<String> values, Map<String, String> map, Version mdModelVersion, String id) {
            AttributeEvent ev = new AttributeEvent();
            ev.defType = defType;
            ev.xmlName = xmlName;
            ev.value = value;
            ev.values = values;
            ev.map = map;
            ev.mdModelVersion = mdModelVersion;
            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString();
            }
            ev.id = id;
            return ev;
        }

        /**
         *
         * This attribute should be discarded when their value is the empty string and the MD model is impacted by the md upgrade
         *
         * @return <code>true</code> if the attribute should be discarded, <code>false</code> otherwise
         */
        public boolean discardEmptyValue() {
            // Only an empty string counts, not null, and only for a known version older than V200
            // by enum order; for example "" under a version before V200 gives true, while the same
            // value under V200 or later, or with no version, gives false.
            if (value != null && value.isEmpty() && mdModelVersion != null) {
                if (mdModelVersion.ordinal() < Version.V200.ordinal()) {
                    return true;
                }
                return false;
            }
            return false;
        }

    }

    // link event
    class MdLinkEvent extends Event {

        /**
         * target is rewritten by formatReference; name is kept exactly as written.
         */
        String target;
        public String name;

    }

    /**
     * wrapper for each reader etc. -- helper for MD models containing other MD models
     */
    class ReaderWrapper {
        ReaderWrapper(XMLEventReader reader, InputStream stream, URI uri) {
            this.reader = reader;
            this.inputStream = stream;
            this.uri = uri;
        }

        URI uri;
        XMLEventReader reader;
        InputStream inputStream;
        /**
         * currentReaderDepth counts node elements open in this file, so reaching zero in closeNode
         * means its root closed; rootLevel is the level of the first opened node; isSubMd marks a
         * file whose root repeats a node already written.
         */
        int currentReaderDepth = 0;
        Level rootLevel;
        boolean isSubMd = false;
    }

    private final Logger logger = LogManager.getLogger(MdReader.class);

    /**
     * Set once the last file is finished; after that getNextEvent only drains the queue and then
     * throws.
     */
    boolean allRead = false;

    /**
     * Files still to open, popped from the front; the caller's list is consumed as reading
     * proceeds.
     */
    LinkedList<URI> uriStack;
    Tech tech;
    /**
     * Files open at the same time: earlier files stay here while later ones are read because their
     * root nodes are still open. currentReader is usually the top, or null when a new file must be
     * opened.
     */
    Stack<ReaderWrapper> readerStack = new Stack<>();
    ReaderWrapper currentReader = null;

    XMLInputFactory factory;

    /**
     * Events built by the handlers and not yet returned; one XML element can add several, for
     * example closeNode at the end of input adds one EndNode per open file.
     */
    Queue<Event> events = new LinkedList<>();

    URI baseURI;

    ResourceSet techResourceSet;

    /**
     * Ids of the open nodes, innermost on top; each EndNode takes its id from here.
     */
    Stack<String> nodeIdStack = new Stack<>();

    /**
     * Files to rebuild with reorderMdModel before parsing.
     */
    Collection<URI> invalidXMLURI;

    /**
     * File ids found in the fragments of the stack URIs; references into these files become local
     * "#id" references.
     */
    Set<String> fileIdFromStak = new HashSet<>();

    private XDIModelURIResolver resolver;

    /**
     * MD version of each open md-prefixed node, pushed in openNode and popped in closeNode.
     */
    private Stack<Version> versionStack = new Stack<>();

    public MdReader(XDIModelURIResolver resolver, Tech tech, LinkedList<URI> mdURIStack, URI baseURI, ResourceSet techResourceSet, Collection<URI> invalidXMLURI) {
        // DTD handling and external entities are switched off on the StAX factory before any file
        // is read.
        this.factory = XMLInputFactory.newInstance();
        this.factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        this.factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // A null tech fails at once, with the base URI in the message.
        if (tech == null) {
            throw new RuntimeException(String.format(Messages.MdReader_0, baseURI));
        }
        this.resolver = resolver;
        this.tech = tech;
        this.uriStack = mdURIStack;
        this.baseURI = baseURI;
        this.techResourceSet = techResourceSet;
        this.invalidXMLURI = invalidXMLURI;
        // collect the file ids of the models in the stack, used to manage sub md
        for (URI u : mdURIStack) {
            // Ids that cannot be extracted come back null and are not added.
            String id = CacheHelper.extractFileID(u.fragment());
            if (id != null) {
                fileIdFromStak.add(id);
            }
        }
    }

    /**
     * Opens the next md file from the front of uriStack, pushes its wrapper on readerStack and
     * returns it; callers assign the result to currentReader.
     */
    private ReaderWrapper createNextReader() throws Exception {

        URI uri = uriStack.pop();

        // skip resources that are not md models
        while (!uri.isEmpty() && !"md".equals(uri.fileExtension())) {
            // Popping stops at the first md file or at an empty URI, which is then passed on as it
            // is.
            uri = uriStack.pop();
        }

        InputStream fis = null;

        // The resolver maps the model URI to a local file.
        File f = this.resolver.resolve(uri);

        // Files known to hold misordered XML are rebuilt in memory; a failure is rethrown with the
        // file URI.
        if (this.invalidXMLURI.contains(uri)) {
            try {
                fis = reorderMdModel(f);
            } catch (Exception ex) {
                throw new Exception(String.format(Messages.MdReader_1, uri), ex);
            }
        } else {
            fis = new FileInputStream(f);
        }

        // The reordered content comes back as a ByteArrayInputStream, so both paths end up
        // buffered here.
        if (!(fis instanceof BufferedInputStream)) {
            fis = new BufferedInputStream(fis);
        }

        XMLEventReader reader = factory.createXMLEventReader(fis);

        // Stack.push returns its argument, so the new wrapper is both the stack top and the return
        // value.
        return readerStack.push(new ReaderWrapper(reader, fis, uri));
    }

    /**
     * Reads the whole file into a flat event list plus, for each element start, a list of what
     * sits directly inside it. MdXMLReorderer then writes from these into a UTF-8 byte buffer,
     * which is returned as a new stream, so the file itself is no longer held open.
     */
    private InputStream reorderMdModel(File f) throws Exception {

        // get events from file
        InputStream fis = null;

        try {

            fis = new BufferedInputStream(new FileInputStream(f));

            XMLEventReader reader = factory.createXMLEventReader(fis);

            LinkedList<XMLEvent> stack = new LinkedList<>();
            ArrayList<XMLEvent> events = new ArrayList<>();

            // Keyed by start-element event; a list holds child starts, child ends and text, but
            // not deeper descendants. For example <a><b>t</b></a> gives a: [b start, b end] and b:
            // [t].
            Map<XMLEvent, List<XMLEvent>> mdNodesContent = new HashMap<>();

            try {
                while (reader.hasNext()) {
                    XMLEvent event = reader.nextEvent();
                    events.add(event);

                    if (event.isStartElement()) {
                        // The root start has no parent and goes into no list; every other start,
                        // and every text or other event, joins the list of the innermost open
                        // element.
                        if (!stack.isEmpty()) {
                            mdNodesContent.get(stack.peek()).add(event);
                        }
                        stack.push(event);
                        mdNodesContent.put(event, new ArrayList<>());
                    } else if (event.isEndElement()) {
                        // The element is popped before its end is recorded, so its end lands in
                        // the parent's list next to its start.
                        stack.pop();
                        if (!stack.isEmpty()) {
                            mdNodesContent.get(stack.peek()).add(event);
                        }
                    } else {
                        if (!stack.isEmpty()) {
                            mdNodesContent.get(stack.peek()).add(event);
                        }
                    }
                }
            } finally {
                // The source is closed here, before writing, and fis is cleared so the outer
                // finally does not close it again.
                if (reader != null) {
                    reader.close();
                }
                if (fis != null) {
                    fis.close();
                    fis = null;
                }
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            XMLEventWriter writer = null;
            try {
                writer = XMLOutputFactory.newFactory().createXMLEventWriter(bos, "UTF-8");
                MdXMLReorderer reorder = new MdXMLReorderer(events, mdNodesContent, writer);

                reorder.write();
                return new ByteArrayInputStream(bos.toByteArray());

            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        } finally {
            // Still set only when reading failed before the inner finally ran, for example when
            // the event reader could not be created.
            if (fis != null) {
                fis.close();
                fis = null;
            }
        }

    }

    /**
     * True while events are queued; with an empty queue, false once allRead is set, otherwise true
     * if a file is open or still waiting.
     */
    public boolean hasNext() throws Exception {
        return this.events.isEmpty() ? (allRead ? false : currentReader != null || !uriStack.isEmpty()) : true;
    }

    /**
     * Returns a queued event first; otherwise pulls XML events from the current file, dispatching
     * by type, until a handler queues at least one event or the input is finished. A reader is
     * created on the first call and whenever an earlier step left currentReader null.
     */
    public Event getNextEvent() throws Exception {
        if (!this.events.isEmpty()) {
            return events.poll();
        }

        if (allRead) {
            throw new Exception(Messages.MdReader_2);
        }

        if (currentReader == null) {
            currentReader = createNextReader();
        }

        try {
            do {
                XMLEvent event = currentReader.reader.nextEvent();

                // Text, comments and other event types are read and dropped here; the attribute
                // and configuration handlers read their own inner content.
                switch (event.getEventType()) {
                case XMLEvent.START_DOCUMENT:
                    handleStartDocument();
                    break;
                case XMLEvent.END_DOCUMENT:
                    handleEndDocument();
                    break;
                case XMLEvent.START_ELEMENT:
                    handleStartElement(event.asStartElement());
                    break;
                case XMLEvent.END_ELEMENT:
                    handleEndElement(event.asEndElement());
                    break;
                }

            } while (this.events.isEmpty() && !this.allRead);
        } catch (Exception ex) {
            // On any failure every file still on readerStack is closed, and the error is rethrown
            // wrapped with the URI of the file being read, or unchanged when no file was current.
            ReaderWrapper w = currentReader;
            while (!readerStack.isEmpty()) {
                currentReader = readerStack.pop();
                currentReader.reader.close();
                currentReader.inputStream.close();
            }
            if (w != null) {
                throw new Exception(String.format(Messages.MdReader_3, w.uri), ex);
            } else {
                throw ex;
            }

        }

        return this.events.poll();
    }

    /**
     * Nothing is queued at the start of a file.
     */
    private void handleStartDocument() throws Exception {

    }

    /**
     * Pops and closes the file that ended; the file underneath, if any, becomes current again.
     * When no events are queued and no file is open or waiting, an EndEvent is queued and reading
     * is marked finished.
     */
    private void handleEndDocument() throws Exception {
        ReaderWrapper w = this.readerStack.pop();
        w.reader.close();
        w.inputStream.close();

        if (!this.readerStack.isEmpty()) {
            currentReader = this.readerStack.peek();
        } else {
            currentReader = null;
        }

        if (hasNext() == false) {
            events.add(new EndEvent());
            allRead = true;
        }

    }

    /**
     * Routes by local name only, so the prefix does not matter here; elements with other names
     * queue nothing, and their children are met on later calls.
     */
    private void handleStartElement(StartElement event) throws Exception {

        String localPart = event.getName().getLocalPart();
        if ("node".equals(localPart)) {
            boolean opened = openNode(event);

            // skip the whole content of a node that could not be opened
            if (!opened) {
                // A node that is not opened is skipped with all its descendants by counting starts
                // and ends down to zero, so its nested nodes, attributes and configurations queue
                // nothing and no EndNode is owed for it.
                Deque<XMLEvent> ignored = new ArrayDeque<>();
                ignored.push(event);
                while (this.currentReader.reader.hasNext() && !ignored.isEmpty()) {
                    XMLEvent e = this.currentReader.reader.nextEvent();
                    if (e.isStartElement()) {
                        ignored.push(e);
                    } else if (e.isEndElement()) {
                        ignored.pop();
                    }
                    // If the file ends while skipping, it is closed as at a normal document end.
                    if (e.isEndDocument()) {
                        handleEndDocument();
                    }
                }
            }

        } else if ("attribute".equals(localPart)) {
            createAttribute(event);
        } else if ("configuration".equals(localPart)) {
            openConf(event);
        } else if ("metaDataLink".equals(localPart)) {
            createMdLink(event);
        } else if ("externalize".equals(localPart)) {
            createExternalize(event);
        }
    }

    /**
     * A missing enable attribute leaves enabled false; without defType nothing is queued.
     */
    private void createExternalize(StartElement event) {
        String defType = null;
        boolean enabled = false;

        Iterator<Attribute> it = event.getAttributes();

        while (it.hasNext()) {
            Attribute att = it.next();

            if (att.getName().getLocalPart().equals("defType")) {
                defType = att.getValue();
            } else if (att.getName().getLocalPart().equals("enable")) {
                enabled = Boolean.valueOf(att.getValue());
            }
        }

        if (defType != null) {
            ExternalizeEvent ev = new ExternalizeEvent();
            ev.defType = defType;
            ev.enabled = enabled;

            events.add(ev);
        }
    }

    /**
     * A link is queued even without a target; a present target goes through formatReference, which
     * may turn it into a local id, a relative path, a technology value or null.
     */
    private void createMdLink(StartElement event) {

        MdLinkEvent ev = new MdLinkEvent();

        Iterator<Attribute> it = event.getAttributes();

        while (it.hasNext()) {
            Attribute att = it.next();

            if (att.getName().getLocalPart().equals("name")) {
                ev.name = att.getValue();
            } else if (att.getName().getLocalPart().equals("target")) {
                ev.target = att.getValue();
            }

        }
        if (ev.target != null) {
            // the link is kept even when the target cannot be resolved
            ev.target = formatReference(ev.target);
        }

        events.add(ev);

    }

    /**
     * Queues a ConfEvent for a named configuration. An unnamed one is consumed up to its matching
     * end and nothing is queued, so closeConf never runs for it; input that ends first raises an
     * error.
     */
    private void openConf(StartElement event) throws Exception {
        ConfEvent ev = new ConfEvent();

        Iterator<Attribute> it = event.getAttributes();

        while (it.hasNext()) {
            Attribute att = it.next();

            if ("name".equals(att.getName().getLocalPart())) {
                ev.confName = att.getValue();
            }
        }

        if (ev.confName == null) {
            Deque<StartElement> stack = new ArrayDeque<>();
            stack.push(event);
            while (!stack.isEmpty()) {
                if (!this.currentReader.reader.hasNext()) {
                    throw new Exception(Messages.MdReader_4);
                }
                XMLEvent e = this.currentReader.reader.nextEvent();
                if (e.getEventType() == XMLEvent.START_ELEMENT) {
                    stack.push(e.asStartElement());
                } else if (e.getEventType() == XMLEvent.END_ELEMENT) {
                    stack.pop();
                }
            }
            return;
        }

        events.add(ev);
        // a configuration name may appear only once per node
        if (!this.confNames4CurrentNodeId.add(ev.confName)) {
            // The event is already queued when the duplicate is found; the message names the
            // configuration, the innermost open node id and the base file.
            throw new Exception(String.format(Messages.MdReader_5, ev.confName, this.nodeIdStack.peek(), this.baseURI.toPlatformString(true)));
        }
    }

    /**
     * Only node and configuration ends matter here; attribute ends are consumed inside
     * createAttribute.
     */
    private void handleEndElement(EndElement event) throws Exception {

        if ("node".equals(event.getName().getLocalPart())) {
            closeNode(event);
        } else if ("configuration".equals(event.getName().getLocalPart())) {
            closeConf(event);
        }

    }

    /**
     * Below a file's root, one EndNode is queued. When the root closes, a repeated sub model is
     * closed at once; then either the next file is opened with this root left open, so its nodes
     * nest inside, or, with no file left, every file still on the stack is closed with one EndNode
     * per root and reading ends.
     */
    private void closeNode(EndElement event) throws Exception {
        // Pairs with the push in openNode for md-prefixed nodes.
        if (event.getName().getPrefix().equals("md")) {
            versionStack.pop();
        }
        currentReader.currentReaderDepth--;

        if (currentReader.currentReaderDepth == 0) {

            // if the current md file is a submd file and the nodes were already added to the stream
            if (currentReader.isSubMd) {
                currentReader = null;
                // The sub model root's EndNode is queued here because its file is popped now and
                // is no longer reached by the loop below.
                events.add(new EndNode(nodeIdStack.pop()));
                ReaderWrapper w = this.readerStack.pop();
                w.reader.close();
                w.inputStream.close();
            }

            // Example: files A, B and C read in turn and C's root closing: C, B and A are popped
            // in that order, queuing EndNodes for the roots of C, B and A.
            if (uriStack.isEmpty()) {
                while (!readerStack.isEmpty()) {
                    currentReader = readerStack.pop();
                    currentReader.reader.close();
                    currentReader.inputStream.close();
                    events.add(new EndNode(nodeIdStack.pop()));
                }
                allRead = true;
            } else {
                // The finished file stays on readerStack, keeping its root node open until the end
                // of input.
                currentReader = createNextReader();
            }

        } else {
            events.add(new EndNode(nodeIdStack.pop()));
        }
    }

    private void closeConf(EndElement event) {
        // One EndConf for each ConfEvent queued by openConf.
        events.add(new EndConf());
    }

    /**
     * Picks the level whose code is the longest prefix of defType, or null if none matches.
     * Example: with codes "X" and "XY" and defType "XYZ", both match and the sort by code length
     * puts "XY" last, so it is returned. Among equal lengths the stable sort keeps tech order and
     * the last wins.
     */
    private Level findLevel(String defType) {
        List<Level> lvls = new ArrayList<>();
        for (Level l : tech.getLevel()) {
            if (defType.startsWith(l.getCode())) {
                lvls.add(l);
            }
        }

        Collections.sort(lvls, (o1, o2) -> Integer.compare(o1.getCode().length(), o2.getCode().length()));

        if (lvls.isEmpty()) {
            return null;
        }

        return lvls.get(lvls.size() - 1);
    }

    /**
     * Rewrites path#fragment references whose fragment holds a file id the cache service can
     * locate; refs without '#', without a file id or with an unknown file id come back unchanged.
     * Refs into a stack file become "#" plus the element id, refs into other models a relative
     * path plus "#" and element id, and refs into tech or tech_ext files the referenced value
     * string.
     */
    private String formatReference(String ref) {
        if (ref != null && ref.contains("#")) {
            // Only the text after the first '#' is used; the path before it is rebuilt from the
            // cache.
            String fragment = ref.substring(ref.indexOf("#") + 1);
            String fileID = CacheHelper.extractFileID(fragment);
            if (fileID != null) {
                // The cache service is looked up through the E4 injector on each call.
                ICacheService service = (ICacheService) E4InjectorHelper.getService(ICacheService.class);

                URI refResourceURI = service.findResourceURIByFileId(fileID);
                if (refResourceURI == null) {
                    return ref;
                }
                if (!("tech".equals(refResourceURI.fileExtension()) || "tech_ext".equals(refResourceURI.fileExtension()))) {
                    // if model in stack
                    if (fileIdFromStak.contains(fileID)) {
                        String id = CacheHelper.extractEltID(fragment);
                        return "#" + id;
                    }
                    refResourceURI = refResourceURI.appendFragment(fragment);

                    IPath path = null;
                    // For platform:/plugin URIs the first segment is dropped and the rest decoded,
                    // so segments plugin, p, m.md give /p/m.md.
                    if (refResourceURI.isPlatformPlugin()) {
                        StringBuilder buf = new StringBuilder();
                        for (int i = 1; i < refResourceURI.segmentCount(); i++) {
                            buf.append("/");
                            buf.append(URI.decode(refResourceURI.segment(i)));
                        }

                        path = new Path(buf.toString());
                    } else {
                        path = URIUtils.toPath(refResourceURI.trimFragment());
                    }

                    // Calculation of relative path
                    IPath curPath = URIUtils.toPath(this.baseURI.trimFragment());
                    // With a plugin base URI the target is made relative to the base file path
                    // itself; otherwise to the directory holding the base file, so base /p/a/m.md
                    // and target /p/b/t.md give ../b/t.md.
                    if (curPath == null && this.baseURI.isPlatformPlugin()) {
                        StringBuilder buf = new StringBuilder();
                        for (int i = 1; i < this.baseURI.trimFragment().segmentCount(); i++) {
                            buf.append("/");
                            buf.append(URI.decode(this.baseURI.segment(i)));
                        }

                        IPath basePath = new Path(buf.toString());
                        IPath relPath = path.makeRelativeTo(basePath);

                        ref = relPath.toString() + "#" + CacheHelper.extractEltID(fragment);
                        return ref;
                    } else if (curPath != null) {
                        IPath curDir = curPath.removeLastSegments(1);
                        IPath relPath = path.makeRelativeTo(curDir);

                        // This result falls through to the final return; with neither a base path
                        // nor a plugin base URI, the ref stays as given.
                        ref = relPath.toString() + "#" + CacheHelper.extractEltID(fragment);
                    }
                }
                // technology value
                else {
                    try {
                        // Resolves the object in the technology resource set, loading its resource
                        // if needed; a found object that is not a Value makes the reference null.
                        EObject o = this.techResourceSet.getEObject(refResourceURI.appendFragment(fragment), true);
                        if (o instanceof Value) {
                            return ((Value) o).getValue();
                        }
                        return null;
                    } catch (Exception ex) {
                        logger.error("Failed to load {}", refResourceURI, ex); //$NON-NLS-1$
                        // keep the ref
                        return ref;
                    }
                }
            }
        }
        return ref;
    }

    /**
     * Parses one attribute element, queues an AttributeEvent and leaves the reader past the
     * attribute's end element. defType must map through findLevel to a level and then to a
     * property of that level, otherwise the element is consumed without output. Bounded properties
     * use the value or ref XML attribute; unbounded ones gather values children into a list or
     * valueEntry children into a map.
     */
    private void createAttribute(StartElement event) throws Exception {

        XMLEvent curXMLEv = event;

        String value = null;
        String defType = null;
        String id = null;
        String xmlName = null;
        List<String> vals = null;
        Map<String, String> map = null;

        Iterator<Attribute> it = event.getAttributes();

        while (it.hasNext()) {
            Attribute att = it.next();

            // value has environment variables resolved, ref is taken raw; if both appear,
            // whichever the iterator yields last wins.
            if ("defType".equals(att.getName().getLocalPart())) {
                defType = att.getValue();
            } else if ("id".equals(att.getName().getLocalPart())) {
                id = att.getValue();
            } else if ("value".equals(att.getName().getLocalPart())) {
                value = replaceEnvironmentVariables(att.getValue());
            } else if ("ref".equals(att.getName().getLocalPart())) {
                value = att.getValue();
            }
        }

        boolean skip = false;
        if (defType != null) {
            Level lv = findLevel(defType);
            Property prop = null;
            if (lv == null) {
                skip = true;
            } else {
                prop = lv.getAttributeByCode(defType);
                if (prop == null) {
                    skip = true;
                } else {
                    // Only REFERENCE properties rewrite the single value; it may still be null
                    // when neither value nor ref was given, and formatReference passes null
                    // through.
                    if (prop.getType() == PropertyType.REFERENCE) {
                        value = formatReference(value);
                    }

                    xmlName = prop.getXmlName();
                    // A bounded property ignores any child content and reads on to the attribute
                    // end element or the end of the document.
                    if (!prop.isUnbounded()) {
                        XMLEvent xmlEvent = currentReader.reader.nextEvent();
                        while (!xmlEvent.isEndDocument() && !(xmlEvent.isEndElement() && xmlEvent.asEndElement().getName().getLocalPart().equals("attribute"))) {
                            xmlEvent = currentReader.reader.nextEvent();
                        }
                        curXMLEv = xmlEvent;
                    } else {
                        // Exactly one of map and vals is created, chosen by isKeyValue, and the
                        // branches below test the same flag.
                        map = prop.isKeyValue() ? new HashMap<>() : null;
                        vals = !prop.isKeyValue() ? new ArrayList<>() : null;
                        XMLEvent xmlEvent = currentReader.reader.nextEvent();
                        while (!xmlEvent.isEndDocument() && !(xmlEvent.isEndElement() && xmlEvent.asEndElement().getName().getLocalPart().equals("attribute"))) {
                            if (xmlEvent.isStartElement()) {
                                StartElement s = xmlEvent.asStartElement();

                                // Text of a values element is joined across character events until
                                // its end, or a refs or attribute end; empty text adds nothing.
                                if (vals != null && s.getName().getLocalPart().equals("values") && !prop.isKeyValue()) {
                                    StringBuilder buf = new StringBuilder();
                                    while (!xmlEvent.isEndDocument()
                                            && !(xmlEvent.isEndElement() && (xmlEvent.asEndElement().getName().getLocalPart().equals("values") || xmlEvent.asEndElement().getName().getLocalPart().equals("refs") || xmlEvent.asEndElement().getName().getLocalPart().equals("attribute")))) {
                                        xmlEvent = currentReader.reader.nextEvent();

                                        if (xmlEvent.isCharacters()) {
                                            buf.append(xmlEvent.asCharacters().getData());
                                        }
                                    }
                                    if (buf.length() > 0) {
                                        if (prop.getType() == PropertyType.REFERENCE) {
                                            vals.add(formatReference(buf.toString()));
                                        } else {
                                            vals.add(replaceEnvironmentVariables(buf.toString()));
                                        }
                                    }
                                } else if (map != null && s.getName().getLocalPart().equals("valueEntry") && prop.isKeyValue()) {
                                    String v = null;
                                    String k = null;

                                    // An entry is stored only when it has a key; its value may be
                                    // null, and a repeated key keeps the last value.
                                    Attribute attr = s.getAttributeByName(Q_VALUE);
                                    if (attr != null) {
                                        v = attr.getValue();
                                        if (prop.getType() == PropertyType.REFERENCE) {
                                            v = formatReference(v);
                                        } else {
                                            v = replaceEnvironmentVariables(v);
                                        }
                                    }

                                    attr = s.getAttributeByName(Q_KEY);

                                    if (attr != null) {
                                        k = attr.getValue();
                                    }

                                    if (k != null) {
                                        map.put(k, v);
                                    }
                                }
                                // references written as "refs" elements
                                else if (vals != null && s.getName().getLocalPart().equals("refs")) {
                                    // Only the character events right after the refs start are
                                    // joined, and this text always goes through formatReference,
                                    // whatever the property type.
                                    xmlEvent = currentReader.reader.nextEvent();
                                    StringBuilder refBuf = new StringBuilder();
                                    while (xmlEvent.isCharacters()) {
                                        refBuf.append(xmlEvent.asCharacters().getData());
                                        xmlEvent = currentReader.reader.nextEvent();
                                    }
                                    if (refBuf.length() > 0) {
                                        vals.add(formatReference(refBuf.toString()));
                                    }
                                }

                            }

                            // Other child elements and their text are passed over one event at a
                            // time.
                            xmlEvent = currentReader.reader.nextEvent();
                        }
                        curXMLEv = xmlEvent;
                    }
                }
            }
        } else {
            skip = true;
        }

        if (!skip) {
            AttributeEvent ev = AttributeEvent.of(defType, xmlName, value, vals, map, this.versionStack.peek(), id);
            // An event with no single value, no list entries and no map entries is dropped.
            if (ev.value != null || (ev.values != null && !ev.values.isEmpty()) || (ev.map != null && !ev.map.isEmpty())) {
                events.add(ev);
            }
        }

        // For skipped attributes curXMLEv is still the start element, so this loop consumes the
        // whole element; otherwise it is already at the end and does nothing.
        while (!curXMLEv.isEndDocument() && !(curXMLEv.isEndElement() && curXMLEv.asEndElement().getName().getLocalPart().equals("attribute"))) {
            curXMLEv = currentReader.reader.nextEvent();
        }

        // Reaching the end of the document here closes the file as a normal END_DOCUMENT event
        // would.
        if (curXMLEv.isEndDocument()) {
            handleEndDocument();
        }
    }

    /**
     * Only strings containing "%{env:" go to the helper in MdModel mode; others come back
     * unchanged. A resolution failure is rethrown with the value, the current file URI and the
     * cause's message.
     */
    private String replaceEnvironmentVariables(String value) throws Exception {
        if (value.contains("%{env:")) {
            try {
                return EnvironmentVariableHelper.resolveEnvironmentVariables(value, EnvironmentVariableHelper.Mode.MdModel);
            } catch (Exception ex) {
                throw new Exception(String.format(Messages.MdReader_6, value, currentReader.uri, ex.getMessage()), ex);
            }
        }
        return value;
    }

    static final QName Q_VALUE = new QName("value");
    static final QName Q_KEY = new QName("key");
    /**
     * The attribute name follows the MD metamodel's internal version feature name.
     */
    static final QName Q_MD_INTERNAL_VERSION = new QName(MdPackage.eINSTANCE.getMdRootNode_InternalVersion().getName());
    static final QName Q_MD_SUBMD = new QName("subMd");

    /**
     * Ids of every node queued so far, across all files; a nested file whose root element id is
     * already here counts as a repeated sub model.
     */
    private Set<String> writtenNodeIds = new HashSet<>();
    /**
     * Configuration names seen since the last node was opened, checked for duplicates in openConf.
     */
    private Set<String> confNames4CurrentNodeId = new HashSet<>();

    /**
     * Queues a NodeEvent and returns true, or returns false when defType is missing or names no
     * level, in which case handleStartElement skips the element.
     */
    private boolean openNode(StartElement event) {

        boolean subMdProvided = false;
        boolean subMdExtracted = false;

        // For md-prefixed nodes the internalVersion attribute is read and pushed, UNSPECIFIED when
        // absent; subMdProvided records that a version was given and subMdExtracted that subMd is
        // "true".
        if (event.getName().getPrefix().equals("md")) {

            Version currentMdVersion = Version.UNSPECIFIED;
            Attribute att = event.getAttributeByName(Q_MD_INTERNAL_VERSION);
            if (att != null) {
                currentMdVersion = Version.get(att.getValue());
            }

            if (currentMdVersion != Version.UNSPECIFIED) {
                subMdProvided = true;

                att = event.getAttributeByName(Q_MD_SUBMD);
                subMdExtracted = att != null && "true".equals(att.getValue());
            }

            this.versionStack.push(currentMdVersion);

        }

        NodeEvent ev = new NodeEvent();

        ev.modelURI = this.currentReader.uri;

        Iterator<Attribute> it = event.getAttributes();

        while (it.hasNext()) {
            Attribute att = it.next();

            if ("defType".equals(att.getName().getLocalPart())) {
                ev.defType = att.getValue();
            } else if ("id".equals(att.getName().getLocalPart())) {
                ev.id = att.getValue();
            } else if ("name".equals(att.getName().getLocalPart())) {
                ev.name = att.getValue();
            } else if ("position".equals(att.getName().getLocalPart())) {
                ev.position = att.getValue();
            } else if ("ref".equals(att.getName().getLocalPart())) {
                ev.ref = formatReference(att.getValue());
            }
        }

        if (ev.defType == null) {
            return false;
        }

        Level lvl = this.tech.getLevel(ev.defType);
        if (lvl == null) {
            return false;
        }
        ev.lvl = lvl;

        // isConnection needs the connection class feature to be set and non-empty.
        if (lvl.eIsSet(TechPackage.eINSTANCE.getLevel_ConnectionClass())) {
            if (lvl.getConnectionClass() != null && !lvl.getConnectionClass().isEmpty()) {
                ev.isConnection = true;
            }
        }

        // Only the first opened node of a file, its root, is checked as a possible repeated sub
        // model.
        if (currentReader.rootLevel == null) {

            currentReader.rootLevel = lvl;

            // Applies only to files nested under another, with more than one reader open, whose
            // root has a ref. The level must allow sub metadata files; with a version given, subMd
            // must be true, and without one the level must not be a file level.
            if (this.readerStack.size() > 1 && ev.ref != null) {

                if (lvl.isSubMetaDataFileCapability() && ((subMdProvided && subMdExtracted) || (!subMdProvided && !lvl.isIsFile()))) {

                    // The element id is the text after '#', or the whole ref if there is none; add
                    // returning false means a node with that id was already queued, so this root
                    // and its file are marked as a sub model repeat.
                    String s = ev.ref.substring(ev.ref.indexOf("#") + 1);
                    String eltID = CacheHelper.extractEltID(s);
                    if (this.writtenNodeIds.add(eltID) == false) {
                        ev.isSubMd = true;
                        currentReader.isSubMd = true;
                    }
                }
            }
        }

        // Counted after all early returns, so only opened nodes are matched by the decrement in
        // closeNode.
        currentReader.currentReaderDepth++;

        events.add(ev);
        this.nodeIdStack.push(ev.id); // add the new nodeId to the stack
        // remember the ids of the nodes already written
        this.writtenNodeIds.add(ev.id);
        // Each opened node starts a fresh set of configuration names for the duplicate check in
        // openConf.
        this.confNames4CurrentNodeId.clear();

        return true;
    }

}
