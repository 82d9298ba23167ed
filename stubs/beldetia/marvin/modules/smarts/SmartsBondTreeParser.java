/* Working replacement for the toolkit's SMARTS bond expression parser (beldetia.marvin.modules.smarts.SmartsBondTreeParser), written from its callers in beldetia SSS as a small recursive-descent parser. */
package beldetia.marvin.modules.smarts;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the expression of one SMARTS bond into a tree of
 * {@link SimpleNode}s, with the SMARTS precedence <code>!</code> &gt;
 * <code>&amp;</code> (and implicit and) &gt; <code>,</code> &gt; <code>;</code>.
 * <p>
 * Node ids: 1 AND, 2 OR, 4 NOT (one child), 5 primitive with value
 * "-", "=", "#", ":", "~", "@", "/", "\", "/?" or "\?".
 * A single primitive is returned as a leaf root.
 */
public class SmartsBondTreeParser {

    private final Reader reader;
    private String s;
    private int pos;

    /**
     * Creates a parser reading the bond expression from the given reader.
     *
     * @param reader source of the expression
     */
    public SmartsBondTreeParser(Reader reader) {
        this.reader = reader;
    }

    /**
     * Parses the whole bond expression.
     *
     * @return the root of the tree
     * @throws ParseException if the expression is malformed
     */
    public SimpleNode parseSmartsBondExpression() throws ParseException {
        s = SmartsAtomTreeParser.readAll(reader);
        pos = 0;
        SimpleNode root = parseLowAnd();
        if (pos < s.length()) {
            throw error("unexpected character '" + s.charAt(pos) + "'");
        }
        return root;
    }

    private ParseException error(String what) {
        return new ParseException("SMARTS bond expression \"" + s + "\", column " + (pos + 1) + ": " + what);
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

    private SimpleNode parseLowAnd() throws ParseException {
        List<SimpleNode> operands = new ArrayList<SimpleNode>();
        operands.add(parseOr());
        while (pos < s.length() && s.charAt(pos) == ';') {
            pos++;
            operands.add(parseOr());
        }
        return join(1, operands);
    }

    private SimpleNode parseOr() throws ParseException {
        List<SimpleNode> operands = new ArrayList<SimpleNode>();
        operands.add(parseHighAnd());
        while (pos < s.length() && s.charAt(pos) == ',') {
            pos++;
            operands.add(parseHighAnd());
        }
        return join(2, operands);
    }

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
        char c = s.charAt(pos);
        int end = pos + 1;
        switch (c) {
            case '/':
            case '\\':
                if (end < s.length() && s.charAt(end) == '?') {
                    end++;
                }
                break;
            case '-':
            case '=':
            case '#':
            case ':':
            case '~':
            case '@':
                break;
            default:
                throw error("unknown bond primitive");
        }
        SimpleNode node = new SimpleNode(5, s.substring(pos, end));
        pos = end;
        return node;
    }
}
