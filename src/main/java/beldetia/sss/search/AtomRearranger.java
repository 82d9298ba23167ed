package beldetia.sss.search;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.AtomTypeConstants;

public final class AtomRearranger implements StereoConstants, AtomTypeConstants {
    public static final double NEIGHBOUR_MODIFIER = 100.0;
    private final Molecule molecule;
    private int[] oldToNew;
    private int[] newToOld;
    private double[] atomWeights;
    private int placedCount;

    public AtomRearranger(Molecule moleculeHGraph) {
        this.molecule = moleculeHGraph;
    }

    public Molecule getRearrangedMolecule() {
        Molecule m = this.molecule.getSimplifiedMolecule();
        if (m instanceof RgMolecule || m instanceof RxnMolecule || m.getSgroupCount() > 0 || m.getAtomCount() <= 1) {
            return this.molecule;
        }
        this.computeAtomWeights();
        this.applyNeighbourModifiers();
        this.buildOrdering();
        return this.isReordered() ? this.buildRearrangedMolecule() : this.molecule;
    }

    private void applyNeighbourModifiers() {
        double[] copy = new double[this.atomWeights.length];
        for (int i = 0; i < copy.length; ++i) {
            int[] conn = this.molecule.getCtab()[i];
            copy[i] = this.atomWeights[i] * this.atomWeights[i];
            for (int j = 0; j < conn.length; ++j) {
                int c = conn[j];
                copy[i] = copy[i] * this.atomWeights[c];
            }
        }
        this.atomWeights = copy;
    }

    private void buildOrdering() {
        this.newToOld = new int[this.molecule.getAtomCount()];
        this.oldToNew = new int[this.newToOld.length];
        for (int i = 0; i < this.newToOld.length; ++i) {
            this.oldToNew[i] = -1;
        }
        this.placedCount = 0;
        double w = this.selectNextAtom();
        while (this.placedCount < this.newToOld.length) {
            this.newToOld[this.placedCount] = this.selectNextAtom();
            this.updateNeighbourWeights(this.newToOld[this.placedCount], w);
            this.assignAtom(this.placedCount, this.newToOld[this.placedCount]);
        }
    }

    private void updateNeighbourWeights(int old, double w) {
        int[] conn = this.molecule.getCtab()[old];
        for (int i = 0; i < conn.length; ++i) {
            this.atomWeights[conn[i]] = this.pairWeight(old, conn[i]);
        }
    }

    private double pairWeight(int i, int j) {
        return this.atomWeights[j] * this.atomWeights[i];
    }

    private void assignAtom(int index_new, int index_old) {
        this.newToOld[index_new] = index_old;
        this.oldToNew[index_old] = index_new;
        ++this.placedCount;
    }

    private int selectNextAtom() {
        double w;
        double min = Double.MAX_VALUE;
        int idx = -1;
        for (int i = 0; i < this.atomWeights.length; ++i) {
            w = this.atomWeights[i];
            if (-1 != this.oldToNew[i] || !(min > w)) continue;
            min = w;
            idx = i;
        }
        return idx;
    }

    public int[] getNewToOld() {
        return this.newToOld;
    }

    public int[] getOldToNew() {
        return this.oldToNew;
    }

    private boolean isReordered() {
        for (int i = 0; i < this.newToOld.length - 1; ++i) {
            if (this.newToOld[i] + 1 == this.newToOld[i + 1]) continue;
            return true;
        }
        return false;
    }

