/* Working replacement: the bridge between the molecule model (beldetia.struc) and CDK, written for beldetia SSS. */
package beldetia.struc;

import java.util.Arrays;
import java.util.Comparator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.stereo.TetrahedralChirality;

/**
 * Converts molecules to CDK atom containers and back, keeping the atom order and the bond order.
 * <p>
 * To CDK: elements, charges, isotopes, radicals (single electrons), implicit hydrogen counts, coordinates
 * (by the dimension), atom maps; bond types 1-3 as orders, aromatic bonds (type 4) as aromatic flags on bonds
 * and atoms with Kekulé orders where CDK can assign them (else unset orders); other bond types as unset (query)
 * orders or single (coordinate); wedges as bond stereo; special atoms (128-138) as pseudo atoms; stereo elements:
 * from the coordinates and wedges for 2D/3D molecules, from the stored parities and double bond configurations
 * without coordinates. From CDK: the same, aromatic bonds become type 4 only where the container flags them,
 * pseudo atoms labelled "R"/"R&lt;n&gt;" become R atoms (134), "*" any atoms (131), other labels pseudo atoms
 * with alias (136); tetrahedral and double bond stereo elements become parities and double bond configurations.
 */
public final class CDKConverter {

    private CDKConverter() {
    }

    /**
     * Converts a molecule graph to a CDK container (same atom and bond order), with stereo elements.
     * @param m the molecule graph
     * @return the container
     */
    public static IAtomContainer toCDK(MoleculeGraph m) {
        return toCDK(m, true);
    }

