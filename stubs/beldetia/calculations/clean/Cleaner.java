/* Working replacement for the toolkit's structure cleaner (beldetia.calculations.clean.Cleaner), written from its callers
   in beldetia SSS. 2D layout through CDK's StructureDiagramGenerator; 3D cleaning is not available. */
package beldetia.calculations.clean;

import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;

import javax.vecmath.Point2d;
import java.util.HashSet;
import java.util.Set;

/**
 * Generates coordinates for a molecule.
 */
public class Cleaner {

    private Cleaner() {
    }

    /**
     * Computes new coordinates for every atom.
     * @param mol the molecule, its coordinates and dimension are set
     * @param dim 2 (3 is not available)
     * @param opts cleaning options (unused)
     */
    public static void clean(Molecule mol, int dim, Object opts) {
        partialClean(mol, dim, new int[0], opts);
    }

    /**
     * Computes new coordinates for the atoms that are not fixed; the fixed atoms keep theirs.
     * @param mol the molecule, its coordinates and dimension are set
     * @param dim 2 (3 is not available)
     * @param fixed the indexes of the atoms whose coordinates are kept
     * @param opts cleaning options (unused)
     */
    public static void partialClean(Molecule mol, int dim, int[] fixed, Object opts) {
        if (dim != 2) {
            throw new UnsupportedOperationException("3D cleaning: not available");
        }
        if (mol.getAtomCount() == 0) {
            mol.setDim(2);
            return;
        }
        IAtomContainer c = CDKConverter.toCDK(mol);
        Set<IAtom> afix = new HashSet<IAtom>();
        for (int i : fixed) {
            IAtom a = c.getAtom(i);
            a.setPoint2d(new Point2d(mol.getAtom(i).getX(), mol.getAtom(i).getY()));
            afix.add(a);
        }
        Set<IBond> bfix = new HashSet<IBond>();
        for (IBond b : c.bonds()) {
            if (afix.contains(b.getBegin()) && afix.contains(b.getEnd())) {
                bfix.add(b);
            }
        }
        StructureDiagramGenerator sdg = new StructureDiagramGenerator();
        try {
            sdg.setMolecule(c, false, afix, bfix);
            sdg.generateCoordinates();
        } catch (CDKException e) {
            throw new IllegalStateException("cleaning failed: " + e.getMessage(), e);
        }
        for (int i = 0; i < c.getAtomCount(); i++) {
            IAtom a = c.getAtom(i);
            MolAtom ma = mol.getAtom(i);
            if (a.getPoint2d() != null) {
                ma.setXYZ(a.getPoint2d().x, a.getPoint2d().y, 0);
            }
        }
        mol.setDim(2);
    }
}
