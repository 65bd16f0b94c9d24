/*
 * Turns UDF definitions into an XSLT stylesheet with one xsl:function per UDF, and each function
 * picks an implementation by product code. Each implementation's expression text goes through
 * Lexer (tokens), then formatCode (a tree built with a stack of open calls), then Visitor (one
 * XPath concat(...) expression). Along the way, prefixed UDF calls are rewritten to
 * library-qualified functions that take $context first. generateXsl either writes the whole
 * stylesheet with an XMLStreamWriter, or, in append mode on an existing file, streams that file
 * through XslAggregatorFilter into a serializer writing a temporary file that then replaces it.
 * Both paths write through EscapingBufferedOutputStream; in full regeneration its escape flag is
 * switched on only around generated select attributes.
 */
package com.drarara.xdi.designer.generation.ant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

import com.drarara.xdi.designer.generation.ant.XSLGeneratorUDFCallback.LightUDF;

/**
 * The stylesheet generator for UDF.
 */
public class UDFXslGenerator {
    /**
     * Token types
     */
    private enum Event {
        /**
         * Token kinds produced by Lexer.read: START_FUNCTION and UDF carry a name ending in "(",
         * END_FUNCTION and SEPARATOR carry null, STRING keeps its surrounding quotes, PARAMETER
         * holds the name after "$", and DATA and WHITESPACE hold raw text.
         */
        START_FUNCTION, END_FUNCTION, STRING, PARAMETER, DATA, SEPARATOR, UDF, WHITESPACE
    };

    /**
     * The three character references that EscapingBufferedOutputStream writes for CR, LF and tab.
     */
    String avoidEscape[] = new String[] { "&#xD;", "&#xA;", "&#x9;" };

    /**
     * While escape is true, LF, tab and CR bytes reaching this stream are written as &#xA;, &#x9;
     * and &#xD;, so line breaks inside a generated attribute value stay as references instead of
     * being turned into spaces by XML attribute-value normalization when the stylesheet is read.
     */
    static class EscapingBufferedOutputStream extends BufferedOutputStream {

        /**
         * Set by the caller around the output that needs escaping; false passes every byte through
         * unchanged.
         */
        boolean escape = false;

        public EscapingBufferedOutputStream(OutputStream out) {
            super(out);
        }

        public synchronized void write(byte[] b, int off, int len) throws IOException {
            if (!escape) {
                super.write(b, off, len);
                return;
            }
            // When escaping, each byte goes through write(int) so every one is checked for the
            // three whitespace characters.
            for (int i = off; i < off + len; i++) {
                write(b[i]);
            }
        }

        public synchronized void write(int b) throws IOException {
            if (!escape) {
                super.write(b);
            } else {
                // Compares single bytes: in UTF-8 the three characters are one byte each and bytes
                // of multi-byte sequences are all 0x80 or above, so other text passes through
                // intact.
                char c = (char) b;
                String specWhiteChar = null;
                switch (c) {
                    case '\n':
                        specWhiteChar = "&#xA;";
                        break;
                    case '\t':
                        specWhiteChar = "&#x9;";
                        break;
                    case '\r':
                        specWhiteChar = "&#xD;";
                        break;
                    default:
                        break;
                }
                if (specWhiteChar != null) {
                    for (char ch : specWhiteChar.toCharArray()) {
                        super.write(ch);
                    }
                    return;
                } else {
                    super.write(b);
                }
            }
        }
    }

    /**
     * Token with its value and type.
     */
    private static class Token {
        String val;
        Event event;

        Token(String val, Event event) {
            this.val = val;
            this.event = event;
        }
    }

    /**
     * Node with its token and children list
     */
    private static class Node {
        Token token;
        /**
         * Null only for the root node; set by addChildren.
         */
        Node parent = null;
        List<Node> children = new ArrayList<Node>();

        Node(Token token) {
            this.token = token;
        }

        /**
         * Under a UDF node, separators, whitespace and empty DATA are dropped, so only real
         * arguments and the END_FUNCTION remain. Under the root or a START_FUNCTION node
         * everything is kept and later emitted as literal text. Example: udf::f($a, $b) keeps
         * PARAMETER a, PARAMETER b and END_FUNCTION.
         */
        void addChildren(Node child) {
            // Exclude separator and whitespace among parameters
            if (token != null && token.event == Event.UDF) {
                if (child.token.event == Event.WHITESPACE || child.token.event == Event.SEPARATOR) {
                    return;
                }
                // Exclude empty data
                if (child.token.event == Event.DATA && child.token.val.isEmpty()) {
                    return;
                }
            }
            child.parent = this;
            this.children.add(child);
        }
    }

