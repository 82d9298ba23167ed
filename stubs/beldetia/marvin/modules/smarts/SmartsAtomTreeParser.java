/* Working replacement for the toolkit's SMARTS atom expression parser (beldetia.marvin.modules.smarts.SmartsAtomTreeParser), written from its callers in beldetia SSS as a small recursive-descent parser. */
package beldetia.marvin.modules.smarts;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Parses the expression of one SMARTS atom (the text between the brackets,
 * or the bare symbol of an unbracketed atom) into a tree of
 * {@link SimpleNode}s. Operators bind as in SMARTS: <code>!</code> tightest,
 * then <code>&amp;</code> and implicit and, then <code>,</code>, then
 * <code>;</code>.
 * <p>
 * Node ids: 1 AND (for both <code>&amp;</code> and <code>;</code>), 2 OR,
 * 4 NOT (one child), 5 atom property (value such as "H", "H2", "X3", "D2",
 * "h1", "v4", "x2", "R", "R0", "r6", "+", "++", "-3", a mass number such as
 * "13", "a", "A"), 6 atom ("*", "#6" or an element symbol whose case gives
 * its aromaticity), 7 chirality ("@", "@@", "@?", "@@?", "@TH1", ...),
 * 8 recursive SMARTS (value: the text inside <code>$( )</code>),
 * 9 atom map (":1").
 */
public class SmartsAtomTreeParser extends SmartsExpressionParser implements SmartsAtomTreeParserTreeConstants {

    private static final Set<String> ELEMENTS = new HashSet<String>(Arrays.asList(
            "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne", "Na", "Mg", "Al", "Si", "P", "S", "Cl",
            "Ar", "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Ga", "Ge", "As",
            "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In",
            "Sn", "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd", "Pm", "Sm", "Eu", "Gd", "Tb",
            "Dy", "Ho", "Er", "Tm", "Yb", "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg", "Tl",
            "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th", "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk",
            "Cf", "Es", "Fm", "Md", "No", "Lr", "Rf", "Db", "Sg", "Bh", "Hs", "Mt", "Ds", "Rg", "Cn", "Nh",
            "Fl", "Mc", "Lv", "Ts", "Og"));

    /**
     * Creates a parser reading the atom expression from the given reader.
     *
     * @param reader source of the expression
     */
    public SmartsAtomTreeParser(Reader reader) {
        super(reader, "atom");
    }

    /**
     * Parses the whole atom expression.
     *
     * @return the root of the tree
     * @throws ParseException if the expression is malformed
     */
    public SimpleNode parseSmartsAtomExpression() throws ParseException {
        return parse();
    }

    private boolean isDigit(int i) {
        return i < s.length() && Character.isDigit(s.charAt(i));
    }

    private int skipDigits(int i) {
        while (isDigit(i)) {
            i++;
        }
        return i;
    }

    /** Returns a leaf made of the text from pos to end, and moves pos to end. */
    private SimpleNode leaf(int id, int end) {
        SimpleNode node = new SimpleNode(id, s.substring(pos, end));
        pos = end;
        return node;
    }

    /** Returns the element symbol starting at pos with this first letter, or null. */
    private String element(char c) {
        if (pos + 1 < s.length() && Character.isLowerCase(s.charAt(pos + 1))) {
            String two = s.substring(pos, pos + 2);
            if (ELEMENTS.contains(two)) {
                return two;
            }
        }
        return ELEMENTS.contains(String.valueOf(c)) ? String.valueOf(c) : null;
    }

    @Override
    protected SimpleNode parsePrimitive() throws ParseException {
        char c = s.charAt(pos);
        int end;
        switch (c) {
            case '*':
                return leaf(6, pos + 1);
            case '#':
                end = skipDigits(pos + 1);
                if (end == pos + 1) {
                    throw error("atomic number expected after '#'");
                }
                return leaf(6, end);
            case '$':
                return parseRecursive();
            case '@':
                return parseChirality();
            case ':':
                end = skipDigits(pos + 1);
                if (end == pos + 1) {
                    throw error("map number expected after ':'");
                }
                return leaf(9, end);
            case '+':
            case '-':
                end = pos + 1;
                if (isDigit(end)) {
                    end = skipDigits(end);
                } else {
                    while (end < s.length() && s.charAt(end) == c) {
                        end++;
                    }
                }
                return leaf(5, end);
            case 'D':
            case 'X':
            case 'R':
            case 'H':
                String symbol = element(c);
                if (symbol != null && symbol.length() == 2) {
                    return leaf(6, pos + 2);
                }
                if (c == 'H' && !isDigit(pos + 1) && skipDigits(0) == pos) {
                    // hydrogen itself when only a mass number comes before it: [H], [2H], [H+]
                    return leaf(6, pos + 1);
                }
                return leaf(5, skipDigits(pos + 1));
            case 'h':
            case 'r':
            case 'v':
            case 'x':
                return leaf(5, skipDigits(pos + 1));
            case 'a':
                if (pos + 1 < s.length() && s.charAt(pos + 1) == 's') {
                    return leaf(6, pos + 2);
                }
                return leaf(5, pos + 1);
            case 'A':
                symbol = element(c);
                if (symbol != null) {
                    return leaf(6, pos + 2);
                }
                return leaf(5, pos + 1);
            case 'b':
            case 'c':
            case 'n':
            case 'o':
            case 'p':
                return leaf(6, pos + 1);
            case 's':
                if (pos + 1 < s.length() && s.charAt(pos + 1) == 'e') {
                    return leaf(6, pos + 2);
                }
                return leaf(6, pos + 1);
            case 't':
                if (pos + 1 < s.length() && s.charAt(pos + 1) == 'e') {
                    return leaf(6, pos + 2);
                }
                break;
            default:
                if (Character.isDigit(c)) {
                    return leaf(5, skipDigits(pos));
                }
                if (Character.isUpperCase(c)) {
                    symbol = element(c);
                    if (symbol != null) {
                        return leaf(6, pos + symbol.length());
                    }
                }
                break;
        }
        throw error("unknown primitive");
    }

    /** $(...): the value is the inner SMARTS. */
    private SimpleNode parseRecursive() throws ParseException {
        if (pos + 1 >= s.length() || s.charAt(pos + 1) != '(') {
            throw error("'(' expected after '$'");
        }
        int depth = 0;
        for (int i = pos + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                if (i == pos + 2) {
                    throw error("empty recursive SMARTS");
                }
                SimpleNode node = new SimpleNode(8, s.substring(pos + 2, i));
                pos = i + 1;
                return node;
            }
        }
        throw error("unclosed recursive SMARTS");
    }

    /** @, @@, @?, @@?, and the class forms @TH1, @AL1, @SP1, @TB1, @OH1 (optionally with '?'). */
    private SimpleNode parseChirality() {
        int end = pos + 1;
        if (end < s.length() && s.charAt(end) == '@') {
            end++;
        } else if (end + 2 < s.length() && isDigit(end + 2)
                && Arrays.asList("TH", "AL", "SP", "TB", "OH").contains(s.substring(end, end + 2))) {
            end = skipDigits(end + 2);
        }
        if (end < s.length() && s.charAt(end) == '?') {
            end++;
        }
        return leaf(7, end);
    }
}
