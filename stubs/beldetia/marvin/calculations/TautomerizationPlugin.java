/* Working replacement for the toolkit's tautomer calculation (beldetia.marvin.calculations.TautomerizationPlugin), written from its
   callers in beldetia SSS. Real: the input check and the generic tautomer. The tautomers are reached by hydrogen shifts between
   the ends of alternating single/double bond paths (1,3 shifts such as keto-enol, amide-imidic acid and amidine, and 1,5 and longer
   shifts through conjugation) where at least one end is N, O or S; the atoms and bonds that change over the tautomers found form
   the tautomeric regions. With takeGenericTautomer off the tautomers themselves are listed (at most 1024; the input's own form as it is, the
   others as Kekulé structures in the rings their shifts touch).
   Ring-chain tautomerism is not generated, and the protections (which the callers switch off) are not applied. */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generates tautomers of a molecule; the search asks for the generic tautomer: one structure standing for all tautomers,
 * with the same atoms in the same order but for the hydrogen atoms of its regions. In each tautomeric region the bonds whose
 * order changes between the tautomers are generic bonds (type 0), the hydrogens that move are removed from the atoms
 * (explicit hydrogen atoms on region atoms are removed, as the index maps tell), and a data S-group named "BEC" over the
 * region's atoms reads "&lt;n&gt;e&lt;D&gt;D&lt;T&gt;T": n the region's mobile electrons (two for each double bond among its
 * changing bonds, one for each mobile hydrogen), D and T the deuterium and tritium atoms removed from it.
 */
public class TautomerizationPlugin {

    /** Most hydrogen shift states explored for one tautomeric system. */
    private static final int MAX_STATES = 4096;

    /** Most tautomers listed. */
    private static final int MAX_LISTED = 1024;

    /** Most atoms on one shift path (1,11 shift). */
    private static final int MAX_PATH = 11;

    private boolean takeGenericTautomer;

    private Molecule input;
    private List<Molecule> results;
    private int[] oldNew;
    private int[] newOld;

    // the molecule's graph while the tautomers are explored
    private int[][] nbAtoms;
    private int[][] nbBonds;
    private boolean[] mobile;
    private boolean[] hetero;
    private int[] h0;
    private int[] ord0;

    /**
     * Creates the calculation with every protection off.
     */
    public TautomerizationPlugin() {
    }

    /** @param licenseEnvironment the licence environment */
    public void setLicenseEnvironment(String licenseEnvironment) {
    }

    /** @param value true to generate the generic tautomer (one structure standing for all tautomers) */
    public void setTakeGenericTautomer(boolean value) {
        takeGenericTautomer = value;
    }

    /** @param value protections are not applied; the callers switch them all off */
    public void setProtectAllTetrahedralStereoCenters(boolean value) {
    }

    /** @param value protections are not applied; the callers switch them all off */
    public void setProtectLabeledTetrahedralStereoCenters(boolean value) {
    }

    /** @param value protections are not applied; the callers switch them all off */
    public void setProtectDoubleBondStereo(boolean value) {
    }

    /** @param value protections are not applied; the callers switch them all off */
    public void setProtectAromaticity(boolean value) {
    }

    /** @param value charged atoms never take part in shifts, so charges are always kept */
    public void setProtectCharge(boolean value) {
    }

    /** @param value protections are not applied; the callers switch them all off */
    public void setProtectEsterGroups(boolean value) {
    }

    /** @param value ring-chain tautomerism is not generated; the callers switch it off */
    public void setRingChainTautomerizationAllowed(boolean value) {
    }

    /**
     * Checks whether the molecule can be tautomerized.
     * @param mol the molecule
     * @throws PluginException if it is empty
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null || mol.getAtomCount() == 0) {
            throw new PluginException("Tautomerization: empty molecule");
        }
    }

    /**
     * Sets the input molecule.
     * @param mol the molecule
     */
    public void setMolecule(Molecule mol) {
        input = mol;
        results = null;
    }

    /**
     * Generates the generic tautomer of the input molecule, or with takeGenericTautomer off its tautomers (the input's
     * own form first).
     */
    public void run() {
        int n = input.getAtomCount();
        oldNew = new int[n];
        for (int i = 0; i < n; i++) {
            oldNew[i] = i;
        }
        newOld = oldNew.clone();
        results = new ArrayList<Molecule>();
        Molecule result = input.cloneMolecule();
        if (!initGraph(result)) {
            results.add(result);
            return;
        }
        int[] minH = h0.clone();
        boolean[] changedBond = new boolean[ord0.length];
        if (takeGenericTautomer) {
            explore(minH, changedBond);
            MolAtom[] atoms = result.getAtomArray();
            markRegions(result, minH, changedBond);
            newOld = new int[result.getAtomCount()];
            for (int i = 0; i < n; i++) {
                oldNew[i] = result.indexOf(atoms[i]);
                if (oldNew[i] >= 0) {
                    newOld[oldNew[i]] = i;
                }
            }
            results.add(result);
        } else {
            List<int[][]> states = new ArrayList<int[][]>();
            exploreSystem(null, minH, changedBond, states, MAX_LISTED);
            for (int[][] state : states) {
                results.add(toStructure(state[0], state[1]));
            }
        }
    }