    /**
     * Visits the whole AST and formats the UDF syntax code to XSL code.
     */
    private static class Visitor {
        /**
         * Collects the XPath expression built by accept and its visit calls.
         */
        StringBuilder buf = new StringBuilder();
        /**
         * Maps each UDF prefix, such as "udf", to the library prefix that replaces it; this is the
         * same map formatCode received.
         */
        Map<String, String> prefix;

        Visitor(Map<String, String> prefix) {
            this.prefix = prefix;
        }

        /**
         * Wraps all top-level nodes in one concat(...), so the result is a string expression; an
         * empty tree leaves buf empty and getResult returns "". Example: input hello gives root
         * with one DATA child and the result concat('', 'hello').
         */
        void accept(Node root) {
            if (root.children.isEmpty()) {
                return;
            }
            buf.append("concat(");
            if (root.children.size() == 1) {
                // Add an empty string to enforce the string type for single
                // children like udf::plus($p__1)
                buf.append("'', ");
            }
            for (Node n : root.children) {
                visit(n);
            }
            buf.append(")");
        }

        void visit(Node n) {
            // No comma goes before the last child of a UDF, its END_FUNCTION, whose ")" closes the
            // call. Otherwise a comma precedes any non-first sibling and every child of a
            // START_FUNCTION, because that function's name was already emitted as a quoted
            // literal. A UDF's first argument gets none, because the UDF case already wrote ","
            // after $context.
            boolean needComa = false;
            if (n.parent.token != null && n.parent.token.event == Event.UDF &&
                    n.parent.children.indexOf(n) == (n.parent.children.size() - 1)) {
                needComa = false; // Last child of UDF element
            } else if (n.parent.children.indexOf(n) > 0 ||
                    (n.parent.token != null && n.parent.token.event == Event.START_FUNCTION)) {
                needComa = true;
            }
            if (needComa) {
                buf.append(", ");
            }

            // Build the result
            switch (n.token.event) {
                // Non-UDF calls are not evaluated but rendered as text: upper-case($x) becomes
                // 'upper-case(', $x, ')' inside the concat.
                case START_FUNCTION:
                    // Quote the function name with its opening parenthesis
                    buf.append("'" + n.token.val + "'");
                    break;
                case END_FUNCTION:
                    // A plain function's ")" is a literal string; a UDF's ")" closes the real call
                    // opened in the UDF case.
                    if (n.parent.token != null && n.parent.token.event == Event.START_FUNCTION) {
                        buf.append("')'");
                    } else {
                        buf.append(")");
                    }
                    break;
                case STRING:
                    // The token still has its quotes, and doubling every apostrophe keeps them as
                    // text. For example, 'ab' becomes '''ab''', which XPath 2.0 reads as the four
                    // characters 'ab'.
                    buf.append("'" + n.token.val.replace("'", "''") + "'");
                    break;
                case PARAMETER:
                    buf.append("$" + n.token.val);
                    break;
                case DATA:
                    buf.append("'" + n.token.val + "'");
                    break;
                case SEPARATOR:
                    // A comma outside a UDF call is kept as text.
                    buf.append("','");
                    break;
                case UDF:
                    // Replace the UDF prefix by the real library prefix
                    for (String s : prefix.keySet()) {
                        if (n.token.val.startsWith(s + "::")) {
                            buf.append(n.token.val.replace(s + "::", "udf:" + prefix.get(s)) + "$context");
                            break;
                        }
                    }
                    // Concatenate the parameters of the UDF
                    if (n.children.size() > 1) {
                        buf.append(",");
                    }
                    break;
                case WHITESPACE:
                    // To preserve whitespaces between UDF functions
                    String result = "";
                    for (char currentChar : n.token.val.toCharArray()) {
                        result += currentChar;
                    }
                    buf.append("'" + result + "'");
                    break;
            }
            // Children are visited after the node itself, so a call's arguments follow its opening
            // text and end with its END_FUNCTION.
            for (Node c : n.children) {
                visit(c);
            }
        }

        String getResult() {
            return buf.toString();
        }
    }

    /**
     * Created once for the class and used by every full regeneration.
     */
    private static final XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();

