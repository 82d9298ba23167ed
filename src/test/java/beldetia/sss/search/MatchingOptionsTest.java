package beldetia.sss.search;

import static beldetia.sss.search.Searches.mol;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.Test;

/**
 * Atom and bond matching options and query features of the structure search, each with a query that matches
 * and one that does not.
 */
public class MatchingOptionsTest {

    private static MolSearchOptions options(int searchType) {
        return new MolSearchOptions(searchType);
    }

    private static boolean matches(MolSearchOptions options, String query, String target) throws Exception {
        return Searches.matches(options, mol(query), mol(target));
    }

    private static boolean matches(Molecule query, String target) throws Exception {
        return Searches.matches(options(2), query, mol(target));
    }

    /**
     * A V2000 molfile without coordinates: atom symbols (a suffix "/n" sets the hydrogen count field), bonds as
     * {atom1, atom2, type} or {atom1, atom2, type, topology}, then property lines.
     */
    private static Molecule molfile(String[] atoms, int[][] bonds, String... properties) throws Exception {
        StringBuilder sb = new StringBuilder("\n  test\n\n");
        sb.append(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000%n", atoms.length, bonds.length));
        for (String a : atoms) {
            String[] f = a.split("/");
            int h = f.length > 1 ? Integer.parseInt(f[1]) : 0;
            sb.append(String.format("%30s %-3s 0  0  0%3d  0  0  0  0  0  0  0  0%n", "0.0000    0.0000    0.0000", f[0], h));
        }
        for (int[] b : bonds) {
            sb.append(String.format("%3d%3d%3d  0  0%3d%n", b[0], b[1], b[2], b.length > 3 ? b[3] : 0));
        }
        for (String p : properties) {
            sb.append(p).append('\n');
        }
        return MolImporter.importMol(sb.append("M  END\n").toString(), "mol");
    }

    /** A V3000 molfile without coordinates: atom lines and bond lines after their index ("NOT [N,O] CHG=1", "1 1 2"). */
    private static Molecule v3000(String atoms, String... bonds) throws Exception {
        String[] a = atoms.split(";");
        StringBuilder sb = new StringBuilder("\n  test\n\n  0  0  0     0  0            999 V3000\nM  V30 BEGIN CTAB\n");
        sb.append("M  V30 COUNTS ").append(a.length).append(' ').append(bonds.length).append(" 0 0 0\nM  V30 BEGIN ATOM\n");
        for (int i = 0; i < a.length; i++) {
            sb.append("M  V30 ").append(i + 1).append(' ').append(a[i].replaceFirst("^((NOT )?\\S+)", "$1 0 0 0 0")).append('\n');
        }
        sb.append("M  V30 END ATOM\nM  V30 BEGIN BOND\n");
        for (int i = 0; i < bonds.length; i++) {
            sb.append("M  V30 ").append(i + 1).append(' ').append(bonds[i]).append('\n');
        }
        return MolImporter.importMol(sb.append("M  V30 END BOND\nM  V30 END CTAB\nM  END\n").toString(), "mol");
    }

    private static Molecule withQProp(String smiles, int atom, String name, int value) throws Exception {
        Molecule m = mol(smiles);
        m.getAtom(atom).setQProp(name, value);
        return m;
    }

    @Test
    public void chargeMatchingDefaultExactIgnore() throws Exception {
        assertTrue(matches(options(2), "CN", "C[NH3+]"));
        assertFalse(matches(options(2), "C[NH3+]", "CN"));
        MolSearchOptions exact = options(2);
        exact.setChargeMatching(1);
        assertTrue(matches(exact, "C[NH3+]", "C[NH3+]"));
        assertFalse(matches(exact, "CN", "C[NH3+]"));
        MolSearchOptions ignore = options(2);
        ignore.setChargeMatching(2);
        assertTrue(matches(ignore, "C[NH3+]", "CN"));
        assertFalse(matches(ignore, "C[NH3+]", "CO"));
    }

    @Test
    public void isotopeMatchingDefaultExactIgnore() throws Exception {
        assertTrue(matches(options(2), "CC", "C[13CH3]"));
        assertFalse(matches(options(2), "C[13CH3]", "CC"));
        MolSearchOptions exact = options(2);
        exact.setIsotopeMatching(1);
        assertTrue(matches(exact, "C[13CH3]", "C[13CH3]"));
        assertFalse(matches(exact, "CC", "C[13CH3]"));
        MolSearchOptions ignore = options(2);
        ignore.setIsotopeMatching(2);
        assertTrue(matches(ignore, "C[13CH3]", "CC"));
        assertFalse(matches(ignore, "C[13CH3]", "CO"));
    }

    @Test
    public void duplicateSearchIgnoringIsotopesCountsDeuteriumAsHydrogen() throws Exception {
        MolSearchOptions ignore = options(5);
        ignore.setIsotopeMatching(2);
        assertTrue(matches(ignore, "[2H]OC", "[H]OC"));
        assertTrue(matches(ignore, "[2H]OC", "CO"));
        assertTrue(matches(ignore, "CO", "[2H]OC"));
        assertFalse(matches(ignore, "[2H]C", "[CH3]"));
        assertFalse(matches(options(5), "[2H]OC", "CO"));
    }

    @Test
    public void radicalsReadFromV2000AndV3000MolfilesAreDuplicates() throws Exception {
        Molecule v2000 = molfile(new String[] {"C", "C"}, new int[][] {{1, 2, 1}}, "M  RAD  1   1   2");
        Molecule v3000 = v3000("C RAD=2;C", "1 1 2");
        assertTrue(Searches.matches(options(5), v2000, v3000));
        assertTrue(Searches.matches(options(5), v3000, v2000));
    }

    @Test
    public void implicitHydrogensOfV2000AndV3000MolfilesAgree() throws Exception {
        // methylthallium and the cations of the MDL valence model that take fewer bonds than their neutral atoms
        String[][] cases = {{"Tl", "0"}, {"Mg", "1"}, {"B", "1"}, {"Al", "2"}, {"As", "1"}};
        for (String[] c : cases) {
            Molecule v2000 = molfile(new String[] {c[0], "C"}, new int[][] {{1, 2, 1}}, "M  CHG  1   1   " + c[1]);
            Molecule v3000 = v3000(c[0] + " CHG=" + c[1] + ";C", "1 1 2");
            assertTrue(c[0], Searches.matches(options(5), v2000, v3000));
        }
    }

    @Test
    public void thiopheneDrawnWithAromaticBondsHasNoHydrogenOnSulfur() throws Exception {
        int[][] ring = {{1, 2, 4}, {2, 3, 4}, {3, 4, 4}, {4, 5, 4}, {5, 1, 4}};
        assertTrue(Searches.matches(options(5), molfile(new String[] {"S", "C", "C", "C", "C"}, ring), mol("c1ccsc1")));
        Molecule v3000 = v3000("S;C;C;C;C", "4 1 2", "4 2 3", "4 3 4", "4 4 5", "4 5 1");
        assertTrue(Searches.matches(options(5), v3000, mol("c1ccsc1")));
    }

    @Test
    public void valenceProperty() throws Exception {
        Molecule q = mol("N");
        q.getAtom(0).setValenceProp(5);
        assertTrue(matches(q, "CN(=O)=O"));
        assertFalse(matches(q, "CN"));
        MolSearchOptions off = options(2);
        off.setValenceMatching(false);
        assertTrue(Searches.matches(off, q, mol("CN")));
    }

    @Test
    public void aromaticAtomsHaveTheValenceOfAKekuleForm() throws Exception {
        String[][] cases = {
            {"[#6v4]", "c1ccccc1"}, {"[#7v3]", "c1ccncc1"}, {"[#7v3]", "c1cc[nH]c1"}, {"[#8v2]", "c1ccoc1"},
            {"[#16v2]", "c1ccsc1"},
        };
        for (String[] c : cases) {
            assertTrue(c[0] + " " + c[1], Searches.matches(options(2), Searches.smarts(c[0]), mol(c[1])));
        }
        Molecule n = molfile(new String[] {"N"}, new int[0][]);
        n.getAtom(0).setValenceProp(3);
        assertTrue(matches(n, "c1cc[nH]c1"));
        assertFalse(Searches.matches(options(2), Searches.smarts("[#7v4]"), mol("c1cc[nH]c1")));
    }

    @Test
    public void implicitHydrogenMatchingModes() throws Exception {
        // default: the implicit hydrogens of the query do not constrain the target
        assertTrue(matches(options(2), "CC", "CCC"));
        MolSearchOptions enabled = options(2);
        enabled.setImplicitHMatching(1);
        assertTrue(matches(enabled, "CC", "CC"));
        assertFalse(matches(enabled, "CC", "CCC"));
        // an explicit hydrogen of the query needs a hydrogen, implicit or explicit, in the target
        assertTrue(matches(options(2), "[H]OC", "CO"));
        assertFalse(matches(options(2), "[H]OC", "COC"));
        MolSearchOptions disabled = options(2);
        disabled.setImplicitHMatching(2);
        assertTrue(matches(disabled, "[H]OC", "[H]OC"));
        assertFalse(matches(disabled, "[H]OC", "CO"));
        MolSearchOptions ignore = options(2);
        ignore.setImplicitHMatching(3);
        assertTrue(matches(ignore, "[H]OC", "COC"));
        // duplicate search compares hydrogen counts unless they are ignored
        assertFalse(matches(options(5), "C[CH2]", "CC"));
        MolSearchOptions duplicateIgnore = options(5);
        duplicateIgnore.setImplicitHMatching(3);
        assertTrue(matches(duplicateIgnore, "C[CH2]", "CC"));
    }

    @Test
    public void exactQueryAtomMatching() throws Exception {
        Molecule list = molfile(new String[] {"C", "L"}, new int[][] {{1, 2, 1}}, "M  ALS   2  2 F N   O   ");
        MolSearchOptions exact = options(2);
        exact.setExactQueryAtomMatching(true);
        assertTrue(Searches.matches(options(2), list, mol("CO")));
        assertFalse(Searches.matches(exact, list, mol("CO")));
        Molecule sameList = molfile(new String[] {"C", "L"}, new int[][] {{1, 2, 1}}, "M  ALS   2  2 F O   N   ");
        assertTrue(Searches.matches(exact, list, sameList));
    }

    @Test
    public void queryBondTypesAndExactBondMatching() throws Exception {
        String[][] cases = {
            // molfile bond type, a target it matches, a target it does not match
            {"8", "C#C", "C.C"}, {"5", "C=C", "c1ccccc1"}, {"6", "c1ccccc1", "C=C"}, {"7", "c1ccccc1", "CC"},
        };
        MolSearchOptions exact = options(2);
        exact.setExactBondMatching(true);
        for (String[] c : cases) {
            Molecule q = molfile(new String[] {"C", "C"}, new int[][] {{1, 2, Integer.parseInt(c[0])}});
            assertTrue(c[0], matches(q, c[1]));
            assertFalse(c[0], matches(q, c[2]));
            assertFalse(c[0], Searches.matches(exact, q, mol(c[1])));
        }
    }

    @Test
    public void molfileBondTopology() throws Exception {
        // topology 1: ring bonds only, 2: chain bonds only, each with the bond type of the line
        Molecule ring = molfile(new String[] {"C", "C"}, new int[][] {{1, 2, 1, 1}});
        assertTrue(matches(ring, "C1CCCCC1"));
        assertFalse(matches(ring, "CC"));
        assertFalse(matches(ring, "c1ccccc1"));
        Molecule chain = molfile(new String[] {"C", "C"}, new int[][] {{1, 2, 6, 2}});
        assertTrue(matches(chain, "CC"));
        assertFalse(matches(chain, "C1CC1"));
        assertFalse(matches(chain, "C=C"));
    }

    @Test
    public void v3000QueryFeatures() throws Exception {
        String[][] cases = {
            // atoms, bond, a target it matches, a target it does not match
            {"C;A", "1 1 2", "CC", "[H]C"}, {"C;Q", "1 1 2", "CO", "CC"}, {"C;[N,O]", "1 1 2", "CO", "CS"},
            {"C;NOT [N,O]", "1 1 2", "CS", "CO"}, {"C;C", "5 1 2", "C=C", "C#C"}, {"C;C", "6 1 2", "c1ccccc1", "C=C"},
            {"C;C", "7 1 2", "C=C", "CC"}, {"C;C", "1 1 2 TOPO=1", "C1CC1", "CC"},
            {"C RBCNT=3;C", "1 1 2", "C1CCC2CCCCC2C1", "C1CCCCC1"}, {"C SUBST=2;O", "1 1 2", "CCO", "CC(C)O"},
            {"C UNSAT=1;O", "1 1 2", "C=CO", "CCO"}, {"C;O HCOUNT=1", "1 1 2", "CO", "COC"},
            {"C;O HCOUNT=-1", "1 1 2", "COC", "CO"}, {"C;N VAL=5", "1 1 2", "CN(=O)=O", "CN"},
        };
        for (String[] c : cases) {
            Molecule q = v3000(c[0], c[1]);
            assertTrue(c[0] + " " + c[1], matches(q, c[2]));
            assertFalse(c[0] + " " + c[1], matches(q, c[3]));
        }
    }

    @Test
    public void v3000AromaticBondsKeepTheImplicitHydrogensOfTheirAtoms() throws Exception {
        Molecule benzene = v3000("C;C;C;C;C;C", "4 1 2", "4 2 3", "4 3 4", "4 4 5", "4 5 6", "4 6 1");
        assertTrue(Searches.matches(options(5), mol("c1ccccc1"), benzene));
        MolSearchOptions enabled = options(2);
        enabled.setImplicitHMatching(1);
        assertTrue(Searches.matches(enabled, mol("c1ccccc1"), benzene));
    }

    @Test
    public void vagueBondLevels() throws Exception {
        MolSearchOptions[] level = new MolSearchOptions[6];
        for (int i = 0; i < level.length; i++) {
            level[i] = options(2);
            level[i].setVagueBondLevel(i);
        }
        assertFalse(matches(level[1], "C1CCCCC1", "c1ccccc1"));
        assertTrue(matches(level[2], "C1CCCCC1", "c1ccccc1"));
        assertFalse(matches(level[2], "C=CC", "CCC"));
        assertTrue(matches(level[3], "C=CC", "CCC"));
        assertFalse(matches(level[3], "C#C", "CC"));
        assertTrue(matches(level[4], "C#C", "CC"));
        assertFalse(matches(level[5], "C#C", "CC"));
    }

    @Test
    public void atomListsAnyAndHeteroAtoms() throws Exception {
        Molecule list = molfile(new String[] {"C", "L"}, new int[][] {{1, 2, 1}}, "M  ALS   2  2 F N   O   ");
        assertTrue(matches(list, "CO"));
        assertFalse(matches(list, "CS"));
        Molecule notList = molfile(new String[] {"C", "L"}, new int[][] {{1, 2, 1}}, "M  ALS   2  2 T N   O   ");
        assertTrue(matches(notList, "CS"));
        assertFalse(matches(notList, "CO"));
        Molecule any = molfile(new String[] {"C", "A"}, new int[][] {{1, 2, 1}});
        assertTrue(matches(any, "CC"));
        assertFalse(matches(any, "[H]C([H])([H])[H]"));
        Molecule hetero = molfile(new String[] {"C", "Q"}, new int[][] {{1, 2, 1}});
        assertTrue(matches(hetero, "CO"));
        assertFalse(matches(hetero, "CC"));
    }

    @Test
    public void listAtomsDoNotMatchHydrogens() throws Exception {
        String[] atoms = {"D", "C", "L"};
        int[][] bonds = {{1, 2, 1}, {2, 3, 1}};
        Molecule notList = molfile(atoms, bonds, "M  ALS   3  2 T N   O   ");
        assertFalse(matches(notList, "[2H]C"));
        assertTrue(matches(notList, "[2H]CC"));
        Molecule list = molfile(atoms, bonds, "M  ALS   3  2 F N   O   ");
        assertFalse(matches(list, "[2H]C"));
        assertTrue(matches(list, "[2H]CO"));
        assertTrue(matches(molfile(atoms, bonds, "M  ALS   3  2 F N   H   "), "[2H]C"));
    }

    @Test
    public void aListHoldingHydrogenMatchesAHydrogenOfTheTarget() throws Exception {
        Molecule list = molfile(new String[] {"C", "L"}, new int[][] {{1, 2, 1}}, "M  ALS   2  2 F H   O   ");
        assertTrue(matches(list, "C"));
        assertTrue(matches(list, "[H]C"));
        assertFalse(matches(list, "FC(F)(F)F"));
    }

    @Test
    public void aListHoldingHydrogenMatchesAHydrogenInFullSearch() throws Exception {
        Molecule list = molfile(new String[] {"C", "L"}, new int[][] {{1, 2, 1}}, "M  ALS   2  2 F H   O   ");
        for (int type : new int[] {4, 7}) {
            assertTrue(Searches.matches(options(type), list, mol("C")));
            assertTrue(Searches.matches(options(type), list, mol("CO")));
            assertFalse(Searches.matches(options(type), list, mol("CC")));
            assertFalse(Searches.matches(options(type), list, mol("OCO")));
        }
    }

    @Test
    public void pseudoAndUndefinedRAtoms() throws Exception {
        assertTrue(matches(options(2), "C* |$;Foo$|", "CC* |$;;Foo$|"));
        assertFalse(matches(options(2), "C* |$;Foo$|", "C* |$;Bar$|"));
        assertFalse(matches(options(2), "C* |$;Foo$|", "CC"));
        assertTrue(matches(options(2), "C* |$;R$|", "CO"));
        MolSearchOptions undefinedROnly = options(2);
        undefinedROnly.setUndefinedRAtom(1);
        assertTrue(matches(undefinedROnly, "C* |$;R$|", "CC* |$;;R$|"));
        assertFalse(matches(undefinedROnly, "C* |$;R$|", "CO"));
    }

    @Test
    public void queryProperties() throws Exception {
        assertTrue(matches(withQProp("CC", 1, "H", 2), "CCC"));
        assertFalse(matches(withQProp("CC", 1, "H", 2), "CC"));
        assertTrue(matches(withQProp("CC", 1, "X", 4), "CC"));
        assertFalse(matches(withQProp("CC", 1, "X", 4), "C=C"));
        assertTrue(matches(withQProp("CC", 1, "D", 2), "CCC"));
        assertFalse(matches(withQProp("CC", 1, "D", 2), "CC(C)C"));
        assertTrue(matches(withQProp("C", 0, "R", 2), "C1CCC2CCCCC2C1"));
        assertFalse(matches(withQProp("C", 0, "R", 2), "C1CCCCC1"));
        assertTrue(matches(withQProp("C", 0, "r", 5), "C1CCCC1"));
        assertFalse(matches(withQProp("C", 0, "r", 5), "C1CCCCC1"));
        assertTrue(matches(withQProp("C", 0, "rb", 3), "C1CCC2CCCCC2C1"));
        assertFalse(matches(withQProp("C", 0, "rb", 3), "C1CCCCC1"));
        assertTrue(matches(withQProp("C", 0, "s", 3), "CC(C)C"));
        assertFalse(matches(withQProp("C", 0, "s", 3), "CCC"));
        assertTrue(matches(withQProp("C", 0, "u", 1), "CC=C"));
        assertFalse(matches(withQProp("C", 0, "u", 1), "CC"));
        Molecule aromatic = mol("C");
        aromatic.getAtom(0).setQueryAromaticity(1);
        assertTrue(matches(aromatic, "Cc1ccccc1"));
        assertFalse(matches(aromatic, "CC"));
        Molecule aliphatic = mol("C");
        aliphatic.getAtom(0).setQueryAromaticity(2);
        assertTrue(matches(aliphatic, "CC"));
        assertFalse(matches(aliphatic, "c1ccccc1"));
    }

    @Test
    public void molfileQueryFeatures() throws Exception {
        String[] ring = {"C", "C", "C"};
        int[][] triangle = {{1, 2, 1}, {2, 3, 1}, {3, 1, 1}};
        String[] co = {"C", "O"};
        int[][] coBond = {{1, 2, 1}};
        // ring bond count: 3, -1 (none), -2 (as drawn), 0 (off)
        assertTrue(matches(molfile(new String[] {"C"}, new int[0][], "M  RBC  1   1   3"), "C1CCC2CCCCC2C1"));
        assertFalse(matches(molfile(new String[] {"C"}, new int[0][], "M  RBC  1   1   3"), "C1CCCCC1"));
        assertTrue(matches(molfile(new String[] {"C"}, new int[0][], "M  RBC  1   1  -1"), "CC"));
        assertFalse(matches(molfile(new String[] {"C"}, new int[0][], "M  RBC  1   1  -1"), "C1CCCCC1"));
        assertTrue(matches(molfile(ring, triangle, "M  RBC  1   1  -2"), "C1CC1"));
        assertFalse(matches(molfile(ring, triangle, "M  RBC  1   1  -2"), "C12C3C1C23"));
        // substitution count: 2, -2 (as drawn), 0 (off)
        assertTrue(matches(molfile(co, coBond, "M  SUB  1   1   2"), "CCO"));
        assertFalse(matches(molfile(co, coBond, "M  SUB  1   1   2"), "CC(C)O"));
        assertTrue(matches(molfile(co, coBond, "M  SUB  1   1  -2"), "CO"));
        assertFalse(matches(molfile(co, coBond, "M  SUB  1   1  -2"), "CCO"));
        assertTrue(matches(molfile(co, coBond, "M  RBC  1   1   0", "M  SUB  1   1   0"), "CCO"));
        // unsaturation, hydrogen count field (2 = H1)
        assertTrue(matches(molfile(co, coBond, "M  UNS  1   1   1"), "C=CO"));
        assertFalse(matches(molfile(co, coBond, "M  UNS  1   1   1"), "CCO"));
        assertTrue(matches(molfile(new String[] {"C", "O/2"}, coBond), "CO"));
        assertFalse(matches(molfile(new String[] {"C", "O/2"}, coBond), "COC"));
    }
}
