package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Provides some utility methods for molecule properties.
 *
 *
 */
public class MoleculePropertiesUtil {

    private static String[] daylightFormats = {"smiles", "smarts", "smirks", "chuckles", "chortles", "charts"};

    /**
     * Checks if the atom is un-isotopic, uncharged atom H having no other properties. (Perhaps listed as not
     * drawn. Perhaps without any item in query lists.)
     * @param atom molecule atom
     * @return true, if it is a plain H atom. Otherwise false.
     */
    public static boolean isPlainH(MolAtom atom) {
        // Only atomic number, mass number and charge are tested. Any other atom property does not
        // stop an atom counting as plain H.
        return atom.getAtno() == 1
                && atom.getMassno() == 0
                && atom.getCharge() == 0;
    }

    /**
     * Returns the number of heavy (non-hydrogen) atoms in the given molecule, even
     * if the molecule is not aromatized.
     * @param molecule structure to be counted
     * @return the number of heavy atoms
     */
    public static int getHeavyAtomCount(Molecule molecule) {
        int count = 0;
        int atomCount = molecule.getAtomCount();
        for (int atomIdx = 0; atomIdx < atomCount; atomIdx++) {
            int atno = molecule.getAtom(atomIdx).getAtno();
            // Only explicit atoms are visited, and only atomic number 1 is excluded. No aromatic
            // form is needed.
            if (atno != 1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Checks if the given molecule format is a 'daylight' format (like smiles/ smarts).
     * cxsmiles/cxsmart, etc are also accepted.
     * Case insensitive check.
     *
     * @param format the format name
     * @return true if it is a daylight format
     */
    public static boolean isDaylightFormat(String format) {
        if(format == null) return false;
        for (int i = 0; i < daylightFormats.length; i++) {
            if (format.equalsIgnoreCase(daylightFormats[i])) {
                return true;
            }
        }
        // Case-insensitive "cx" prefix whose remainder must equal a listed format exactly.
        // "CXSMILES" matches; "cxsmilesx" fails the length check.
        if (format.regionMatches(true, 0, "cx", 0, 2)) {
            for (int i = 0; i < daylightFormats.length; i++) {
                String daylightFormat = daylightFormats[i];
                if (format.regionMatches(true, 2, daylightFormat, 0, daylightFormat.length()) && format.length() == daylightFormat.length() + 2) {
                    return true;
                }
            }
        }
        return false;
    }
}
