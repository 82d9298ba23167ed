/* Working replacement for the toolkit's hydrogen converter (beldetia.calculations.hydrogenize.Hydrogenize), written from its callers in beldetia SSS. */
package beldetia.calculations.hydrogenize;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Converts implicit hydrogens to explicit hydrogen atoms.
 */
public final class Hydrogenize {

    private Hydrogenize() {
    }

    /**
     * Adds an explicit hydrogen atom for every implicit hydrogen, after the existing atoms (each bound only to
     * its parent atom, so its ligand 0 is the parent), and sets the implicit hydrogen counts to 0. With
     * coordinates, a new hydrogen is placed one unit from its parent, away from the parent's other ligands.
     * @param mol the molecule
     */
    public static void convertImplicitHToExplicit(Molecule mol) {
        int n = mol.getAtomCount();
        MolAtom[] atoms = mol.getAtomArray();
        for (int i = 0; i < n; i++) {
            MolAtom a = atoms[i];
            int h = a.getImplicitHcount();
            if (h <= 0) {
                continue;
            }
            for (int k = 0; k < h; k++) {
                double[] xyz = position(mol, a, k, h);
                MolAtom hAtom = new MolAtom(1, xyz[0], xyz[1], xyz[2]);
                mol.add(hAtom);
                mol.add(new MolBond(a, hAtom, 1));
            }
            a.setImplicitHcount(0);
        }
    }

    private static double[] position(Molecule mol, MolAtom a, int k, int h) {
        if (mol.getDim() == 0) {
            return new double[] {0, 0, 0};
        }
        double sx = 0;
        double sy = 0;
        double sz = 0;
        int nb = a.getBondCount();
        for (int i = 0; i < nb; i++) {
            MolAtom l = a.getLigand(i);
            double dx = l.getX() - a.getX();
            double dy = l.getY() - a.getY();
            double dz = l.getZ() - a.getZ();
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len > 0) {
                sx += dx / len;
                sy += dy / len;
                sz += dz / len;
            }
        }
        double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
        double angle;
        if (len < 1e-6) {
            angle = 2 * Math.PI * k / Math.max(h, 1);
        } else {
            angle = Math.atan2(-sy, -sx) + (k - (h - 1) / 2.0) * 0.6;
        }
        return new double[] {a.getX() + Math.cos(angle), a.getY() + Math.sin(angle), a.getZ()};
    }
}
