/* Working replacement for the toolkit's SMARTS reader (part of beldetia.formats.MolImporter), written from the callers of
   MolImporter in beldetia SSS. */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a SMARTS string into a query molecule. Every atom keeps its expression (the bracket contents, or the symbol of an
 * unbracketed atom) as its query string, every explicit bond expression is the bond's query string. The atomic number is
 * the element of a plain element or #n expression or the leading element of an AND expression, 131 (any) otherwise.
 * Recursive $(...) expressions stay inside the atom expression. Chiralities are turned to the atom's bond order, bond
 * directions to the way the search reads them. A ring bond is written from the atom whose digit carries its expression.
 */
final class SmartsReader {

    private static final String AROMATIC_SYMBOLS = " b c n o p s se as te ";

    private final String s;
    private int pos;
    private final Molecule mol = new Molecule();
    /** Per atom: TRUE aromatic, FALSE aliphatic, null unknown. */
    private final List<Boolean> aromatic = new ArrayList<Boolean>();
    /** Per atom: its neighbours in the order the string writes them (ring closures at their digit). */
    private final List<List<Integer>> written = new ArrayList<List<Integer>>();
    /** Atoms with no preceding atom in the string. */
    private final BitSet leading = new BitSet();

    private SmartsReader(String s) {
        this.s = s;
    }

    /**
     * Reads a SMARTS string.
     * @param smarts the SMARTS
     * @return the query molecule
     * @throws MolFormatException if the string is not a valid SMARTS
     */
    static Molecule read(String smarts) throws MolFormatException {
        SmartsReader r = new SmartsReader(smarts.trim());
        r.parse();
        return r.mol;
    }

    private void parse() throws MolFormatException {
        Deque<Integer> branches = new ArrayDeque<Integer>();
        Map<Integer, Object[]> rings = new HashMap<Integer, Object[]>();
        int prev = -1;
        String bond = null;
        while (pos < s.length()) {
            char ch = s.charAt(pos);
            if (ch == '(') {
                if (prev < 0) {
                    throw error("branch without atom");
                }
                branches.push(prev);
                pos++;
            } else if (ch == ')') {
                if (branches.isEmpty() || bond != null) {
                    throw error("unexpected ')'");
                }
                prev = branches.pop();
                pos++;
            } else if (ch == '.') {
                if (bond != null) {
                    throw error("bond before '.'");
                }
                prev = -1;
                pos++;
            } else if (isBondChar(ch)) {
                int start = pos;
                while (pos < s.length() && isBondChar(s.charAt(pos))) {
                    pos++;
                }
                bond = s.substring(start, pos);
            } else if (Character.isDigit(ch) || ch == '%') {
                if (prev < 0) {
                    throw error("ring closure without atom");
                }
                int n = readRingNumber();
                Object[] open = rings.remove(n);
                if (open == null) {
                    rings.put(n, new Object[] {prev, bond, written.get(prev).size()});
                    written.get(prev).add(-1);
                } else {
                    if (bond != null) {
                        addBond(prev, (Integer) open[0], bond);
                    } else {
                        addBond((Integer) open[0], prev, (String) open[1]);
                    }
                    written.get((Integer) open[0]).set((Integer) open[2], prev);
                    written.get(prev).add((Integer) open[0]);
                }
                bond = null;
            } else {
                int atom = ch == '[' ? readBracketAtom() : readOrganicAtom();
                if (prev >= 0) {
                    addBond(prev, atom, bond);
                    written.get(atom).add(prev);
                    written.get(prev).add(atom);
                } else if (bond != null) {
                    throw error("bond without first atom");
                } else {
                    leading.set(atom);
                }
                bond = null;
                prev = atom;
            }
        }
        if (!branches.isEmpty() || !rings.isEmpty() || bond != null) {
            throw error("unclosed branch, ring or bond");
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            orientChirality(i);
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            orientDirection(mol.getBond(i));
        }
    }

    /**
     * The search compares the direction symbols of the two sides of a double bond as F/C=C/F writes them: into the first
     * atom of the double bond, out of the second. A direction written the other way, as in C(/F)=C/F, is turned.
     */
    private void orientDirection(MolBond b) {
        String expr = b.getQuerystr();
        if (expr == null || expr.indexOf('/') < 0 && expr.indexOf('\\') < 0) {
            return;
        }
        if (hasDoubleBond(b.getAtom1(), true) || hasDoubleBond(b.getAtom2(), false)) {
            b.setQuerystr(expr.replace('/', '|').replace('\\', '/').replace('|', '\\'));
        }
    }

