/* Working replacement for the toolkit's SMARTS bond expression parser (beldetia.marvin.modules.smarts.SmartsBondTreeParser), written from its callers in beldetia SSS as a small recursive-descent parser. */
package beldetia.marvin.modules.smarts;

import java.io.Reader;

/**
 * Parses the expression of one SMARTS bond into a tree of
 * {@link SimpleNode}s, with the SMARTS precedence <code>!</code> &gt;
 * <code>&amp;</code> (and implicit and) &gt; <code>,</code> &gt; <code>;</code>.
 * <p>
 * Node ids: 1 AND, 2 OR, 4 NOT (one child), 5 primitive with value
 * "-", "=", "#", ":", "~", "@", "/", "\", "/?" or "\?".
 * A single primitive is returned as a leaf root.
 */
public class SmartsBondTreeParser extends SmartsExpressionParser {

    /**
     * Creates a parser reading the bond expression from the given reader.
     *
     * @param reader source of the expression
     */
    public SmartsBondTreeParser(Reader reader) {
        super(reader, "bond");
    }

    /**
     * Parses the whole bond expression.
     *
     * @return the root of the tree
     * @throws ParseException if the expression is malformed
     */
    public SimpleNode parseSmartsBondExpression() throws ParseException {
        return parse();
    }

    @Override
    protected SimpleNode parsePrimitive() throws ParseException {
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
