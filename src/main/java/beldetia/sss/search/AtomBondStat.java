package beldetia.sss.search;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.SearchConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class AtomBondStat {
    private static final Checker DEFAULT_COMPATIBILITY_CHECKER = new Checker() {
        @Override
        public boolean compatible(int queryCount, int targetCount) {
            return queryCount <= targetCount;
        }
    };
    private static final Checker PERFECT_COMPATIBILITY_CHECKER = new Checker() {
        @Override
        public boolean compatible(int queryCount, int targetCount) {
            return queryCount == targetCount;
        }
    };
    private final int[] atomCounts = new int[109];
    private int maxAtno = 0;
    private final int[] isotopeCounts;
    private final int[] bondTypeCounts = new int[5];
    private final boolean hasPolymer;

    public AtomBondStat(Molecule mol) {
        this.isotopeCounts = new int[109];
        int atomCount = mol.getAtomCount();
        for (int i = 0; i < atomCount; ++i) {
            MolAtom atom = mol.getAtom(i);
            int atno = atom.getAtno();
            if (1 < atno && atno < 109) {
                ++this.atomCounts[atno];
                if (this.maxAtno < atno) {
                    this.maxAtno = atno;
                }
            }
            if (atom.getMassno() != 0 && atno < 109) {
                ++this.isotopeCounts[atno];
            }
        }
        int bondCount = mol.getBondCount();
        for (int i = 0; i < bondCount; ++i) {
            MolBond b = mol.getBond(i);
            int type = b.getType();
            if (!(type < 1 || 4 < type)) {
                int a1 = b.getAtom1().getAtno();
                int a2 = b.getAtom2().getAtno();
                if (1 < a1 && a1 < 109 && 1 < a2 && a2 < 109) {
                    ++this.bondTypeCounts[type];
                }
            }
        }
        this.hasPolymer = PolymerUtil.hasPolymerSgroup(mol);
    }

    public static boolean compare(AtomBondStat query, AtomBondStat target, MolSearchOptions options, int maxBondTypeCount) {
        boolean endgroupMatching = options.isEndgroupMatching() && !options.areMonomersTransformed();
        if (!endgroupMatching && (query.hasPolymer || target.hasPolymer)) {
            return true;
        }
        Checker compatibilityChecker = AtomBondStat.getCompatibilityChecker(options);
        int maxAtnoForComparison = Math.max(query.maxAtno, target.maxAtno);
        for (int i = 1; i <= maxAtnoForComparison; ++i) {
            if (!compatibilityChecker.compatible(query.atomCounts[i], target.atomCounts[i])) {
                return false;
            }
        }
        for (int i = 1; i <= maxBondTypeCount; ++i) {
            if (!compatibilityChecker.compatible(query.bondTypeCounts[i], target.bondTypeCounts[i])) {
                return false;
            }
        }
        if (options.getSearchType() == SearchConstants.DUPLICATE && options.getIsotopeMatching() == SearchConstants.ISOTOPE_MATCHING_EXACT) {
            for (int i = 1; i <= maxAtnoForComparison; ++i) {
                if (!compatibilityChecker.compatible(query.isotopeCounts[i], target.isotopeCounts[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Checker getCompatibilityChecker(MolSearchOptions options) {
        if (options.getSearchType() == SearchConstants.DUPLICATE) {
            return PERFECT_COMPATIBILITY_CHECKER;
        }
        return DEFAULT_COMPATIBILITY_CHECKER;
    }

    private interface Checker {
        boolean compatible(int queryCount, int targetCount);
    }
}