    /**
     * LEX tool for the UDF syntax.
     */
    private static class Lexer {
        /**
         * Tokens found but not yet returned; one scan step can queue two, for example pending DATA
         * followed by a STRING or WHITESPACE token.
         */
        private Queue<Token> readTokens = new LinkedList<Token>();
        /**
         * Lets the quote scan tell a backslash-escaped quote from a closing one.
         */
        private char previousChar;
        private String data;
        /**
         * Index of the next unread character, starting at 0.
         */
        private int curIndex;
        private Collection<String> prefixes;

        public Lexer(Collection<String> prefixes, String data) {
            this.data = data;
            this.prefixes = prefixes;
        }

        /**
         * Returns the next token, or null once the input is exhausted and the queue is empty.
         * Scanning stops as soon as a token is queued, and buf is local, so pending text is
         * carried only within one call; this works because every branch that queues a token also
         * emits or absorbs the pending text.
         */
        public Token read() throws Exception {
            if (!readTokens.isEmpty()) {
                return readTokens.poll();
            }
            StringBuilder buf = new StringBuilder();

            while (curIndex < data.length() && readTokens.isEmpty()) {
                char currentChar = data.charAt(curIndex++);
                switch (currentChar) {
                    // Text before a quote becomes DATA. Everything up to the next quote not
                    // preceded by a backslash then forms a STRING that includes both quotes.
                    // Example: ab'c\'d' gives DATA ab and STRING 'c\'d'.
                    case '\'':
                        // Store the current buffer as a DATA event
                        if (buf.length() > 0) {
                            readTokens.add(new Token(buf.toString(), Event.DATA));
                        }
                        buf = new StringBuilder();
                        // Process a string parameter
                        buf.append(currentChar);
                        while (true) {
                            if (curIndex >= data.length()) {
                                break;
                            }
                            previousChar = currentChar;
                            currentChar = data.charAt(curIndex++);

                            if (previousChar != '\\' && currentChar == '\'') {
                                // Store the current buffer as a STRING event
                                buf.append(currentChar);
                                readTokens.add(new Token(buf.toString(), Event.STRING));
                                buf = new StringBuilder();
                                break;
                            } else {
                                buf.append(currentChar);
                            }
                            // The check comes after the append, so an unterminated quote such as
                            // 'abc raises the error when its last character is consumed.
                            if (curIndex == data.length()) {
                                // Reached the end without a closing quote
                                throw new Exception(String.format(Messages.UDFXslGenerator_1, buf.toString()));
                            }
                        }
                        break;
                    case '(':
                        // buf still holds the text before "(", so the token value is the whole
                        // name plus "(", e.g. udf::plus(. It is a UDF only if its last
                        // whitespace-separated part starts with a known prefix followed by "::".
                        buf.append(currentChar);
                        // Get the function name  plus(x)
                        String text = buf.toString();
                        String[] parts = text.split("\\s+");
                        String fName = parts[parts.length - 1];
                        boolean prefixed = false;
                        for (String s : prefixes) {
                            if (fName.startsWith(s + "::")) {
                                prefixed = true;
                                break;
                            }
                        }
                        if (prefixed) {
                            // process udf fonction name like udf::plus(x)
                            readTokens.add(new Token(buf.toString(), Event.UDF));
                        } else {
                            // process normal fonction name like plus(x)
                            readTokens.add(new Token(buf.toString(), Event.START_FUNCTION));
                        }
                        break;
                    case ')':
                        // Store the current buffer as a DATA event
                        if (buf != null && buf.length() > 0) {
                            readTokens.add(new Token(buf.toString(), Event.DATA));
                        }
                        buf = new StringBuilder();
                        // END_FUNCTION carries no text; formatCode pops the enclosing call node
                        // when it sees it.
                        readTokens.add(new Token(null, Event.END_FUNCTION));
                        break;
                    case ',':
                        // Store the current buffer as a DATA event
                        if (buf != null && buf.length() > 0) {
                            readTokens.add(new Token(buf.toString(), Event.DATA));
                        }
                        readTokens.add(new Token(null, Event.SEPARATOR));
                        buf = new StringBuilder();
                        break;
                    case '$':
                        // "${...}$" is taken whole, through the next "}$", as one DATA token
                        // together with any text already in buf. For example, ab${x}$ yields DATA
                        // ab${x}$ rather than a parameter.
                        if (data.charAt(curIndex) == '{') {
                            // Consume the entire variable
                            int i = data.indexOf("}$", curIndex - 1);
                            buf.append(data.substring(curIndex - 1, i + 2));
                            curIndex = i + 2;
                            // Create a DATA token with the variable
                            readTokens.add(new Token(buf.toString(), Event.DATA));
                            buf = new StringBuilder();
                        } else {
                            // Create a DATA token with the current buffer if not empty
                            if (buf != null && buf.length() > 0) {
                                readTokens.add(new Token(buf.toString(), Event.DATA));
                            }
                            // The name is the run of Java identifier characters after "$". The
                            // first other character is pushed back so the next scan sees it:
                            // $p__1) yields PARAMETER p__1 and leaves ")" to be read.
                            buf = new StringBuilder();
                            while (curIndex < data.length()) {
                                currentChar = data.charAt(curIndex++);
                                if (!Character.isJavaIdentifierPart(currentChar)) {
                                    curIndex--;
                                    break;
                                }
                                buf.append(currentChar);
                            }
                            readTokens.add(new Token(buf.toString(), Event.PARAMETER));
                            buf = new StringBuilder();
                        }
                        break;
                    default:
                        // A whitespace character ends the current word. The word, possibly empty,
                        // becomes DATA and the character its own WHITESPACE token, so consecutive
                        // spaces give empty DATA tokens, which Node.addChildren discards only
                        // under UDF nodes.
                        if (!Character.isWhitespace(currentChar)) {
                            buf.append(currentChar);
                        } else { // delimiter
                            readTokens.add(new Token(buf.toString(), Event.DATA));
                            readTokens.add(new Token(currentChar + "", Event.WHITESPACE));
                            buf = new StringBuilder();
                        }
                }
                previousChar = currentChar;
            }
            // Text left at the end of the input becomes a final DATA token.
            if (curIndex >= data.length() && buf.length() > 0) {
                readTokens.add(new Token(buf.toString(), Event.DATA));
            }
            return readTokens.isEmpty() ? null : readTokens.poll();
        }
    }

