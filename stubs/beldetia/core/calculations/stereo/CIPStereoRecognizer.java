/* Working replacement for the toolkit's higher order stereo recognizer (beldetia.core.calculations.stereo.CIPStereoRecognizer),
   written from its callers in beldetia SSS. Cis/trans, axial and atropisomeric descriptors come from CDK's stereo elements
   perceived on the coordinates; tetrahedral centres are given by Molecule.getParity and are not listed here. */
package beldetia.core.calculations.stereo;

import beldetia.struc.AtropStereoDescriptor;
import beldetia.struc.AxialStereoDescriptor;
import beldetia.struc.CDKConverter;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.CisTransStereoDescriptor;
import beldetia.struc.Molecule;
import beldetia.struc.StereoActivePart;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.stereo.Atropisomeric;
import org.openscience.cdk.stereo.ExtendedCisTrans;
import org.openscience.cdk.stereo.ExtendedTetrahedral;
import org.openscience.cdk.stereo.StereoElementFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Recognizes the cis/trans, axial (allene, even cumulene) and atropisomeric stereo of a molecule with coordinates.
 * Each descriptor names the two pillar atoms with their ligands; its value refers to the first ligand of each pillar:
 * CIS/TRANS for cis/trans descriptors, EVEN when the four ligands (first and second of the first pillar, then of the second,
 * an implicit H standing second) wind clockwise and ODD otherwise for axial and atropisomeric descriptors.
 */
public class CIPStereoRecognizer {

    private CIPStereoRecognizer() {
    }

    /**
     * Calculates the stereo descriptors of the given types. Tetrahedral centres are not listed: they are the atom parities
     * of the molecule.
     * @param mol the molecule, with 2D or 3D coordinates
     * @param types the descriptor types wanted (CISTRANS, AXIAL, ATROP)
     * @return the descriptors found
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(Molecule mol, EnumSet<CIPType> types) {
        List<CIPStereoDescriptorIface> result = new ArrayList<CIPStereoDescriptorIface>();
        if (mol.getAtomCount() == 0) {
            return result;
        }
        IAtomContainer c = CDKConverter.toCDK(mol);
        StereoElementFactory factory = mol.getDim() == 3 ? StereoElementFactory.using3DCoordinates(c)
                : StereoElementFactory.using2DCoordinates(c);
        for (IStereoElement se : factory.createAll()) {
            if (se instanceof ExtendedTetrahedral && types.contains(CIPType.AXIAL)) {
                ExtendedTetrahedral et = (ExtendedTetrahedral) se;
                IAtom[] terminals = et.findTerminalAtoms(c);
                IAtom[] ps = et.peripherals();
                int code = fourLigandCode(c, terminals, ps, et.getConfigOrder());
                if (code != 0) {
                    CIPValue.AxialStereoValue v = code > 0 ? CIPValue.AxialStereoValue.EVEN : CIPValue.AxialStereoValue.ODD;
                    result.add(new AxialStereoDescriptor(v, part(c, terminals[0], terminals, ps),
                            part(c, terminals[1], terminals, ps), c.indexOf(et.focus())));
                }
            } else if (se instanceof Atropisomeric && types.contains(CIPType.ATROP)) {
                IBond focus = (IBond) se.getFocus();
                IAtom[] terminals = new IAtom[] {focus.getBegin(), focus.getEnd()};
                IAtom[] ps = ((List<IAtom>) se.getCarriers()).toArray(new IAtom[4]);
                int code = fourLigandCode(c, terminals, ps, se.getConfigOrder());
                if (code != 0) {
                    CIPValue.AtropStereoValue v = code > 0 ? CIPValue.AtropStereoValue.EVEN : CIPValue.AtropStereoValue.ODD;
                    result.add(new AtropStereoDescriptor(v, part(c, terminals[0], terminals, ps),
                            part(c, terminals[1], terminals, ps)));
                }
            } else if (se instanceof ExtendedCisTrans && types.contains(CIPType.CISTRANS)) {
                IBond focus = (IBond) se.getFocus();
                IAtom[] terminals = ExtendedCisTrans.findTerminalAtoms(c, focus);
                List<IBond> carriers = (List<IBond>) se.getCarriers();
                addCisTrans(result, c, terminals, carriers.get(0), carriers.get(1), se.getConfigOrder());
            } else if (se instanceof IDoubleBondStereochemistry && types.contains(CIPType.CISTRANS)) {
                IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                IBond focus = db.getStereoBond();
                IAtom[] terminals = new IAtom[] {focus.getBegin(), focus.getEnd()};
                IBond[] carriers = db.getBonds();
                addCisTrans(result, c, terminals, carriers[0], carriers[1], db.getConfigOrder());
            }
        }
        return result;
    }

    /**
     * Adds a cis/trans descriptor whose first ligands are the other atoms of the carrier bonds.
     */
    private static void addCisTrans(List<CIPStereoDescriptorIface> result, IAtomContainer c, IAtom[] terminals,
                                    IBond b1, IBond b2, int config) {
        if (!b1.contains(terminals[0])) {
            IBond tmp = b1;
            b1 = b2;
            b2 = tmp;
        }
        if (!b1.contains(terminals[0]) || !b2.contains(terminals[1])) {
            return;
        }
        CIPValue.CisTransStereoValue v;
        if (config == IStereoElement.TOGETHER) {
            v = CIPValue.CisTransStereoValue.CIS;
        } else if (config == IStereoElement.OPPOSITE) {
            v = CIPValue.CisTransStereoValue.TRANS;
        } else {
            return;
        }
        IAtom[] ps = new IAtom[] {b1.getOther(terminals[0]), null, b2.getOther(terminals[1]), null};
        result.add(new CisTransStereoDescriptor(v, part(c, terminals[0], terminals, ps), part(c, terminals[1], terminals, ps)));
    }

