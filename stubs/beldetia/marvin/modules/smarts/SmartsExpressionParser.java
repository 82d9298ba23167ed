/* Working replacement for the part the toolkit's SMARTS atom and bond expression parsers share (beldetia.marvin.modules.smarts),
   written from their callers in beldetia SSS as a small recursive-descent parser. */
package beldetia.marvin.modules.smarts;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * The logical part of a SMARTS atom or bond expression, with the SMARTS precedence <code>!</code> &gt;
 * <code>&amp;</code> (and implicit and) &gt; <code>,</code> &gt; <code>;</code>. Node ids: 1 AND (for both
 * <code>&amp;</code> and <code>;</code>), 2 OR, 4 NOT (one child); an AND or OR of one operand is the operand itself.
 * Subclasses parse the primitives.
 */
abstract class SmartsExpressionParser {

    private final Reader reader;
    private final String kind;
    /** The whole expression. */
    protected String s;
    /** The position of the next character to read. */
    protected int pos;

    SmartsExpressionParser(Reader reader, String kind) {
        this.reader = reader;
        this.kind = kind;
    }

    /** Parses one primitive starting at pos and moves pos past it. */
    protected abstract SimpleNode parsePrimitive() throws ParseException;

    /** Reads the whole expression and parses it. */
    SimpleNode parse() throws ParseException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[256];
        try {
            for (int n = reader.read(buf); n != -1; n = reader.read(buf)) {
                sb.append(buf, 0, n);
            }
        } catch (IOException ex) {
            throw new ParseException(ex.toString());
        }
        s = sb.toString();
        pos = 0;
        SimpleNode root = parseList(';');
        if (pos < s.length()) {
            throw error("unexpected character '" + s.charAt(pos) + "'");
        }
        return root;
    }

    /** Returns the error for the current position. */
    protected ParseException error(String what) {
        return new ParseException("SMARTS " + kind + " expression \"" + s + "\", column " + (pos + 1) + ": " + what);
    }

    private static SimpleNode join(int id, List<SimpleNode> operands) {
        if (operands.size() == 1) {
            return operands.get(0);
        }
        SimpleNode node = new SimpleNode(id, null);
        for (int i = 0; i < operands.size(); i++) {
            node.addChild(operands.get(i));
        }
        return node;
    }

    /**
     * Operands separated by sep: ';' a low precedence and (id 1) of or-lists, ',' an or (id 2) of high precedence ands.
     */
    private SimpleNode parseList(char sep) throws ParseException {
        List<SimpleNode> operands = new ArrayList<SimpleNode>();
        operands.add(sep == ';' ? parseList(',') : parseHighAnd());
        while (pos < s.length() && s.charAt(pos) == sep) {
            pos++;
            operands.add(sep == ';' ? parseList(',') : parseHighAnd());
        }
        return join(sep == ';' ? 1 : 2, operands);
    }

    /** High precedence and: operands separated by '&' or written side by side. */
    private SimpleNode parseHighAnd() throws ParseException {
        List<SimpleNode> operands = new ArrayList<SimpleNode>();
        operands.add(parseNot());
        while (pos < s.length() && s.charAt(pos) != ',' && s.charAt(pos) != ';') {
            if (s.charAt(pos) == '&') {
                pos++;
            }
            operands.add(parseNot());
        }
        return join(1, operands);
    }

    private SimpleNode parseNot() throws ParseException {
        if (pos < s.length() && s.charAt(pos) == '!') {
            pos++;
            SimpleNode node = new SimpleNode(4, null);
            node.addChild(parseNot());
            return node;
        }
        if (pos >= s.length()) {
            throw error("primitive expected");
        }
        return parsePrimitive();
    }
}