    /**
     * @param prefix   the code prefix
     * @param udfExpr the UDF expression to format
     * @return the formatted XSL UDF code
     * @throws Exception any exception during the formatting
     */
    static String formatCode(Map<String, String> prefix, String udfExpr) throws Exception {
        // The stack's top is the call currently open. Each token becomes a child of the top;
        // START_FUNCTION and UDF nodes are then pushed, and END_FUNCTION pops after being added as
        // the call's last child. Example with prefix {udf=lib_}: udf::plus($p) gives
        // root→UDF(PARAMETER p, END_FUNCTION) and the result concat('',
        // udf:lib_plus($context,$p)).
        Lexer lexer = new Lexer(prefix.keySet(), udfExpr);
        Token token = null;
        Node root = new Node(null);
        Stack<Node> stack = new Stack<Node>();
        stack.push(root);

        // Create the AST
        while ((token = lexer.read()) != null) {
            Node n = new Node(token);
            stack.peek().addChildren(n);
            if (token.event == Event.END_FUNCTION) {
                stack.pop();
            } else if (token.event == Event.START_FUNCTION || token.event == Event.UDF) {
                stack.push(n);
            }
        }

        // Format the AST to XSL code
        Visitor visitor = new Visitor(prefix);
        visitor.accept(root);
        return visitor.getResult();
    }

