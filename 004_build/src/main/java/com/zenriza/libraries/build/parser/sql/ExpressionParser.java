/*
 * Parses a text template made of literal text, quoted strings, parenthesised groups, comma
 * separators, prefix::name( calls and %x{...}x% blocks into a tree, and renders that tree as a
 * quoted or concat(...) expression. createExpressionTree pulls tokens one at a time from a Lexer
 * and hands each one to the node on top of the shared stack. That node's addChildren pushes and
 * pops the stack to follow the nesting. The lexer sets hasReadUDF when it meets a user-function
 * call, and containsUDF reads it back after parsing. UDFVisitor then walks a finished tree,
 * quoting literal runs and emitting calls, and it also pushes onto and pops from the same stack.
 */
package com.zenriza.libraries.build.parser.sql;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ExpressionParser {

    /**
     * Node kinds: ROOT is used only for the tree top, and PARAMETER holds one argument of a call
     * or the span after a separator.
     */
    public enum Type {
        STRING,
        DATA,
        BLOCK,
        FUNCTION,
        UDF,
        PARAMETER,
        GROUP,
        ROOT,
        UNKNOWN;
    }

    enum FUNCTION_TYPE {
        NONE,
        REGULAR,
        UDF;
    }

    public enum Event {
        FUNCTION_OPEN,
        CLOSE,
        STRING,
        DATA,
        SEPARATOR,
        WHITESPACE, OPEN_PARENTHESIS, OPEN_GEN_BLOCK, CLOSE_GEN_BLOCK;
    }

    /**
     * Holds one lexer result: val is the text, null for separators, and isUDF is set only on
     * FUNCTION_OPEN tokens of prefix::name calls.
     */
    public class Token {
        String val;
        Event event;
        int tokenStartPosition = -1;
        boolean isUDF = false;

        Token(String val, Event event, int tokenStartPosition) {
            this.val = val;
            this.event = event;
            this.tokenStartPosition = tokenStartPosition;
        }

        public String getValue() {
            return this.val;
        }
    }

    /**
     * A node of the parsed expression; ROOT and synthesised PARAMETER nodes have a null token, and
     * parent is set when the node is attached.
     */
    public class ExpressionTree {
        List<ExpressionTree> children = new ArrayList<>();

        ExpressionTree parent;
        Token token;
        Type type;

        ExpressionTree(Token token, Type type) {
            this.token = token;
            this.type = type;
        }

        /**
         * Type follows the token event: a separator starts a PARAMETER, a '(' a GROUP and a closed
         * %x{...}x% a BLOCK. CLOSE and the block opener map to UNKNOWN, though addChildren never
         * builds nodes from them.
         */
        public ExpressionTree(Token token) {
            this.token = token;
            switch (token.event) {
            case FUNCTION_OPEN:
                if (token.isUDF) {
                    type = Type.UDF;
                } else {
                    type = Type.FUNCTION;
                }
                break;
            case STRING:
                type = Type.STRING;
                break;
            case DATA:
                type = Type.DATA;
                break;
            case SEPARATOR:
                type = Type.PARAMETER;
                break;
            case OPEN_PARENTHESIS:
                type = Type.GROUP;
                break;

            case CLOSE_GEN_BLOCK:
                type = Type.BLOCK;
                break;
            default:
                type = Type.UNKNOWN;
                break;
            }
        }

        /**
         * Adjacent DATA siblings are merged into the earlier token. For example, 'a', ' ' and 'b'
         * end up as one DATA node 'a b', and the merged node is dropped without a parent.
         */
        private void addChildren(ExpressionTree c) {
            if (c.type == Type.DATA && !children.isEmpty() && (children.get(children.size() - 1).type == Type.DATA)) {
                Token token = children.get(children.size() - 1).token;
                token.val = token.val + c.token.val;
            } else {
                c.parent = this;
                children.add(c);
            }
        }

        /**
         * BLOCK and DATA nodes are leaves and are never pushed on the stack.
         */
        boolean supportChildren() {
            return (type != Type.BLOCK && type != Type.DATA) ? true : false;
        }

        /**
         * This method is always called on the stack top, either by createNode or on a PARAMETER
         * just pushed, so this and stack.peek() are the same node. It works mainly through the
         * shared stack.
         */
        public void addChildren(Token token) {

            // on ignore les blocs
            if (token.event == Event.OPEN_GEN_BLOCK) {
                // ignore the block
                return;
            }

            // The lexer emits STRING for both the opening and the closing quote, so a STRING
            // already on top means this quote closes it. With an empty stack the token is dropped.
            if (token.event == Event.STRING) {
                // it's a string
                if (!stack.isEmpty() && stack.peek().type == Type.STRING) {
                    // the string was the last element => was closed
                    stack.pop();
                } else {
                    // Directly inside a call, the string is wrapped in a PARAMETER so the first
                    // argument has the same shape as those after a separator. The recursive call
                    // then adds the STRING under that PARAMETER and pushes it.
                    if (!stack.isEmpty()) {
                        if (stack.peek().type == Type.FUNCTION || stack.peek().type == Type.UDF) {
                            ExpressionTree c = new ExpressionTree(null, Type.PARAMETER);
                            stack.peek().addChildren(c);
                            stack.push(c);
                            c.addChildren(token);
                        } else {
                            ExpressionTree c = new ExpressionTree(token);
                            stack.peek().addChildren(c);
                            if (c.supportChildren()) {
                                stack.push(c);
                            }
                        }
                    }
                }
            } else if (token.event == Event.CLOSE) {
                // it's a close
                if (!stack.isEmpty()) {
                    // A ')' pops PARAMETER, STRING and other open nodes up to the nearest
                    // FUNCTION, UDF or GROUP, then pops that node too. ROOT is not closable, so an
                    // unmatched ')' pops ROOT as well and leaves the stack empty.
                    while (!stack.peek().isClosable()) {
                        stack.pop();
                        if (stack.isEmpty()) {
                            break;
                        }
                    }
                    if (!stack.isEmpty()) {
                        stack.pop();
                    }
                }
                return;
            } else if (token.event == Event.SEPARATOR) {
                // separator
                if (!stack.isEmpty()) {
                    // A separator ends the current argument: it pops to the nearest FUNCTION, UDF,
                    // GROUP or ROOT and opens a new PARAMETER there. For f::g(a,b) the call node
                    // ends up with PARAMETER[a] and PARAMETER[b].
                    while (!((stack.peek().type == Type.FUNCTION)
                            || (stack.peek().type == Type.UDF)
                            || (stack.peek().type == Type.GROUP)
                            || (stack.peek().type == Type.ROOT))) {
                        stack.pop();
                        if (stack.isEmpty()) {
                            break;
                        }
                    }
                    ExpressionTree c = new ExpressionTree(null, Type.PARAMETER);
                    if (!stack.isEmpty()) {
                        stack.peek().addChildren(c);
                    }
                    stack.push(c);
                }
                return;
            } else {
                // other
                if (type == Type.FUNCTION || type == Type.UDF) {
                    // Here this is the stack top and a call, so the token's first argument gets a
                    // PARAMETER wrapper, as strings do.
                    ExpressionTree c = new ExpressionTree(null, Type.PARAMETER);
                    if (!stack.isEmpty()) {
                        stack.peek().addChildren(c);
                    }
                    stack.push(c);
                    c.addChildren(token);
                } else {
                    ExpressionTree c = new ExpressionTree(token);
                    if (!stack.isEmpty()) {
                        stack.peek().addChildren(c);
                    }
                    // Containers such as FUNCTION, UDF, GROUP and STRING become the new top, so
                    // the tokens that follow nest inside them.
                    if (c.supportChildren()) {
                        stack.push(c);
                    }
                }
            }
        }

        /**
         * Only these nodes are ended by ')'. A STRING ends with its closing quote, and a PARAMETER
         * ends when its call or group closes.
         */
        private boolean isClosable() {
            return type == Type.FUNCTION || type == Type.UDF || type == Type.GROUP;
        }

        /**
         * Emits Graphviz DOT statements for this subtree: one edge per parent-child pair, then a
         * label of type and token text for each node. Node ids combine the type with
         * Object.toString(), so they follow object identity; no enclosing digraph block is
         * written.
         */
        public String toGraph() {

            StringBuilder b = new StringBuilder();
            for (ExpressionTree t : children) {
                b.append("\"" + this.type + "(" + this.toString() + ")\"->\"" + t.type + "(" + t.toString()
                        + ")\"\n");
            }
            for (ExpressionTree t : children) {
                b.append(t.toGraph());
            }

            String label = type.name();
            if (token != null) {
                label = label + "-" + token.val;
            }
            b.append("\"" + this.type + "(" + this.toString() + ")\"[label=\"" + label + "\"]\n");
            return b.toString();
        }

        public Type getType() {
            return type;
        }

        public Token getToken() {
            return token;
        }

        public List<ExpressionTree> getChildren() {
            return children;
        }
    }

    /**
     * Turns the input into tokens on demand. Characters accumulate in buf and are flushed as DATA
     * whenever a structural character or whitespace is met.
     */
    private class Lexer {
        private LinkedList<Token> readTokens = new LinkedList<>();
        /**
         * Used to recognise the second quote of a doubled '' and a comma escaped with a backslash.
         */
        private char previousChar;
        private String data;
        private int curIndex;
        /**
         * Toggled by each unpaired quote; while it is true, '(', ')' and ',' are kept as text.
         */
        private boolean inString = false;
        StringBuilder buf = new StringBuilder();

        public Lexer(String data) {
            this.data = data;
        }

        /**
         * Flushes pending text as one DATA token and starts a fresh buffer; an empty buffer emits
         * nothing.
         */
        protected void handleBuffer() {
            if (buf.length() > 0) {
                readTokens.add(new Token(buf.toString(), Event.DATA, curIndex - 1));
                buf = new StringBuilder();
            }
        }

        /**
         * Returns a queued token first. Otherwise it consumes characters until at least one token
         * is queued or the input ends, then flushes leftover text. One character can queue several
         * tokens, e.g. 'ab(' gives DATA and OPEN_PARENTHESIS. null signals the end.
         */
        public Token read() {

            if (!readTokens.isEmpty()) {
                return readTokens.poll();
            }

            while (curIndex < data.length() && readTokens.isEmpty()) {
                char currentChar = data.charAt(curIndex++);

                switch (currentChar) {
                case '(':
                    if (inString) {
                        buf.append(currentChar);
                        break;
                    }
                    FUNCTION_TYPE functionType = FUNCTION_TYPE.NONE;

                    // Only a buffer matching a name pattern can open a call, and the loop below
                    // also needs a '::'. Without one, lastIndexOf returns -1, the loop starts at
                    // -2, and plain names like ab( fall to the group branch.
                    if ((functionType = isBufferFunction()) != FUNCTION_TYPE.NONE) {
                        StringBuilder spaces = new StringBuilder();
                        String s = buf.toString();

                        // on regarde s'il n'y a pas un delimiteur en arriere
                        int lastFirstJIdentifier = -1;
                        for (int i = s.lastIndexOf("::") - 1; i >= 0; i--) {
                            char c = s.charAt(i);

                            if (c == '$' || c == '\u00a4') {
                                break;
                            }

                            if (Character.isJavaIdentifierPart(c) || Character.isJavaIdentifierStart(c)) {
                                lastFirstJIdentifier = i;
                            } else {
                                break;
                            }
                        }

                        // Text before the name is split off as DATA. ' ns::fn' gives DATA ' ' and
                        // FUNCTION_OPEN 'ns::fn', and 'x:y::z' gives DATA 'x:' and a non-UDF
                        // FUNCTION_OPEN 'y::z'.
                        if (lastFirstJIdentifier >= 0) {
                            spaces.append(s.substring(0, lastFirstJIdentifier));
                            s = s.substring(lastFirstJIdentifier);
                            if (spaces.length() > 0) {
                                readTokens.add(new Token(spaces.toString(), Event.DATA, curIndex - s.length()));
                                readTokens.add(new Token(s, Event.FUNCTION_OPEN, curIndex));
                            } else {
                                readTokens.add(new Token(buf.toString(), Event.FUNCTION_OPEN, curIndex));
                            }

                            // Marks the call token as a user function and records for containsUDF
                            // that one was seen.
                            readTokens.getLast().isUDF = functionType == FUNCTION_TYPE.UDF;
                            if (functionType == FUNCTION_TYPE.UDF) {
                                hasReadUDF = true;
                            }

                            buf = new StringBuilder();
                        } else {
                            handleBuffer();
                            readTokens.add(new Token(buf.toString(), Event.OPEN_PARENTHESIS, curIndex));
                        }
                    } else {
                        handleBuffer();
                        readTokens.add(new Token(buf.toString(), Event.OPEN_PARENTHESIS, curIndex));
                    }
                    break;
                case ')':
                    if (inString) {
                        buf.append(currentChar);
                        break;
                    }
                    handleBuffer();
                    readTokens.add(new Token(buf.toString(), Event.CLOSE, curIndex));
                    break;
                // A quote followed or preceded by a quote is kept as text, so a doubled '' stays
                // '' in the buffer. Any other quote flushes text, emits STRING and flips inString.
                case '\'':
                    if (previousChar == '\'') {
                        buf.append(currentChar);
                    } else if (curIndex < data.length() && data.charAt(curIndex) == '\'') {
                        buf.append(currentChar);
                        // on empile un '
                    } else {
                        handleBuffer();
                        readTokens.add(new Token(buf.toString(), Event.STRING, curIndex));
                        inString = !inString;
                    }
                    break;
                case ',':
                    if (inString) {
                        buf.append(currentChar);
                        break;
                    }

                    // si la virgule est protégée par un \ on empile la virgule
                    if (previousChar == '\\') {
                        // A backslash before the comma keeps the comma as text; the backslash
                        // itself also stays in the data.
                        buf.append(currentChar);
                        break;
                    }

                    handleBuffer();
                    // Separators carry no text.
                    readTokens.add(new Token(null, Event.SEPARATOR, curIndex));
                    break;

                case '%':

                    // A block starts at '%' followed by 'x{' and at least one more character. Its
                    // body is read raw up to '}x%', with quotes and parentheses uninterpreted, and
                    // becomes the CLOSE_GEN_BLOCK value: '%x{a}x%' gives OPEN_GEN_BLOCK, then
                    // CLOSE_GEN_BLOCK with value 'a'. Without a terminator, the rest of the input
                    // is flushed as DATA.
                    if (curIndex + 2 < data.length()) {
                        String startBlock = data.substring(curIndex, curIndex + 2);
                        if (startBlock.endsWith("x{")) {
                            // handle block
                            handleBuffer();
                            readTokens.add(new Token(buf.toString(), Event.OPEN_GEN_BLOCK, curIndex));

                            curIndex += 2;
                            while (curIndex < data.length()) {
                                currentChar = data.charAt(curIndex++);
                                if (currentChar == '}') {
                                    if (curIndex + 2 <= data.length()) {
                                        String end = data.substring(curIndex, curIndex + 2);
                                        if ("x%".equals(end)) {
                                            readTokens.add(new Token(buf.toString(), Event.CLOSE_GEN_BLOCK, curIndex));
                                            buf = new StringBuilder();
                                            curIndex += 2;
                                            break;
                                        }
                                        buf.append(currentChar);
                                    } else {
                                        buf.append(currentChar);
                                    }
                                } else {
                                    buf.append(currentChar);
                                }
                            }

                        } else {
                            buf.append(currentChar);
                        }
                    } else {
                        buf.append(currentChar);
                    }
                    break;
                default:
                    // Whitespace flushes the preceding text and then starts the next buffer, so
                    // words and the spaces before them become separate DATA tokens.
                    if (Character.isWhitespace(currentChar)) {
                        handleBuffer();
                    }
                    buf.append(currentChar);
                }
                previousChar = currentChar;
            }
            handleBuffer();
            return readTokens.isEmpty() ? null : readTokens.poll();
        }

        /**
         * UDF needs the trimmed buffer to be exactly prefix::name with identifier characters.
         * REGULAR also accepts '-', '.' and ':' in the name. Inner whitespace matches neither.
         */
        private FUNCTION_TYPE isBufferFunction() {
            String startFunc = "[_A-Za-z][_A-Za-z0-9]*::[_A-Za-z][_A-Za-z0-9]*";
            String startNormalFunc = "[_:A-Za-z][-._:A-Za-z0-9]*";

            String s = buf.toString().trim();
            if (!s.isEmpty()) {
                if (s.matches(startFunc)) {
                    return FUNCTION_TYPE.UDF;
                }
                if (s.matches(startNormalFunc)) {
                    return FUNCTION_TYPE.REGULAR;
                }
            }
            return FUNCTION_TYPE.NONE;
        }
    }

    /**
     * Parse stack shared by the tree nodes and by UDFVisitor; its top is the node that receives
     * the next token.
     */
    Stack<ExpressionTree> stack = new Stack<>();
    boolean hasReadUDF = false;

    /**
     * Resets the flag and the stack before every parse, so containsUDF reports on the latest call.
     * The returned ROOT holds the whole input.
     */
    public ExpressionTree createExpressionTree(String code) {
        hasReadUDF = false;
        Lexer lexer = new Lexer(code);
        Token token = null;
        ExpressionTree root = new ExpressionTree(token, Type.ROOT);
        stack = new Stack<>();
        stack.push(root);
        while ((token = lexer.read()) != null) {
            createNode(token);
        }
        return root;
    }

    private void createNode(Token token) {
        ExpressionTree current = stack.peek();
        current.addChildren(token);
    }

    /**
     * Renders a tree as one expression string. Literal runs become single-quoted strings, user
     * functions become calls with ./ref:container() as their first argument, and with hasUDF the
     * top-level pieces are joined by concat. stringOpened tracks whether a quoted literal is open
     * in b, and b accumulates across accept calls.
     */
    class UDFVisitor {
        boolean stringOpened = false;
        StringBuilder b = new StringBuilder();
        boolean hasUDF;
        Map<String, String> prefixReplacement;

        UDFVisitor(boolean hasUDF, Map<String, String> prefixReplacement) {
            this.hasUDF = hasUDF;
            this.prefixReplacement = prefixReplacement;
        }

        /**
         * Example: ROOT[DATA abc] renders as 'abc' without hasUDF and as concat('abc', '') with
         * it. The extra '' keeps concat at two or more arguments.
         */
        String accept(ExpressionTree tree) {
            if (hasUDF) {
                b.append("concat(");
            }

            for (ExpressionTree c : tree.children) {
                visit3(c);
                // Between top-level children with hasUDF, an open literal is closed and a comma
                // starts the next concat argument.
                if (hasUDF && tree.children.indexOf(c) < tree.children.size() - 1) {
                    if (stringOpened) {
                        stringOpened = false;
                        b.append("'");
                    }

                    b.append(",");
                }
            }
            if (stringOpened) {
                stringOpened = false;
                b.append("'");
            }

            if (hasUDF && tree.children.size() == 1) {
                b.append(", ''");
            }

            if (hasUDF) {
                b.append(")");
            }
            return b.toString();
        }

        /**
         * Opens a literal unless one is already open. Right after a ')' a comma is added first, so
         * the literal becomes a new argument rather than text glued to a call.
         */
        private void openString() {
            if (!stringOpened) {
                stringOpened = true;
                if (b.length() > 0 && b.charAt(b.length() - 1) == ')') {
                    b.append(",");
                }
                b.append("'");
            }
        }

        void visit3(ExpressionTree tree) {

            // Before any node but BLOCK and UDF the literal state is set: an argument of a UDF
            // closes it, and everything else opens it. Plain text, groups and FUNCTION names
            // therefore all land inside quotes.
            if (tree.type != Type.BLOCK && tree.type != Type.UDF) {
                if (tree.type == Type.PARAMETER) {
                    if (tree.parent.type == Type.UDF) {
                        // string a fermer
                        if (stringOpened) {
                            stringOpened = false;
                            b.append("'");
                        }
                    } else {
                        openString();
                    }
                } else {
                    openString();
                }
            }

            if (tree.type == Type.BLOCK) {
                // Block bodies are written back verbatim in their %x{...}x% form, without quoting
                // or escaping.
                b.append("%x{" + tree.token.val + "}x%");
            } else if (tree.type == Type.UDF) {

                // A literal in progress is closed and followed by a comma, so the call becomes its
                // own argument of the enclosing concat.
                if (stringOpened) {
                    stringOpened = false;
                    b.append("',");
                }

                // The prefix is mapped by replaceUDFPrefix, and every UDF call receives
                // ./ref:container() before its own arguments.
                b.append(replaceUDFPrefix(tree.token.val) + "(./ref:container()");
                for (ExpressionTree c : tree.children) {
                    visit3(c);
                }
                b.append(")");

            } else if (tree.type == Type.PARAMETER) {

                Integer udfConcatParemeterNumber = null;
                if (tree.parent.type == Type.UDF) {

                    // Pushed on the parser's stack here and popped at the end of this branch, so
                    // the stack is left as it was.
                    stack.push(tree);
                    if (stringOpened) {
                        stringOpened = false;
                        b.append("'");
                    }

                    // compte les segments a concatener : chaque UDF et chaque suite d'elements non UDF
                    List<Boolean> flags = new ArrayList<>();
                    udfConcatParemeterNumber = 0;
                    for (ExpressionTree c : tree.children) {
                        if (c.type != Type.BLOCK) {
                            flags.add(c.type == Type.UDF);
                        }
                    }

                    // Example: children DATA, UDF, DATA give flags false, true, false and a count
                    // of 3. A single run of text gives 1, which later gets the padding ''. BLOCK
                    // children are left out of the count.
                    for (int i = 0; i < flags.size(); i++) {
                        if (flags.get(i) == Boolean.TRUE) {
                            // a new concat
                            udfConcatParemeterNumber++;
                        } else {
                            if (i == 0) {
                                udfConcatParemeterNumber++;
                            } else {
                                if (Boolean.compare(flags.get(i - 1), flags.get(i)) != 0) {
                                    udfConcatParemeterNumber++;
                                }
                            }
                        }
                    }
                    
                    // Each UDF argument is rendered as its own concat(...) after the comma that
                    // follows ./ref:container() or the previous argument.
                    b.append(",");
                    b.append("concat(");

                } else if (tree.parent.children.indexOf(tree) != 0) {
                    // Other parameters after the first are separated with a raw comma; inside an
                    // open literal that comma becomes part of the text.
                    b.append(",");
                }

                for (ExpressionTree c : tree.children) {
                    visit3(c);
                }

                if (tree.parent.type == Type.UDF) {
                    // close it
                    if (stringOpened) {
                        stringOpened = false;
                        b.append("'");
                    }

                    // A single segment gets an empty second argument. For example, ns::fn(x) with
                    // no mapped prefix yields ns:fn(./ref:container(),concat('x', '')).
                    if (udfConcatParemeterNumber == 1) {
                        b.append(", ''");
                    }

                    b.append(")");
                    stack.pop();
                }

            } else if (tree.type == Type.STRING) {
                // A quoted string in the input stays quoted inside the literal with doubled
                // quotes, so ROOT[STRING[DATA a]] renders as '''a'''.
                if (!stringOpened) {
                    stringOpened = true;
                    b.append("'");
                }

                // les apostrophes dans les strings
                b.append("''");

                for (ExpressionTree c : tree.children) {
                    visit3(c);
                }

                b.append("''");

            } else if (tree.type == Type.GROUP) {
                // Parentheses are written as literal text. If a child such as a UDF closed the
                // literal, it is reopened with ,' before the ')' so the closing parenthesis stays
                // text.
                if (!stringOpened) {
                    stringOpened = true;
                    b.append("'");
                }

                b.append("(");

                for (ExpressionTree c : tree.children) {
                    visit3(c);
                }

                if (!stringOpened) {
                    stringOpened = true;
                    b.append(",'");
                }
                b.append(")");
            } else if (tree.type == Type.FUNCTION) {
                // Non-user calls are written as text: the literal is already open, so the name,
                // '(' and ')' end up inside quotes.
                b.append(tree.token.val + "(");

                for (ExpressionTree c : tree.children) {
                    visit3(c);
                }

                if (!stringOpened) {
                    stringOpened = true;
                    b.append(",'");
                }
                b.append(")");
            }

            else if (tree.type == Type.DATA) {
                if (stringOpened) {
                    // on double les apos
                    b.append(tree.token.val.replace("'", "''"));
                } else {
                    b.append(tree.token.val);
                }
            }

        }

        /**
         * UDF tokens always contain '::', since the lexer marks only names matching prefix::name.
         * Example: ns::fn becomes p:fn when ns maps to p:, and ns:fn when there is no mapping or
         * the map is null.
         */
        private String replaceUDFPrefix(String val) {
            int i = val.indexOf("::");
            String prefix = val.substring(0, i);
            if (prefixReplacement != null) {
                String replacement = prefixReplacement.get(prefix);
                if (replacement != null) {
                    return replacement + val.substring(i + 2);
                }
            }
            return val.replace("::", ":");
        }

    }

    /**
     * Meaningful after createExpressionTree; it reports whether that parse met a prefix::name
     * call.
     */
    public boolean containsUDF() {
        return hasReadUDF;
    }

}
