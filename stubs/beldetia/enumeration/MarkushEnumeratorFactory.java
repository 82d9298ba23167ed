/* Working replacement for the toolkit's Markush enumerator factory (beldetia.enumeration.MarkushEnumeratorFactory), written from its
   callers in beldetia SSS. Partial enumeration only (the choices at given atoms: bond lists, atom lists, multicentre positions);
   the flags and the licence environment, which only steer a full enumeration, are not kept. */
package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Creates enumerators of Markush structures.
 */
public class MarkushEnumeratorFactory {

    /**
     * @param flags the enumeration flags
     */
    public MarkushEnumeratorFactory(int flags) {
    }

    /**
     * Sets the licence environment of the enumerators.
     * @param licenseEnvironment the environment
     */
    public void setLicenseEnvironment(String licenseEnvironment) {
    }

    /**
     * Creates an enumerator of the Markush features around the given atoms: every combination of the bond lists between two of
     * the atoms, the atom lists among them and the positions of the multicentre S-groups whose central atom is among them. Each
     * structure is a copy of the molecule (atom properties kept) with those choices made and the hydrogens of the changed atoms
     * recomputed; the other Markush features stay.
     * @param mol the Markush structure (a molecule without R-group definitions)
     * @param atoms the atom indexes whose features are enumerated
     * @return the enumerator
     */
    public MolEnumerator createEnumerator(final Molecule mol, int[] atoms) {
        final ArrayList<Object> features = new ArrayList<Object>();
        final ArrayList<int[]> choices = new ArrayList<int[]>();
        boolean[] in = new boolean[mol.getAtomCount()];
        for (int a : atoms) {
            in[a] = true;
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int t = b.getType();
            if (ExpansionUtil.isBondList(b) && in[mol.indexOf(b.getAtom1())] && in[mol.indexOf(b.getAtom2())]) {
                features.add(b);
                choices.add(t == 5 ? new int[] {1, 2} : t == 6 ? new int[] {1, 4} : new int[] {2, 4});
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (in[i] && mol.getAtom(i).getAtno() == 128 && mol.getAtom(i).getList() != null) {
                features.add(mol.getAtom(i));
                choices.add(mol.getAtom(i).getList());
            }
        }
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof MulticenterSgroup && ((MulticenterSgroup) sg).getCentralAtom() != null
                    && in[mol.indexOf(((MulticenterSgroup) sg).getCentralAtom())]) {
                features.add(sg);
                int[] positions = new int[sg.getAtomCount()];
                for (int k = 0; k < positions.length; k++) {
                    positions[k] = mol.indexOf(sg.getAtom(k));
                }
                choices.add(positions);
            }
        }
        return new MolEnumerator() {
            private final int[] odometer = new int[choices.size()];
            private boolean done;

            @Override
            public boolean hasMoreElements() {
                return !done;
            }

            @Override
            public Molecule nextElement() {
                if (done) {
                    throw new NoSuchElementException();
                }
                Molecule m = mol.cloneMolecule();
                ArrayList<MolAtom> changed = new ArrayList<MolAtom>();
                ArrayList<MolAtom> removed = new ArrayList<MolAtom>();
                for (int f = 0; f < odometer.length; f++) {
                    int c = choices.get(f)[odometer[f]];
                    Object feature = features.get(f);
                    if (feature instanceof MolBond) {
                        MolBond b = (MolBond) feature;
                        MolBond copy = m.getAtom(mol.indexOf(b.getAtom1())).getBondTo(m.getAtom(mol.indexOf(b.getAtom2())));
                        copy.setType(c);
                        changed.add(copy.getAtom1());
                        changed.add(copy.getAtom2());
                    } else if (feature instanceof MolAtom) {
                        MolAtom a = m.getAtom(mol.indexOf((MolAtom) feature));
                        a.setAtno(c);
                        a.setList(null);
                        changed.add(a);
                    } else {
                        // the central atom's substituent is bonded to the chosen position instead
                        MolAtom central = m.getAtom(mol.indexOf(((MulticenterSgroup) feature).getCentralAtom()));
                        for (int k = 0; k < central.getBondCount(); k++) {
                            MolBond b = central.getBond(k);
                            if (b.getType() != 9) {
                                MolAtom ligand = b.getOtherAtom(central);
                                m.add(b.cloneBond(ligand, m.getAtom(c)));
                                changed.add(ligand);
                                changed.add(m.getAtom(c));
                            }
                        }
                        removed.add(central);
                    }
                }
                for (MolAtom a : removed) {
                    m.removeAtom(a);
                }
                for (MolAtom a : changed) {
                    a.valenceCheck();
                }
                int f = 0;
                while (f < odometer.length && ++odometer[f] == choices.get(f).length) {
                    odometer[f++] = 0;
                }
                done = f == odometer.length;
                return m;
            }
        };
    }
}