    /** Tells whether the atom has a double bond to an atom written after it (after false: before it). */
    private boolean hasDoubleBond(MolAtom a, boolean after) {
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond d = a.getBond(k);
            if (d.getType() == 2 && (mol.indexOf(d.getOtherAtom(a)) > mol.indexOf(a)) == after) {
                return true;
            }
        }
        return false;
    }

    /**
     * The search reads a chirality against the atom's bonds in the molecule's order, with a missing (implicit H) ligand
     * last; SMARTS writes it against the neighbours in string order, with the implicit H right after the preceding atom
     * (first if there is none). Where the two orders differ by an odd permutation, @ and @@ are swapped.
     */
    private void orientChirality(int i) {
        MolAtom a = mol.getAtom(i);
        List<Integer> w = new ArrayList<Integer>(written.get(i));
        if (w.size() == 3) {
            w.add(leading.get(i) ? 0 : 1, Integer.MAX_VALUE);
        }
        if (w.size() != 4 || a.getQuerystr().indexOf('@') < 0) {
            return;
        }
        int[] b = new int[4];
        for (int k = 0; k < 4; k++) {
            b[k] = k < a.getBondCount() ? mol.indexOf(a.getLigand(k)) : Integer.MAX_VALUE;
        }
        if (!MolAtom.isSameParityClass(w.get(0), w.get(1), w.get(2), w.get(3), b[0], b[1], b[2], b[3])) {
            a.setQuerystr(invertChirality(a.getQuerystr()));
        }
    }

    /** Swaps @ and @@ (also in @? and @@?) outside recursive expressions; class forms such as @TH1 stay. */
    private static String invertChirality(String expr) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (int k = 0; k < expr.length(); k++) {
            char ch = expr.charAt(k);
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if (ch != '@' || depth > 0 || expr.substring(k + 1).matches("(TH|AL|SP|TB|OH)\\d.*")) {
                sb.append(ch);
            } else if (k + 1 < expr.length() && expr.charAt(k + 1) == '@') {
                sb.append('@');
                k++;
            } else {
                sb.append("@@");
            }
        }
        return sb.toString();
    }

    private static boolean isBondChar(char ch) {
        return "-=#:~@!&,;/\\?".indexOf(ch) >= 0;
    }

    private int readRingNumber() throws MolFormatException {
        if (s.charAt(pos) == '%') {
            if (pos + 2 >= s.length() || !Character.isDigit(s.charAt(pos + 1)) || !Character.isDigit(s.charAt(pos + 2))) {
                throw error("bad ring number");
            }
            int n = Integer.parseInt(s.substring(pos + 1, pos + 3));
            pos += 3;
            return n;
        }
        return s.charAt(pos++) - '0';
    }

    private int readBracketAtom() throws MolFormatException {
        int depth = 0;
        int start = pos;
        while (pos < s.length()) {
            char ch = s.charAt(pos++);
            if (ch == '[') {
                depth++;
            } else if (ch == ']') {
                depth--;
                if (depth == 0) {
                    String expr = s.substring(start + 1, pos - 1);
                    if (expr.isEmpty()) {
                        throw error("empty atom expression");
                    }
                    return addAtom(expr, true);
                }
            }
        }
        throw error("unclosed '['");
    }

    private int readOrganicAtom() throws MolFormatException {
        String rest = s.substring(pos);
        String sym;
        if (rest.startsWith("Cl") || rest.startsWith("Br")) {
            sym = rest.substring(0, 2);
        } else if ("BCNOPSFIbcnops*Aa".indexOf(rest.charAt(0)) >= 0) {
            sym = rest.substring(0, 1);
        } else {
            throw error("unexpected character '" + rest.charAt(0) + "'");
        }
        pos += sym.length();
        return addAtom(sym, false);
    }

    private int addAtom(String expr, boolean bracketed) {
        int atno = 131;
        Boolean arom = null;
        if (expr.equals("A")) {
            arom = Boolean.FALSE;
        } else if (expr.equals("a")) {
            arom = Boolean.TRUE;
        } else if (expr.matches("#\\d+")) {
            atno = Integer.parseInt(expr.substring(1));
        } else if (isElement(expr, bracketed)) {
            atno = PeriodicSystem.getAtomicNumber(expr);
            arom = Character.isLowerCase(expr.charAt(0));
        } else if (expr.indexOf(',') < 0 && expr.charAt(0) != '!') {
            // an AND expression: its leading element symbol or #n (after a mass number) tells the element (and aromaticity)
            String body = expr.replaceFirst("^\\d+", "");
            String lead = body.length() >= 2 ? body.substring(0, 2) : body;
            if (!lead.isEmpty() && !isElement(lead, true)) {
                lead = body.substring(0, 1);
            }
            if (body.matches("#\\d+.*")) {
                atno = Integer.parseInt(body.substring(1).replaceFirst("\\D.*", ""));
            } else if (!lead.isEmpty() && isElement(lead, true) && !body.matches("H\\d.*")) {
                atno = PeriodicSystem.getAtomicNumber(lead);
                arom = Character.isLowerCase(lead.charAt(0));
            }
        }
        MolAtom a = new MolAtom(atno);
        a.setQuerystr(expr);
        a.setImplicitHcount(0);
        mol.add(a);
        aromatic.add(arom);
        written.add(new ArrayList<Integer>());
        return mol.getAtomCount() - 1;
    }

    /**
     * Tells whether the expression is a single element symbol (lowercase: an aromatic one). Inside brackets "H" is hydrogen.
     */
    private static boolean isElement(String sym, boolean bracketed) {
        if (Character.isLowerCase(sym.charAt(0))) {
            return AROMATIC_SYMBOLS.contains(" " + sym + " ");
        }
        if (!sym.matches("[A-Z][a-z]?")) {
            return false;
        }
        if (sym.equals("H")) {
            return bracketed;
        }
        return PeriodicSystem.getAtomicNumber(sym) > 0;
    }

    private void addBond(int i, int j, String expr) {
        int type;
        if (expr == null) {
            Boolean ai = aromatic.get(i);
            Boolean aj = aromatic.get(j);
            if (Boolean.FALSE.equals(ai) || Boolean.FALSE.equals(aj)) {
                type = 1;
            } else {
                type = 6;
            }
        } else if (expr.equals("-") || expr.equals("/") || expr.equals("\\")
                || expr.equals("/?") || expr.equals("\\?")) {
            type = 1;
        } else if (expr.equals("=")) {
            type = 2;
        } else if (expr.equals("#")) {
            type = 3;
        } else if (expr.equals(":")) {
            type = 4;
        } else {
            type = 0;
        }
        MolBond b = new MolBond(mol.getAtom(i), mol.getAtom(j), type);
        if (expr != null) {
            b.setQuerystr(expr);
        }
        mol.add(b);
    }

    private MolFormatException error(String what) {
        return new MolFormatException("SMARTS error at " + pos + " in \"" + s + "\": " + what);
    }
}