    /**
     * Generate the XSL file with the UDFs defined.
     *
     * @param udfs        UDfs list to generate
     * @param userXslFile the main userxsl that will contain the UDFs. Can contain UDFS to be overriden
     * @param append      <code>true</code> if you don't want to regenerate everything from scratch and want
     *                    to keep existing custom implementations {@code false} to recreate everything from scratch.
     * @throws Exception Any exception during the generation
     */
    public void generateXsl(List<LightUDF> udfs, File userXslFile, boolean append) throws Exception {
        // Maps each UDF prefix to its library prefix.
        // <prefix> => <libId>_
        Map<String, String> udfPrefixReplacements = new HashMap<String, String>();
        // Links each LightUDF with its correct prefix to prefix the functions with.
        // <udf> => udf:<libId>_
        Map<LightUDF, String> udfPRefix = new HashMap<LightUDF, String>();
        // List of UDFs with a valid implementation.
        List<LightUDF> implementedUDF = new ArrayList<LightUDF>();
        // Only UDFs with at least one implementation entry are kept. Each registers its prefix
        // (blank defaults to "udf") against a library prefix built from libId. For example, prefix
        // null and libId my-lib give udf→my_lib_ and function prefix udf:my_lib_. When two UDFs
        // share a prefix, the later one's library wins in udfPrefixReplacements.
        for (LightUDF u : udfs) {
            if (u.implPerCode.isEmpty()) {
                // No implementation, no need to add the UDF to the list
                continue;
            }
            implementedUDF.add(u);
            String prefix = u.prefix;
            if (prefix == null || prefix.trim().isEmpty()) {
                prefix = "udf";
            }
            String libId = u.libId;
            libId = libId.replace("-", "_") + "_";
            udfPrefixReplacements.put(prefix, libId);
            udfPRefix.put(u, "udf:" + libId);
        }

        // Append mode applies only when the file already exists; otherwise the stylesheet is
        // rebuilt below. With nothing implemented, the existing file is left untouched.
        if (append && userXslFile.exists()) {
            // append does not recreate anything, it just adds or replaces the UDF
            if (!implementedUDF.isEmpty()) {
                TransformerFactory factory = TransformerFactory.newInstance();
                try {
                    // An empty value forbids external DTD and stylesheet access; a factory that
                    // does not know the attribute throws IllegalArgumentException, which is
                    // ignored so generation continues.
                    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                } catch (IllegalArgumentException e) {
                }

                try {
                    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                } catch (IllegalArgumentException e) {
                }
                TransformerHandler serializer = ((SAXTransformerFactory) factory).newTransformerHandler();
                // Output goes to a sibling ".agg" file so the original stays readable while the
                // parser streams it.
                File tmpFile = new File(userXslFile.getAbsolutePath() + ".agg");
                try (EscapingBufferedOutputStream os = new EscapingBufferedOutputStream(new FileOutputStream(tmpFile))) {
                    Result res = new StreamResult(os);
                    serializer.setResult(res);
                    // copies the existing XSL to the serializer while aggregating the UDFs
                    final XMLFilterImpl filter = new XslAggregatorFilter(os, implementedUDF, udfPRefix, udfPrefixReplacements);
                    filter.setContentHandler(serializer);
                    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                    // External entities and external DTD loading are disabled, so parsing reads
                    // only the file itself.
                    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    parserFactory.setFeature("http://xml.org/sax/features/validation", false);
                    parserFactory.setNamespaceAware(true);
                    SAXParser parser = parserFactory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    reader.setContentHandler(filter);
                    try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(userXslFile))) {
                        reader.parse(new InputSource(input));
                    }
                }
                // Runs after both try blocks have closed their streams, so the temporary file is
                // complete before it replaces the original.
                Files.move(tmpFile.toPath(), userXslFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return;
        }

        // Full regeneration overwrites the file from scratch, creating missing parent directories
        // first.
        userXslFile.getParentFile().mkdirs();
        try (EscapingBufferedOutputStream os = new EscapingBufferedOutputStream(new FileOutputStream(userXslFile))) {
            XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(os, "UTF-8");
            try {
                xmlWriter.writeStartDocument("UTF-8", "1.0");
                xmlWriter.writeStartElement("xsl", "stylesheet", "http://www.w3.org/1999/XSL/Transform");
                xmlWriter.writeNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
                xmlWriter.writeNamespace("fn", "http://www.w3.org/2005/02/xpath-functions");
                xmlWriter.writeNamespace("md", "http://www.torrimex.com/md");
                xmlWriter.writeNamespace("mdj", "java:com.drarara.xdi.designer.generation.xsl.global.Functions");
                xmlWriter.writeNamespace("mds", "java:com.drarara.xdi.designer.generation.xsl.global.Strings");
                xmlWriter.writeNamespace("mdv", "java:com.drarara.xdi.designer.generation.xsl.global.Variables");
                xmlWriter.writeNamespace("proc", "http://www.example.org/proc");
                xmlWriter.writeNamespace("saxon", "http://saxon.sf.net/");
                xmlWriter.writeNamespace("sql", "java://com.drarara.xdi.designer.generation.xsl.sql.SQLElementFactory");
                xmlWriter.writeNamespace("tech", "http://www.torrimex.com/tech");
                xmlWriter.writeNamespace("udf", "http://www.torrimex.com/udf");
                xmlWriter.writeNamespace("user", "http://www.torrimex.com/user");
                xmlWriter.writeAttribute("extension-element-prefixes", "saxon sql");
                // Each function declares $context first, matching the $context that formatCode
                // inserts as the first argument of every UDF call, then the UDF's own parameters
                // in order.
                for (LightUDF u : implementedUDF) {
                    // function declaration
                    xmlWriter.writeStartElement("xsl:function");
                    xmlWriter.writeAttribute("name", udfPRefix.get(u) + u.name);
                    // context parameter
                    xmlWriter.writeStartElement("xsl:param");
                    xmlWriter.writeAttribute("name", "context");
                    xmlWriter.writeEndElement();
                    for (String parameter : u.parameters) {
                        // custom parameters
                        xmlWriter.writeStartElement("xsl:param");
                        xmlWriter.writeAttribute("name", parameter);
                        xmlWriter.writeEndElement();
                    }
                    // declaration of the result container variable for the fork
                    xmlWriter.writeStartElement("xsl:variable");
                    // The chosen implementation's value is held in $var and returned as
                    // string($var) after the choose closes.
                    xmlWriter.writeAttribute("name", "var");
                    // declaration of the fork
                    xmlWriter.writeStartElement("xsl:choose");
                    // implementations
                    String defaultCode = null;
                    boolean hasImpl = false;
                    // Each non-default product code with non-blank code gets an xsl:when; blank
                    // implementations are skipped, and the __default__ entry is kept aside to be
                    // written last.
                    for (String productCode : u.implPerCode.keySet()) {
                        String code = u.implPerCode.get(productCode);
                        if ("__default__".equals(productCode)) {
                            if (defaultCode == null) {
                                defaultCode = code;
                            }
                        } else if (code != null && !code.trim().isEmpty()) {
                            hasImpl = true;
                            xmlWriter.writeStartElement("xsl:when");
                            // Matches when a product element on the context node's
                            // ancestor-or-self axis has this code attribute.
                            xmlWriter.writeAttribute("test", "$context/ancestor-or-self::product/@code='" + productCode + "'");
                            xmlWriter.writeStartElement("xsl:value-of");
                            try {
                                // Escaping is on only while the select value is written, and the
                                // finally resets it even when formatting fails, so element and
                                // attribute markup is never escaped.
                                os.escape = true;
                                xmlWriter.writeAttribute("select",
                                        formatCode(udfPrefixReplacements, code));
                            } catch (Exception ex) {
                                // A formatting error is rethrown naming the product code and the
                                // library.
                                throw new Exception(String.format(Messages.UDFXslGenerator_0, productCode, u.libId), ex);
                            } finally {
                                os.escape = false;
                            }
                            xmlWriter.writeEndElement();
                            xmlWriter.writeEndElement();
                        }
                    }
                    if (defaultCode != null && !defaultCode.isEmpty()) {
                        // After at least one xsl:when the default becomes xsl:otherwise; with none
                        // it is written as an always-true xsl:when, because XSLT requires
                        // xsl:choose to contain at least one xsl:when.
                        if (hasImpl) {
                            xmlWriter.writeStartElement("xsl:otherwise");
                        } else {
                            xmlWriter.writeStartElement("xsl:when");
                            xmlWriter.writeAttribute("test", "1=1");
                        }
                        xmlWriter.writeStartElement("xsl:value-of");
                        try {
                            os.escape = true;
                            xmlWriter.writeAttribute("select", formatCode(udfPrefixReplacements, defaultCode));
                        } catch (Exception ex) {
                            throw new Exception(String.format(Messages.UDFXslGenerator_3, u.libId), ex);
                        } finally {
                            os.escape = false;
                        }
                        xmlWriter.writeEndElement();
                        xmlWriter.writeEndElement();
                    }
                    // close the fork
                    xmlWriter.writeEndElement();
                    // close the variable
                    xmlWriter.writeEndElement();
                    // return the value
                    xmlWriter.writeStartElement("xsl:value-of");
                    // string() makes the function return the chosen value as a string.
                    xmlWriter.writeAttribute("select", "string($var)");
                    xmlWriter.writeEndElement();
                    // close the function
                    xmlWriter.writeEndElement();
                }
                // close the stylesheet
                xmlWriter.writeEndElement();
                xmlWriter.writeEndDocument();
                xmlWriter.flush();
            } finally {
                if (xmlWriter != null) {
                    xmlWriter.close();
                }
            }
        }
    }

    /**
     * get the implementation code of an udf. Allow overriding by subclass if needed.
     *
     * @param udf         the UDF to process
     * @param productCode the product code or <code>__default__</code> to render default implementation.
     * @return the Udf implementation
     */
    protected String getImplementationCode(LightUDF udf, String productCode) {
        // Returns whatever implPerCode holds for the code; the code "__default__" selects the
        // default implementation.
        return udf.implPerCode.get(productCode);
    }

}