    /**
     * Converts a molecule graph to a CDK container (same atom and bond order).
     * @param m the molecule graph
     * @param withStereo whether to add stereo elements
     * @return the container
     */
    static IAtomContainer toCDK(MoleculeGraph m, boolean withStereo) {
        IChemObjectBuilder bldr = SilentChemObjectBuilder.getInstance();
        IAtomContainer c = bldr.newAtomContainer();
        int dim = dimOf(m);
        int n = m.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            int atno = a.getAtno();
            IAtom ca;
            if (atno >= 1 && atno <= 118) {
                ca = bldr.newAtom();
                ca.setAtomicNumber(atno);
                ca.setSymbol(Elements.ofNumber(atno).symbol());
            } else {
                IPseudoAtom pa = bldr.newInstance(IPseudoAtom.class, pseudoLabel(a));
                pa.setAtomicNumber(0);
                ca = pa;
            }
            ca.setFormalCharge(a.getCharge());
            if (a.getMassno() > 0) {
                ca.setMassNumber(a.getMassno());
            }
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
            if (dim == 2) {
                ca.setPoint2d(new Point2d(a.getX(), a.getY()));
            } else if (dim == 3) {
                ca.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
            }
            if (a.getAtomMap() > 0) {
                ca.setProperty(CDKConstants.ATOM_ATOM_MAPPING, a.getAtomMap());
            }
            c.addAtom(ca);
            for (int r = 0; r < a.getRadical(); r++) {
                c.addSingleElectron(i);
            }
        }
        boolean aromatic = false;
        int bc = m.getBondCount();
        for (int i = 0; i < bc; i++) {
            MolBond b = m.getBond(i);
            IAtom a1 = c.getAtom(m.indexOf(b.getAtom1()));
            IAtom a2 = c.getAtom(m.indexOf(b.getAtom2()));
            IBond cb;
            switch (b.getType()) {
                case 1:
                    cb = bldr.newInstance(IBond.class, a1, a2, IBond.Order.SINGLE);
                    break;
                case 2:
                    cb = bldr.newInstance(IBond.class, a1, a2, IBond.Order.DOUBLE);
                    break;
                case 3:
                    cb = bldr.newInstance(IBond.class, a1, a2, IBond.Order.TRIPLE);
                    break;
                case 4:
                    cb = bldr.newInstance(IBond.class, a1, a2, IBond.Order.UNSET);
                    cb.setIsAromatic(true);
                    a1.setIsAromatic(true);
                    a2.setIsAromatic(true);
                    aromatic = true;
                    break;
                case 9:
                    cb = bldr.newInstance(IBond.class, a1, a2, IBond.Order.SINGLE);
                    break;
                default:
                    cb = bldr.newInstance(IBond.class, a1, a2, IBond.Order.UNSET);
                    break;
            }
            switch (b.getFlags() & MolBond.STEREO1_MASK) {
                case MolBond.UP:
                    cb.setStereo(IBond.Stereo.UP);
                    break;
                case MolBond.DOWN:
                    cb.setStereo(IBond.Stereo.DOWN);
                    break;
                case MolBond.WAVY:
                    cb.setStereo(b.getType() == 2 ? IBond.Stereo.E_OR_Z : IBond.Stereo.UP_OR_DOWN);
                    break;
                default:
                    break;
            }
            c.addBond(cb);
        }
        if (aromatic) {
            try {
                Kekulization.kekulize(c);
            } catch (CDKException e) {
                // orders stay unset on the aromatic bonds
            }
        }
        if (withStereo && m instanceof Molecule) {
            addStereo((Molecule) m, c, dim);
        }
        return c;
    }

    private static int dimOf(MoleculeGraph m) {
        if (m instanceof Molecule) {
            return ((Molecule) m).getDim();
        }
        int dim = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getZ() != 0) {
                return 3;
            }
            if (a.getX() != 0 || a.getY() != 0) {
                dim = 2;
            }
        }
        return dim;
    }

    private static String pseudoLabel(MolAtom a) {
        switch (a.getAtno()) {
            case MolAtom.RGROUP:
                return a.getRgroup() > 0 ? "R" + a.getRgroup() : "R";
            case MolAtom.PSEUDO:
            case MolAtom.SGROUP:
                return a.getAliasstr() != null ? a.getAliasstr() : MolAtom.symbolOf(a.getAtno());
            case MolAtom.ANY:
                return "*";
            default:
                return MolAtom.symbolOf(a.getAtno());
        }
    }

    private static void addStereo(Molecule m, IAtomContainer c, int dim) {
        if (dim != 0) {
            try {
                StereoElementFactory f = dim == 3 ? StereoElementFactory.using3DCoordinates(c)
                        : StereoElementFactory.using2DCoordinates(c);
                for (IStereoElement<?, ?> se : f.createAll()) {
                    c.addStereoElement(se);
                }
            } catch (RuntimeException e) {
                // no stereo elements
            }
            return;
        }
        int[][] ctab = m.getCtab();
        for (int i = 0; i < ctab.length; i++) {
            int p = m.getLocalParity(i) & 3;
            if (p != 1 && p != 2) {
                continue;
            }
            IAtom[] ligands = tetrahedralLigands(m, c, i, ctab[i]);
            if (ligands != null) {
                c.addStereoElement(new TetrahedralChirality(c.getAtom(i), ligands,
                        p == 1 ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            if (b.getCisTransConfig() == 0) {
                continue;
            }
            MolAtom l1 = b.getCisTransLigand1();
            MolAtom l2 = b.getCisTransLigand2();
            MolAtom e1 = b.endOf(l1);
            MolAtom e2 = b.endOf(l2);
            if (e1 == null || e2 == null || e1 == e2) {
                continue;
            }
            if (e1 != b.getAtom1()) {
                MolAtom t = l1;
                l1 = l2;
                l2 = t;
                t = e1;
                e1 = e2;
                e2 = t;
            }
            IBond lb1 = c.getBond(m.indexOf(e1.getBondTo(l1)));
            IBond lb2 = c.getBond(m.indexOf(e2.getBondTo(l2)));
            c.addStereoElement(new DoubleBondStereochemistry(c.getBond(i), new IBond[] {lb1, lb2},
                    b.getCisTransConfig() == 0x40 ? IDoubleBondStereochemistry.Conformation.TOGETHER
                            : IDoubleBondStereochemistry.Conformation.OPPOSITE));
        }
    }

    /** The ligands in MDL order (ascending index, plain hydrogens and the implicit hydrogen/lone pair last). */
    private static IAtom[] tetrahedralLigands(Molecule m, IAtomContainer c, int i, int[] nb) {
        if (nb.length != 3 && nb.length != 4) {
            return null;
        }
        final int[] rank = new int[nb.length];
        int high = 0;
        Integer[] order = new Integer[nb.length];
        for (int k = 0; k < nb.length; k++) {
            rank[k] = isPlainH(m.getAtom(nb[k])) ? Integer.MAX_VALUE : nb[k];
            if (rank[k] == Integer.MAX_VALUE) {
                high++;
            }
            order[k] = k;
        }
        if (high + (nb.length == 3 ? 1 : 0) > 1) {
            return null;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer x, Integer y) {
                return Integer.compare(rank[x], rank[y]);
            }
        });
        IAtom[] ligands = new IAtom[4];
        for (int k = 0; k < nb.length; k++) {
            ligands[k] = c.getAtom(nb[order[k]]);
        }
        if (nb.length == 3) {
            ligands[3] = c.getAtom(i);
        }
        return ligands;
    }

    private static boolean isPlainH(MolAtom a) {
        return a.getAtno() == 1 && a.getMassno() == 0 && a.getCharge() == 0;
    }

    /**
     * The MDL parity of a CDK tetrahedral element.
     * @param tc the element
     * @param c its container
     * @param m the molecule with the same atom order
     * @return 1 odd, 2 even, 0 if two ligands rank as hydrogen
     */
    static int mdlParity(ITetrahedralChirality tc, IAtomContainer c, MoleculeGraph m) {
        IAtom focus = tc.getChiralAtom();
        IAtom[] ligs = tc.getLigands();
        int[] r = new int[4];
        int high = 0;
        for (int k = 0; k < 4; k++) {
            if (ligs[k] == focus) {
                r[k] = Integer.MAX_VALUE;
                high++;
                continue;
            }
            int idx = c.indexOf(ligs[k]);
            if (idx < 0) {
                return 0;
            }
            if (isPlainH(m.getAtom(idx))) {
                r[k] = Integer.MAX_VALUE;
                high++;
            } else {
                r[k] = idx;
            }
        }
        if (high > 1) {
            return 0;
        }
        int p = tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE ? 1 : 2;
        if (MolAtom.paritySign(r[0], r[1], r[2], r[3]) < 0) {
            p = 3 - p;
        }
        return p;
    }

    /**
     * Converts a CDK container to a molecule (same atom and bond order).
     * @param c the container
     * @return the molecule
     */
    public static Molecule fromCDK(IAtomContainer c) {
        Molecule m = new Molecule();
        int n = c.getAtomCount();
        int dim = containerDim(c);
        for (int i = 0; i < n; i++) {
            IAtom ca = c.getAtom(i);
            MolAtom a = new MolAtom(0);
            Integer an = ca.getAtomicNumber();
            if (ca instanceof IPseudoAtom || an == null || an == 0) {
                setPseudo(a, ca);
            } else {
                a.setAtno(an);
            }
            a.setCharge(ca.getFormalCharge() == null ? 0 : ca.getFormalCharge());
            a.setMassno(ca.getMassNumber() == null ? 0 : ca.getMassNumber());
            a.setImplicitHcount(ca.getImplicitHydrogenCount() == null ? 0 : ca.getImplicitHydrogenCount());
            if (dim == 3) {
                Point3d p = ca.getPoint3d();
                a.setXYZ(p.x, p.y, p.z);
            } else if (dim == 2) {
                Point2d p = ca.getPoint2d();
                a.setXYZ(p.x, p.y, 0);
            }
            int rad = c.getConnectedSingleElectronsCount(ca);
            if (rad > 0) {
                a.setRadical(rad);
            }
            Object map = ca.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            if (map instanceof Integer) {
                a.setAtomMap((Integer) map);
            }
            m.add(a);
        }
        for (IBond cb : c.bonds()) {
            MolAtom a1 = m.getAtom(c.indexOf(cb.getBegin()));
            MolAtom a2 = m.getAtom(c.indexOf(cb.getEnd()));
            MolBond b = new MolBond(a1, a2, bondType(cb));
            IBond.Stereo st = cb.getStereo();
            if (st != null) {
                switch (st) {
                    case UP: b.setFlags(MolBond.UP); break;
                    case DOWN: b.setFlags(MolBond.DOWN); break;
                    case UP_OR_DOWN: b.setFlags(MolBond.WAVY); break;
                    case E_OR_Z: b.setFlags(MolBond.WAVY); break;
                    case UP_INVERTED: b.swapAtoms(); b.setFlags(MolBond.UP); break;
                    case DOWN_INVERTED: b.swapAtoms(); b.setFlags(MolBond.DOWN); break;
                    case UP_OR_DOWN_INVERTED: b.swapAtoms(); b.setFlags(MolBond.WAVY); break;
                    default: break;
                }
            }
            m.add(b);
        }
        m.setDim(dim);
        if (c.getTitle() != null) {
            m.setName(c.getTitle());
        }
        for (IStereoElement<?, ?> se : c.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                int p = mdlParity(tc, c, m);
                if (p != 0) {
                    m.setParity(c.indexOf(tc.getChiralAtom()), p);
                }
            } else if (se instanceof IDoubleBondStereochemistry) {
                IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                IBond sb = db.getStereoBond();
                IBond[] lb = db.getBonds();
                IAtom u = sb.getBegin();
                IAtom v = sb.getEnd();
                IAtom lu = lb[0].contains(u) ? lb[0].getOther(u) : lb[0].getOther(v);
                IAtom lv = lb[1].contains(v) ? lb[1].getOther(v) : lb[1].getOther(u);
                MolBond b = m.getBond(c.indexOf(sb));
                b.setCisTrans(m.getAtom(c.indexOf(lu)), m.getAtom(c.indexOf(lv)),
                        db.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER ? 0x40 : 0x80);
            }
        }
        return m;
    }

    private static int containerDim(IAtomContainer c) {
        int n = c.getAtomCount();
        if (n == 0) {
            return 0;
        }
        boolean all3d = true;
        boolean all2d = true;
        boolean nonZero = false;
        for (IAtom a : c.atoms()) {
            if (a.getPoint3d() == null) {
                all3d = false;
            } else if (a.getPoint3d().x != 0 || a.getPoint3d().y != 0 || a.getPoint3d().z != 0) {
                nonZero = true;
            }
            if (a.getPoint2d() == null) {
                all2d = false;
            } else if (a.getPoint2d().x != 0 || a.getPoint2d().y != 0) {
                nonZero = true;
            }
        }
        if (!nonZero && n > 1) {
            return 0;
        }
        if (all3d) {
            return 3;
        }
        return all2d ? 2 : 0;
    }

    private static void setPseudo(MolAtom a, IAtom ca) {
        String label = ca instanceof IPseudoAtom ? ((IPseudoAtom) ca).getLabel() : ca.getSymbol();
        if (label == null) {
            label = "*";
        }
        if (label.matches("_?R[0-9]*") || "R#".equals(label)) {
            a.setAtno(MolAtom.RGROUP);
            a.setRgroup(rgroupNumber(label));
        } else if ("*".equals(label)) {
            a.setAtno(MolAtom.ANY);
        } else {
            a.setAtno(MolAtom.PSEUDO);
            a.setAliasstr(label);
        }
    }

    private static int rgroupNumber(String label) {
        String digits = label.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static int bondType(IBond cb) {
        if (cb.isAromatic()) {
            return 4;
        }
        if (cb.getDisplay() == IBond.Display.ArrowBeg || cb.getDisplay() == IBond.Display.ArrowEnd) {
            return 9;
        }
        IBond.Order o = cb.getOrder();
        if (o == null) {
            return 0;
        }
        switch (o) {
            case SINGLE: return 1;
            case DOUBLE: return 2;
            case TRIPLE: return 3;
            case UNSET: return 0;
            default: return o.numeric();
        }
    }
}