    /**
     * Orders the four carriers so that the first two belong to the first terminal, and returns the winding with an implicit H
     * (a carrier equal to its terminal) moved to the second place: 1 clockwise, -1 anticlockwise, 0 undefined.
     */
    private static int fourLigandCode(IAtomContainer c, IAtom[] terminals, IAtom[] ps, int config) {
        int sign;
        if (config == IStereoElement.RIGHT) {
            sign = 1;
        } else if (config == IStereoElement.LEFT) {
            sign = -1;
        } else {
            return 0;
        }
        if (!belongsTo(c, ps[0], terminals[0])) {
            IAtom[] t = new IAtom[] {ps[2], ps[3], ps[0], ps[1]};
            System.arraycopy(t, 0, ps, 0, 4);
        }
        for (int i = 0; i < 4; i += 2) {
            if (ps[i] == terminals[i / 2]) {
                IAtom tmp = ps[i];
                ps[i] = ps[i + 1];
                ps[i + 1] = tmp;
                sign = -sign;
            }
        }
        return sign;
    }

    private static boolean belongsTo(IAtomContainer c, IAtom a, IAtom terminal) {
        return a == terminal || c.getBond(a, terminal) != null;
    }

    /**
     * The part of a terminal: its ligands outside the stereo unit, the carrier first. The carriers of the terminal are at
     * ps[0..1] for the first terminal, ps[2..3] for the second (null or the terminal itself: none or implicit H).
     */
    private static StereoActivePart part(IAtomContainer c, IAtom terminal, IAtom[] terminals, IAtom[] ps) {
        int off = terminal == terminals[0] ? 0 : 2;
        IAtom first = ps[off];
        List<Integer> ligands = new ArrayList<Integer>();
        ligands.add(c.indexOf(first));
        IAtom second = ps[off + 1];
        if (second != null && second != terminal) {
            ligands.add(c.indexOf(second));
        } else if (second == null) {
            for (IBond b : c.getConnectedBondsList(terminal)) {
                IAtom o = b.getOther(terminal);
                if (o != first && b.getOrder() != IBond.Order.DOUBLE) {
                    ligands.add(c.indexOf(o));
                }
            }
        }
        int[] l = new int[ligands.size()];
        for (int i = 0; i < l.length; i++) {
            l[i] = ligands.get(i);
        }
        return new StereoActivePart(c.indexOf(terminal), l);
    }
}