    /**
     * @return the number of generated structures
     */
    public int getStructureCount() {
        return results.size();
    }

    /**
     * Returns a generated structure.
     * @param i the structure index (0: the generic tautomer, or the input's own form)
     * @return the structure
     */
    public Molecule getStructure(int i) {
        return results.get(i);
    }

    /**
     * @return the atom index in the result of each input atom (-1 for a removed hydrogen)
     */
    public int[] getOldNewIndexMap() {
        return oldNew.clone();
    }

    /**
     * @return the input atom index of each result atom
     */
    public int[] getNewOldIndexMap() {
        return newOld.clone();
    }

    // ------------------------------------------------------------------ graph

    /**
     * Reads the heavy atom graph with Kekulé bond orders and hydrogen counts (implicit and explicit); marks the atoms that
     * may take part in shifts: neutral C, N, O, S with their usual valence and no query expression.
     * @return false if the bond orders are not known (a Kekulé structure could not be found)
     */
    private boolean initGraph(Molecule mol) {
        int n = mol.getAtomCount();
        int nb = mol.getBondCount();
        IAtomContainer c = CDKConverter.toCDK(mol);
        ord0 = new int[nb];
        for (int i = 0; i < nb; i++) {
            IBond.Order o = c.getBond(i).getOrder();
            int t = mol.getBond(i).getType();
            if ((t == 1 || t == 2 || t == 3 || t == 4) && o != null && o != IBond.Order.UNSET) {
                ord0[i] = o.numeric();
            } else if (t == 4) {
                return false;
            }
        }
        h0 = new int[n];
        mobile = new boolean[n];
        hetero = new boolean[n];
        nbAtoms = new int[n][];
        nbBonds = new int[n][];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            h0[i] = Math.max(0, a.getImplicitHcount());
            int heavy = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                if (isHydrogen(a.getLigand(j))) {
                    h0[i]++;
                } else {
                    heavy++;
                }
            }
            nbAtoms[i] = new int[heavy];
            nbBonds[i] = new int[heavy];
            int k = 0;
            int valence = h0[i];
            boolean known = true;
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                int bi = mol.indexOf(b);
                if (!isHydrogen(a.getLigand(j))) {
                    nbAtoms[i][k] = mol.indexOf(a.getLigand(j));
                    nbBonds[i][k++] = bi;
                    known &= ord0[bi] > 0;
                    valence += ord0[bi];
                }
            }
            int atno = a.getAtno();
            hetero[i] = atno == 7 || atno == 8 || atno == 16;
            int usual = atno == 6 ? 4 : atno == 7 ? 3 : atno == 8 || atno == 16 ? 2 : -1;
            mobile[i] = known && valence == usual && a.getCharge() == 0 && a.getRadical() == 0 && a.getQuerystr() == null;
        }
        return true;
    }

    private static boolean isHydrogen(MolAtom a) {
        return a.getAtno() == 1 && a.getBondCount() == 1;
    }

    // ------------------------------------------------------------------ tautomers

    /**
     * Explores the tautomers system by system: each system starts from a shift of the input structure and takes every shift
     * that touches its atoms, until no more atoms join it. Records the smallest hydrogen count of each atom and the bonds
     * whose order changes.
     */
    private void explore(int[] minH, boolean[] changedBond) {
        boolean[] covered = new boolean[h0.length];
        for (int[] seed : shifts(h0, ord0)) {
            boolean[] system = new boolean[h0.length];
            boolean fresh = false;
            for (int a : seed) {
                system[a] = true;
                fresh |= !covered[a];
            }
            if (!fresh) {
                continue;
            }
            int size = -1;
            int grown = count(system);
            while (grown != size) {
                size = grown;
                exploreSystem(system, minH, changedBond, null, MAX_STATES);
                grown = count(system);
            }
            for (int a = 0; a < system.length; a++) {
                covered[a] |= system[a];
            }
        }
    }

    /**
     * Explores the structures reached by shifts from the input, breadth first, up to a number of structures.
     * @param system the atoms of the system: only shifts touching them are taken, and their atoms join it; null for all
     * @param states receives the structures (hydrogen counts, bond orders), or null
     */
    private void exploreSystem(boolean[] system, int[] minH, boolean[] changedBond, List<int[][]> states, int max) {
        Set<String> seen = new HashSet<String>();
        ArrayDeque<int[][]> queue = new ArrayDeque<int[][]>();
        queue.add(new int[][] {h0, ord0});
        seen.add(key(h0, ord0));
        while (!queue.isEmpty()) {
            int[][] state = queue.poll();
            if (states != null) {
                states.add(state);
            }
            for (int[] path : shifts(state[0], state[1])) {
                if (seen.size() >= max) {
                    break;
                }
                if (system != null) {
                    boolean touches = false;
                    for (int a : path) {
                        touches |= system[a];
                    }
                    if (!touches) {
                        continue;
                    }
                    for (int a : path) {
                        system[a] = true;
                    }
                }
                int[] h = state[0].clone();
                int[] ord = state[1].clone();
                shift(path, h, ord);
                if (seen.add(key(h, ord))) {
                    queue.add(new int[][] {h, ord});
                    for (int a : path) {
                        minH[a] = Math.min(minH[a], h[a]);
                    }
                    for (int bi = 0; bi < ord.length; bi++) {
                        changedBond[bi] |= ord[bi] != ord0[bi];
                    }
                }
            }
        }
    }

    private static int count(boolean[] set) {
        int n = 0;
        for (boolean b : set) {
            if (b) {
                n++;
            }
        }
        return n;
    }

    private static String key(int[] h, int[] ord) {
        return Arrays.toString(h) + Arrays.toString(ord);
    }

    /**
     * The hydrogen shifts of a structure: paths X-Y=Z, X-Y=Z-W=V, ... from an atom X bearing hydrogen and only single bonds
     * to an atom at the end of a double bond, with N, O or S at one end at least.
     */
    private List<int[]> shifts(int[] h, int[] ord) {
        List<int[]> result = new ArrayList<int[]>();
        int[] path = new int[MAX_PATH];
        for (int x = 0; x < h.length; x++) {
            if (!mobile[x] || h[x] == 0 || !allSingle(x, ord)) {
                continue;
            }
            path[0] = x;
            extend(path, 1, h, ord, result);
        }
        return result;
    }

    private boolean allSingle(int a, int[] ord) {
        for (int bi : nbBonds[a]) {
            if (ord[bi] != 1) {
                return false;
            }
        }
        return true;
    }

    private void extend(int[] path, int len, int[] h, int[] ord, List<int[]> result) {
        if (len == MAX_PATH) {
            return;
        }
        int last = path[len - 1];
        // odd steps go along single bonds, even steps along double bonds
        int wanted = len % 2 == 1 ? 1 : 2;
        for (int k = 0; k < nbAtoms[last].length; k++) {
            int next = nbAtoms[last][k];
            if (!mobile[next] || ord[nbBonds[last][k]] != wanted || onPath(path, len, next)) {
                continue;
            }
            path[len] = next;
            if (wanted == 2 && (hetero[path[0]] || hetero[next])) {
                result.add(Arrays.copyOf(path, len + 1));
            }
            extend(path, len + 1, h, ord, result);
        }
    }

    private static boolean onPath(int[] path, int len, int a) {
        for (int i = 0; i < len; i++) {
            if (path[i] == a) {
                return true;
            }
        }
        return false;
    }

    private void shift(int[] path, int[] h, int[] ord) {
        h[path[0]]--;
        h[path[path.length - 1]]++;
        for (int i = 0; i + 1 < path.length; i++) {
            int bi = bondBetween(path[i], path[i + 1]);
            ord[bi] = 3 - ord[bi];
        }
    }

    private int bondBetween(int a1, int a2) {
        for (int k = 0; k < nbAtoms[a1].length; k++) {
            if (nbAtoms[a1][k] == a2) {
                return nbBonds[a1][k];
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ result

    /**
     * A tautomer as a structure: the input with the hydrogen counts of the state and its bond orders on the bonds it changes
     * and on the other bonds of the rings these lie in, but for bonds shared with a ring it leaves as it is (the input's own
     * form as it is); a hydrogen atom an atom loses moves to an atom that gains one.
     */
    private Molecule toStructure(int[] h, int[] ord) {
        Molecule t = input.cloneMolecule();
        if (ord == ord0) {
            return t;
        }
        // bonds of the rings the state changes (kekule) and of the rings it does not change (kept)
        boolean[] kekule = new boolean[ord.length];
        boolean[] kept = new boolean[ord.length];
        for (int[] ring : t.getSSSR()) {
            int[] bonds = new int[ring.length];
            boolean touched = false;
            for (int k = 0; k < ring.length; k++) {
                bonds[k] = bondBetween(ring[k], ring[(k + 1) % ring.length]);
                touched |= ord[bonds[k]] != ord0[bonds[k]];
            }
            for (int bi : bonds) {
                kekule[bi] |= touched;
                kept[bi] |= !touched;
            }
        }
        for (int bi = 0; bi < ord.length; bi++) {
            if (ord[bi] > 0 && (ord[bi] != ord0[bi] || kekule[bi] && !kept[bi])) {
                t.getBond(bi).setType(ord[bi]);
            }
        }
        List<MolAtom> moved = new ArrayList<MolAtom>();
        for (int i = 0; i < h.length; i++) {
            if (h[i] != h0[i]) {
                MolAtom a = t.getAtom(i);
                int implicit = h[i] - (h0[i] - Math.max(0, a.getImplicitHcount()));
                for (int j = a.getBondCount() - 1; j >= 0 && implicit < 0; j--) {
                    if (isHydrogen(a.getLigand(j))) {
                        moved.add(a.getLigand(j));
                        t.removeBond(a.getBond(j));
                        implicit++;
                    }
                }
                a.setImplicitHcount(implicit);
            }
        }
        for (int i = 0; i < h.length && !moved.isEmpty(); i++) {
            MolAtom a = t.getAtom(i);
            for (int gain = h[i] - h0[i]; gain > 0 && !moved.isEmpty(); gain--) {
                t.add(new MolBond(a, moved.remove(0), 1));
                a.setImplicitHcount(a.getImplicitHcount() - 1);
            }
        }
        return t;
    }

    /**
     * Turns the changing bonds into generic bonds, removes the mobile hydrogens (and the hydrogen atoms of the regions) and
     * adds a "BEC" data S-group over each region (the atoms joined by changing bonds).
     */
    private void markRegions(Molecule mol, int[] minH, boolean[] changedBond) {
        int n = mol.getAtomCount();
        int[] region = new int[n];
        Arrays.fill(region, -1);
        int regions = 0;
        for (int start = 0; start < n; start++) {
            if (region[start] >= 0 || !hasChangedBond(start, changedBond)) {
                continue;
            }
            ArrayDeque<Integer> stack = new ArrayDeque<Integer>();
            stack.push(start);
            region[start] = regions;
            while (!stack.isEmpty()) {
                int a = stack.pop();
                for (int k = 0; k < nbAtoms[a].length; k++) {
                    int b = nbAtoms[a][k];
                    if (changedBond[nbBonds[a][k]] && region[b] < 0) {
                        region[b] = regions;
                        stack.push(b);
                    }
                }
            }
            regions++;
        }
        int[] electrons = new int[regions];
        int[] deuterium = new int[regions];
        int[] tritium = new int[regions];
        MolBond[] bonds = mol.getBondArray();
        List<MolAtom> detached = new ArrayList<MolAtom>();
        for (int bi = 0; bi < bonds.length; bi++) {
            if (changedBond[bi]) {
                if (ord0[bi] == 2) {
                    electrons[region[mol.indexOf(bonds[bi].getAtom1())]] += 2;
                }
                bonds[bi].setType(0);
            }
        }
        DataSgroup[] groups = new DataSgroup[regions];
        for (int r = 0; r < regions; r++) {
            groups[r] = new DataSgroup(mol);
            groups[r].setFieldName("BEC");
        }
        for (int i = 0; i < n; i++) {
            int r = region[i];
            if (r < 0) {
                continue;
            }
            MolAtom a = mol.getAtom(i);
            electrons[r] += h0[i] - minH[i];
            for (int j = a.getBondCount() - 1; j >= 0; j--) {
                MolAtom l = a.getLigand(j);
                if (isHydrogen(l)) {
                    deuterium[r] += l.getMassno() == 2 ? 1 : 0;
                    tritium[r] += l.getMassno() == 3 ? 1 : 0;
                    detached.add(l);
                }
            }
            a.setImplicitHcount(minH[i]);
            groups[r].add(a);
        }
        for (MolAtom h : detached) {
            mol.removeAtom(h);
        }
        for (int r = 0; r < regions; r++) {
            groups[r].setData(electrons[r] + "e" + deuterium[r] + "D" + tritium[r] + "T");
            mol.addSgroup(groups[r]);
        }
    }

    private boolean hasChangedBond(int a, boolean[] changedBond) {
        for (int bi : nbBonds[a]) {
            if (changedBond[bi]) {
                return true;
            }
        }
        return false;
    }
}
