/* Working replacement for the toolkit's chiral flag to enhanced stereo converter
   (beldetia.marvin.io.formats.mdl.EnhStereoConverter), written from its callers in beldetia SSS. */
package beldetia.marvin.io.formats.mdl;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Puts the stereocentres that belong to no enhanced stereo group into one: ABS (1) when the stereo is absolute (chiral flag
 * or option), else AND group 1 (3), the racemic reading of a molfile without chiral flag.
 */
public class EnhStereoConverter {

    private EnhStereoConverter() {
    }

    /**
     * Converts the chiral flag into enhanced stereo groups, for the root and every R-group member of an RgMolecule.
     * @param mol the molecule
     * @param absStereo true to read every molecule as absolute stereo
     */
    public static void convert(Molecule mol, boolean absStereo) {
        boolean abs = absStereo || mol.isAbsStereo();
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            convertAtoms(rg.getRoot(), abs);
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    convertAtoms(rg.getRgroupMember(i, j), abs);
                }
            }
        } else {
            convertAtoms(mol, abs);
        }
    }

    private static void convertAtoms(Molecule mol, boolean abs) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int parity = mol.getParity(i) & 3;
            MolAtom a = mol.getAtom(i);
            if ((parity == 1 || parity == 2) && a.getStereoGroupType() == 0) {
                if (abs) {
                    a.setStereoGroupType(1);
                } else {
                    a.setStereoGroupType(3);
                    a.setStereoGroupNumber(1);
                }
            }
        }
    }
}
