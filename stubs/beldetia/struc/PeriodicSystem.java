/* Working replacement for the toolkit's periodic table (beldetia.struc.PeriodicSystem), written from its callers in beldetia SSS. */
package beldetia.struc;

/**
 * The periodic table: element symbols, columns and metal classes of the elements 1-118.
 */
public class PeriodicSystem {

    private static final String[] SYMBOLS = {
        null,
        "H", "He",
        "Li", "Be", "B", "C", "N", "O", "F", "Ne",
        "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar",
        "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Ga", "Ge", "As", "Se", "Br", "Kr",
        "Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn", "Sb", "Te", "I", "Xe",
        "Cs", "Ba", "La", "Ce", "Pr", "Nd", "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb", "Lu",
        "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg", "Tl", "Pb", "Bi", "Po", "At", "Rn",
        "Fr", "Ra", "Ac", "Th", "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm", "Md", "No", "Lr",
        "Rf", "Db", "Sg", "Bh", "Hs", "Mt", "Ds", "Rg", "Cn", "Nh", "Fl", "Mc", "Lv", "Ts", "Og"
    };

    /** The largest atomic number in the table. */
    public static final int MAX_ATOMIC_NUMBER = 118;

    private PeriodicSystem() {
    }

    /**
     * Returns the atomic number of an element symbol. The first letter may be lower case (aromatic SMILES/SMARTS
     * symbols such as "c" or "se").
     * @param symbol the element symbol
     * @return the atomic number, or 0 if the symbol names no element
     */
    public static int getAtomicNumber(String symbol) {
        if (symbol == null || symbol.isEmpty()) {
            return 0;
        }
        String s = Character.toUpperCase(symbol.charAt(0)) + symbol.substring(1);
        for (int i = 1; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i].equals(s)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the symbol of an element.
     * @param atno the atomic number
     * @return the symbol, or null if atno is not 1-118
     */
    public static String getSymbol(int atno) {
        return atno >= 1 && atno <= MAX_ATOMIC_NUMBER ? SYMBOLS[atno] : null;
    }

    /**
     * Returns the column (group 1-18) of an element; lanthanides and actinides are in column 3.
     * @param atno the atomic number
     * @return the column, or 0 if atno is not 1-118
     */
    public static int getColumn(int atno) {
        if (atno < 1 || atno > MAX_ATOMIC_NUMBER) {
            return 0;
        }
        if (atno == 1) {
            return 1;
        }
        if (atno == 2) {
            return 18;
        }
        if (atno <= 18) { // periods 2 and 3: 2 s-block, 6 p-block columns
            int pos = (atno - 3) % 8;
            return pos < 2 ? pos + 1 : pos + 11;
        }
        if (isLanthanideMetal(atno) || isActinideMetal(atno)) {
            return 3;
        }
        int start; // atomic number of column 1 in the period
        if (atno <= 36) {
            start = 19;
        } else if (atno <= 54) {
            start = 37;
        } else if (atno <= 86) {
            start = 55;
        } else {
            start = 87;
        }
        int pos = atno - start;
        if (start >= 55 && pos > 2) {
            pos -= 14; // skip the f-block after column 3
        }
        return pos + 1;
    }

    /**
     * @param atno the atomic number
     * @return true for the alkali metals (Li, Na, K, Rb, Cs, Fr)
     */
    public static boolean isAlkaliMetal(int atno) {
        return atno != 1 && getColumn(atno) == 1;
    }

    /**
     * @param atno the atomic number
     * @return true for the alkaline earth metals (Be, Mg, Ca, Sr, Ba, Ra)
     */
    public static boolean isAlkalineEarthMetal(int atno) {
        return getColumn(atno) == 2;
    }

    /**
     * @param atno the atomic number
     * @return true for the transition metals of columns 3-12, without the lanthanides and actinides
     */
    public static boolean isTransitionMetal(int atno) {
        if (isLanthanideMetal(atno) || isActinideMetal(atno)) {
            return false;
        }
        int col = getColumn(atno);
        return atno > 18 && col >= 3 && col <= 12;
    }

    /**
     * @param atno the atomic number
     * @return true for the lanthanides (La-Lu, 57-71)
     */
    public static boolean isLanthanideMetal(int atno) {
        return atno >= 57 && atno <= 71;
    }

    /**
     * @param atno the atomic number
     * @return true for the actinides (Ac-Lr, 89-103)
     */
    public static boolean isActinideMetal(int atno) {
        return atno >= 89 && atno <= 103;
    }

    /**
     * @param atno the atomic number
     * @return true for the other (post-transition) metals: Al, Ga, In, Sn, Tl, Pb, Bi, Po, Nh, Fl, Mc, Lv
     */
    public static boolean isOtherMetal(int atno) {
        switch (atno) {
            case 13: case 31: case 49: case 50: case 81: case 82: case 83: case 84:
            case 113: case 114: case 115: case 116:
                return true;
            default:
                return false;
        }
    }

    /**
     * @param atno the atomic number
     * @return true for every metal: alkali, alkaline earth, transition, lanthanide, actinide and other metals
     */
    public static boolean isMetal(int atno) {
        return isAlkaliMetal(atno) || isAlkalineEarthMetal(atno) || isTransitionMetal(atno)
                || isLanthanideMetal(atno) || isActinideMetal(atno) || isOtherMetal(atno);
    }

    /**
     * @param atno the atomic number
     * @return true for the noble gases (He, Ne, Ar, Kr, Xe, Rn, Og)
     */
    public static boolean isNobleGas(int atno) {
        return getColumn(atno) == 18;
    }
}