    private Molecule buildRearrangedMolecule() {
        Molecule result = this.molecule.clone();
        MolAtom[] atomArray = result.getAtomArray();
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < atomArray.length; ++i) {
                result.setAtom(i, atomArray[this.newToOld[i]]);
            }
        }
        if (this.molecule.getDim() == 0) {
            this.fixParities(atomArray, result);
        }
        return result;
    }

    private void fixParities(MolAtom[] atomArray, Molecule result) {
        for (int i = 0; i < atomArray.length; ++i) {
            int parity = this.molecule.getLocalParity(i) & 3;
            if (parity == 0 || parity == 3) continue;
            int[] originals = new int[4];
            int[] conn = this.molecule.getCtab()[i];
            for (int q = 0; q < conn.length; ++q) {
                originals[q] = conn[q];
                if (!MoleculePropertiesUtil.isPlainH(this.molecule.getAtom(originals[q]))) continue;
                originals[q] = Integer.MAX_VALUE;
            }
            if (conn.length == 3) {
                originals[3] = Integer.MAX_VALUE;
            }
            int[] news = new int[originals.length];
            for (int q = 0; q < news.length; ++q) {
                if (originals[q] == Integer.MAX_VALUE) {
                    news[q] = Integer.MAX_VALUE;
                    continue;
                }
                news[q] = this.oldToNew[originals[q]];
            }
            if (MolAtom.isSameParityClass(originals[0], originals[1], originals[2], originals[3], news[0], news[1], news[2], news[3])) continue;
            this.flipParity(result, this.oldToNew[i]);
        }
    }

    private void flipParity(Molecule result, int atomIndex) {
        int localParity = result.getLocalParity(atomIndex);
        if ((localParity & 3) == 2) {
            result.setParity(atomIndex, localParity & -3 | 1);
        } else {
            result.setParity(atomIndex, localParity & -2 | 2);
        }
    }

    private void computeAtomWeights() {
        this.atomWeights = new double[this.molecule.getAtomCount()];
        for (int i = 0; i < this.molecule.getAtomCount(); ++i) {
            MolAtom atom = this.molecule.getAtom(i);
            this.atomWeights[i] = this.getAtomTypeProb(atom.getAtno(), atom);
            this.atomWeights[i] *= this.atomPenalty(atom);
            this.atomWeights[i] *= AtomRearranger.bondCountFactor(atom.getBondCount());
        }
    }

    private static double bondCountFactor(int bondCount) {
        switch (bondCount) {
            case 0: {
                return 1.0;
            }
            case 1: {
                return 0.99;
            }
            case 2: {
                return 0.9;
            }
            case 3: {
                return 0.8;
            }
            case 4: {
                return 0.3;
            }
        }
        return 0.01;
    }

    private double atomPenalty(MolAtom atom) {
        double p = 1.0;
        int charge = atom.getCharge();
        double chargeFactor = 1.0;
        switch (charge) {
            case -1: 
            case 1: {
                chargeFactor = 0.01;
                break;
            }
            case -2: 
            case 2: {
                chargeFactor = 0.0002;
                break;
            }
            case -3: 
            case 3: {
                chargeFactor = 1.0E-4;
                break;
            }
            default: {
                if (charge == 0) break;
                chargeFactor = 1.0E-5;
            }
        }
        p *= chargeFactor;
        if (atom.getMassno() != 0) {
            p *= 0.01;
        }
        if (atom.getRadical() != 0) {
            p *= 0.01;
        }
        if (atom.getValenceProp() != -1) {
            p *= 0.5;
        }
        int ar = atom.getQueryAromaticity();
        if (ar == 2 || ar == 1) {
            p *= 0.5;
        }
        double h = 0.01;
        switch (atom.getQPropAsInt("H")) {
            case 1: {
                h = 0.5;
                break;
            }
            case 0: {
                h = 0.5;
                break;
            }
            case -1: {
                h = 1.0;
                break;
            }
            case 2: {
                h = 0.2;
                break;
            }
            case 3: {
                h = 0.07;
            }
        }
        p *= h;
        double r = 1.0;
        switch (atom.getQPropAsInt("R")) {
            case 1: 
            case 256: {
                r = 0.5;
                break;
            }
            case -1: {
                r = 1.0;
                break;
            }
            case 0: {
                r = 0.5;
                break;
            }
            case 2: {
                r = 0.05;
                break;
            }
            default: {
                r = 0.001;
            }
        }
        p *= r;
        double cr = 1.0;
        switch (atom.getQPropAsInt("r")) {
            case 7: 
            case 3: {
                cr = 0.002;
                break;
            }
            case -1: {
                cr = 1.0;
                break;
            }
            case 6: {
                cr = 0.5;
                break;
            }
            case 5: {
                cr = 0.08;
                break;
            }
            default: {
                cr = 1.0E-4;
            }
        }
        p *= cr;
        double x = 1.0;
        switch (atom.getQPropAsInt("X")) {
            case -1: {
                x = 1.0;
                break;
            }
            case 1: {
                x = 0.1;
                break;
            }
            case 2: {
                x = 0.1;
                break;
            }
            case 3: {
                x = 0.5;
                break;
            }
            case 4: {
                x = 0.25;
                break;
            }
            default: {
                x = 0.0002;
            }
        }
        p *= x;
        String query = atom.getQueryString();
        int length = query == null ? 0 : query.length();
        if (length > 0) {
            p *= Math.pow(0.95, length);
        }
        return p;
    }

    public double getAtomTypeProb(int atno, MolAtom atom) {
        switch (atno) {
            case 6: {
                return 0.48;
            }
            case 1: {
                return 0.33;
            }
            case 136: {
                if (HomologyConstants.isHandledHomology(atom.getAliasstr())) {
                    return AtomRearranger.getHomologyProbability(atom.getAliasstr());
                }
                return 0.05;
            }
            case 128: 
            case 129: {
                int[] list = atom.getList();
                double p = 0.0;
                for (int i = 0; i < list.length; ++i) {
                    p += this.getAtomTypeProb(list[i], null);
                }
                return atno == 129 ? 1.0 - p : p;
            }
            case 7: {
                return 0.05;
            }
            case 8: {
                return 0.08;
            }
            case 16: 
            case 17: {
                return 0.01;
            }
            case 9: 
            case 15: 
            case 35: 
            case 74: {
                return 0.005;
            }
            case 5: 
            case 11: 
            case 14: 
            case 26: 
            case 27: 
            case 28: 
            case 29: 
            case 30: 
            case 32: 
            case 33: 
            case 34: 
            case 46: 
            case 50: 
            case 53: 
            case 78: 
            case 80: {
                return 0.001;
            }
            case 130: 
            case 131: 
            case 134: {
                return 1.0;
            }
            case 132: {
                return 0.15;
            }
            case 135: {
                System.err.println("Hey, S-groups must be ungrouped before calling AtomRearranger!");
                return 1.0;
            }
        }
        return 5.0E-4;
    }

    private static double getHomologyProbability(String aliasstr) {
        if (HomologyConstants.isAlkyl(aliasstr)) {
            return 0.85;
        }
        if (HomologyConstants.isAlkenyl(aliasstr) || HomologyConstants.isAlkynyl(aliasstr)) {
            return 0.75;
        }
        if (HomologyConstants.isAryl(aliasstr) || HomologyConstants.isCycloAlkyl(aliasstr)) {
            return 0.6;
        }
        if (HomologyConstants.isHeteroAryl(aliasstr) || HomologyConstants.isAliphaticHeteroCyclyl(aliasstr) || HomologyConstants.isFusedHetero(aliasstr)) {
            return 0.5;
        }
        if (HomologyConstants.isMetal(aliasstr) || HomologyConstants.isAlkaliMetal(aliasstr) || HomologyConstants.isTransitionMetal(aliasstr) || HomologyConstants.isOtherMetal(aliasstr)) {
            return 0.003;
        }
        if (HomologyConstants.isLanthanide(aliasstr) || HomologyConstants.isActinide(aliasstr)) {
            return 7.0E-4;
        }
        if (HomologyConstants.isUnknown(aliasstr) || HomologyConstants.isAnyAtom(aliasstr)) {
            return 1.0;
        }
        return 0.0;
    }
}
